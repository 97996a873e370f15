/*
 * Relays configuration-session events from a CharacteristicConfigurationService bound to one
 * device address to a caller-supplied IConfigurationCallBack, and leaves the configuration steps
 * themselves to subclasses. The constructor stores the address, token and callback, then builds
 * the service with an anonymous callback whose eight handlers each forward their event unchanged.
 * Subclasses share the protected _Token and _Service, and implement token checks, reads, writes
 * and Complete by calling _Service.
 */
package com.renlato.sdk.sensor;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;

import com.renlato.sdk.bluetooth_framework.base.BLEGattService;
import com.renlato.sdk.bluetooth_framework.base.ICharacteristicConfigurationCallBack;
import com.renlato.sdk.bluetooth_framework.engine.CharacteristicConfigurationService;

import java.util.HashMap;
import java.util.List;
import java.util.UUID;

/**
 * The Class ConfigurationServiceBase.
 */
public abstract class ConfigurationServiceBase {

    // Properties
    /**
     * Mac address.
     */

    private String _MacAddress = "";

    /**
     * Token.
     */
    protected String _Token = "000000";

    /**
     * Configuration call back.
     */
    protected IConfigurationCallBack _ConfigurationCallBack;

    /**
     * Service.
     */
    protected CharacteristicConfigurationService _Service;

    // Constructor
    /**
     * Instantiates a new configuration service base.
     *
     * @param bluetoothAdapter          the bluetooth adapter
     * @param context                   the context
     * @param macAddress                the mac address
     * @param token                     the token
     * @param configurationCallBackBase the configuration call back base
     * @throws Exception the exception
     */
    public ConfigurationServiceBase(BluetoothAdapter bluetoothAdapter, Context context, String macAddress, String token, IConfigurationCallBack configurationCallBackBase) throws Exception {
        // The address must be stored before the service is built below, because the service
        // receives this field rather than the parameter; the token parameter replaces the "000000"
        // default even when it is null.
        this._MacAddress = macAddress;
        this._Token = token;
        this._ConfigurationCallBack = configurationCallBackBase;

        // Any exception thrown while building the service propagates out of this constructor, so
        // the caller never receives an object without a service.
        this._Service = new CharacteristicConfigurationService(bluetoothAdapter, context, this._MacAddress, new ICharacteristicConfigurationCallBack() {
            @Override
            public void OnConnected() {
                // Each handler reads _ConfigurationCallBack when the event arrives, not when this
                // relay is created, so a subclass that reassigns the protected field redirects
                // later events; with a null callback every event is dropped without notice.
                if (_ConfigurationCallBack != null)
                    _ConfigurationCallBack.OnConnected();
            }

            @Override
            public void OnDisConnected() {
                if (_ConfigurationCallBack != null)
                    _ConfigurationCallBack.OnDisConnected();
            }

            @Override
            public void OnServicesed(List<BLEGattService> bleGattServices) {
                if (_ConfigurationCallBack != null)
                    _ConfigurationCallBack.OnServicesed(bleGattServices);
            }

            @Override
            public void OnReadCallBack(UUID uuid, byte[] bytes) {
                if (_ConfigurationCallBack != null)
                    _ConfigurationCallBack.OnReadCallBack(uuid, bytes);
            }

            @Override
            public void OnWriteCallBack(UUID uuid) {
                if (_ConfigurationCallBack != null)
                    _ConfigurationCallBack.OnWriteCallBack(uuid);
            }

            @Override
            public void OnReceiveCallBack(UUID uuid, byte[] bytes) {
                if (_ConfigurationCallBack != null)
                    _ConfigurationCallBack.OnReceiveCallBack(uuid, bytes);
            }

            // The success flag and the map of read values pass through as they are; no copy of the
            // map is made here.
            @Override
            public void OnReadConfigCallBack(boolean b, HashMap<String, byte[]> hashMap) {
                if (_ConfigurationCallBack != null)
                    _ConfigurationCallBack.OnReadConfigCallBack(b, hashMap);
            }

            @Override
            public void OnWriteConfigCallBack(boolean b) {
                if (_ConfigurationCallBack != null)
                    _ConfigurationCallBack.OnWriteConfigCallBack(b);
            }
        });
    }

    // Functions - Public

    /**
     * Check token
     */
    public abstract void CheckToken(String token);

    /**
     * Check token
     */
    public abstract void CheckToken();

    /**
     * Read config
     */
    public abstract void ReadConfig();

    /**
     * Write config
     */
    public abstract void WriteConfig(Object config);

    /**
     * Complete.
     */
    public abstract void Complete();
}
