/*
 * Implements the configuration steps for the TZ_TT3901 product type on top of the base relay. A
 * CharacteristicHandle maps each CharacteristicType to its UUID and encodes a Device field into
 * bytes. Each method collects UUID strings, or UUID-to-bytes pairs in insertion order, and hands
 * them to the inherited _Service in one call. The stored _Token decides whether WriteConfig also
 * sends a token.
 */
package com.renlato.sdk.sensor;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;

import com.renlato.sdk.beacon.model.ProductType;
import com.renlato.sdk.sensor.model.Temperature.CharacteristicHandle;
import com.renlato.sdk.sensor.model.Temperature.CharacteristicType;
import com.renlato.sdk.sensor.model.Temperature.Device;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * The Class TemperatureConfigurationService.
 */
public class TemperatureConfigurationService extends ConfigurationServiceBase {

    // Properties - Private
    /**
     * The characteristic handle.
     */
    private CharacteristicHandle characteristicHandle = new CharacteristicHandle(ProductType.TZ_TT3901);

    // Constructor

    /**
     * Instantiates a new temperature configuration service.
     *
     * @param bluetoothAdapter          the bluetooth adapter
     * @param context                   the context
     * @param macAddress                the mac address
     * @param token                     the token
     * @param configurationCallBackBase the configuration call back base
     * @throws Exception the exception
     */
    public TemperatureConfigurationService(BluetoothAdapter bluetoothAdapter, Context context, String macAddress, String token, IConfigurationCallBack configurationCallBackBase) throws Exception {
        // Field initializers such as characteristicHandle run only after this super call returns,
        // which is fine because the base constructor never uses the handle.
        super(bluetoothAdapter, context, macAddress, token, configurationCallBackBase);
    }

    @Override
    public void CheckToken(String token) {
        // The token is stored before the write is issued, so it becomes the current token for
        // CheckToken() and for the comparison in WriteConfig whatever the write's outcome.
        this._Token = token;
        LinkedHashMap<String, byte[]> uuids = new LinkedHashMap<String, byte[]>();

        Device device = new Device();
        device.Token = token;
        uuids.put(characteristicHandle.GetCharacteristicUUID(CharacteristicType.Token).toString(), characteristicHandle.GetItemValue(device, CharacteristicType.Token));

        this._Service.Write(uuids);
    }

    @Override
    public void CheckToken() {
        // Resends the token last stored, from the constructor or a prior CheckToken(String).
        CheckToken(this._Token);
    }

    @Override
    public void ReadConfig() {
        // Ten characteristics go out in one Read call. The list includes IsSaveOverwrite,
        // SavaCount and ModelVersion, which WriteConfig never sends, and omits UTC and Token,
        // which WriteConfig can send.
        List<String> uuid = new ArrayList<String>();
        uuid.add(characteristicHandle.GetCharacteristicUUID(CharacteristicType.SN).toString());
        uuid.add(characteristicHandle.GetCharacteristicUUID(CharacteristicType.TransmitPower).toString());
        uuid.add(characteristicHandle.GetCharacteristicUUID(CharacteristicType.Interval).toString());
        uuid.add(characteristicHandle.GetCharacteristicUUID(CharacteristicType.SamplingInterval).toString());
        uuid.add(characteristicHandle.GetCharacteristicUUID(CharacteristicType.SaveInterval).toString());
        uuid.add(characteristicHandle.GetCharacteristicUUID(CharacteristicType.IsSaveOverwrite).toString());
        uuid.add(characteristicHandle.GetCharacteristicUUID(CharacteristicType.SavaCount).toString());
        uuid.add(characteristicHandle.GetCharacteristicUUID(CharacteristicType.Alarm).toString());
        uuid.add(characteristicHandle.GetCharacteristicUUID(CharacteristicType.Trip).toString());
        uuid.add(characteristicHandle.GetCharacteristicUUID(CharacteristicType.ModelVersion).toString());
        this._Service.Read(uuid);
    }

    @Override
    public void WriteConfig(Object newConfig) {
        // A non-Device object throws ClassCastException here, and since Write comes last, any
        // exception before it means nothing is sent.
        Device device = (Device) newConfig;
        LinkedHashMap<String, byte[]> uuids = new LinkedHashMap<String, byte[]>();
        uuids.put(characteristicHandle.GetCharacteristicUUID(CharacteristicType.SN).toString(), characteristicHandle.GetItemValue(device, CharacteristicType.SN));
        // TransmitPower is skipped only when it equals -1000; any other value, negative ones
        // included, is written.
        if (device.TransmitPower != -1000)
            uuids.put(characteristicHandle.GetCharacteristicUUID(CharacteristicType.TransmitPower).toString(), characteristicHandle.GetItemValue(device, CharacteristicType.TransmitPower));
        // Interval and SamplingInterval are written only when 0 or greater: -1 skips the field, 0
        // sends it.
        if (device.Interval > -1)
            uuids.put(characteristicHandle.GetCharacteristicUUID(CharacteristicType.Interval).toString(), characteristicHandle.GetItemValue(device, CharacteristicType.Interval));
        if (device.SamplingInterval > -1)
            uuids.put(characteristicHandle.GetCharacteristicUUID(CharacteristicType.SamplingInterval).toString(), characteristicHandle.GetItemValue(device, CharacteristicType.SamplingInterval));
        uuids.put(characteristicHandle.GetCharacteristicUUID(CharacteristicType.SaveInterval).toString(), characteristicHandle.GetItemValue(device, CharacteristicType.SaveInterval));
        uuids.put(characteristicHandle.GetCharacteristicUUID(CharacteristicType.Alarm).toString(), characteristicHandle.GetItemValue(device, CharacteristicType.Alarm));
        uuids.put(characteristicHandle.GetCharacteristicUUID(CharacteristicType.UTC).toString(), characteristicHandle.GetItemValue(device, CharacteristicType.UTC));
        uuids.put(characteristicHandle.GetCharacteristicUUID(CharacteristicType.Trip).toString(), characteristicHandle.GetItemValue(device, CharacteristicType.Trip));

        // The token is sent only when it differs from _Token, which this method never updates, so
        // a changed token is sent again on every WriteConfig until CheckToken stores it. A null
        // _Token makes equals false; a null device.Token throws here.
        if (!device.Token.equals(this._Token))
            uuids.put(characteristicHandle.GetCharacteristicUUID(CharacteristicType.Token).toString(), characteristicHandle.GetItemValue(device, CharacteristicType.Token));

        this._Service.Write(uuids);
    }

    @Override
    public void Complete() {
        // Ends the session by delegating to the shared service; nothing else is reset here.
        this._Service.Complete();
    }
}
