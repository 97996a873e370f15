package com.renlato.sdk.bluetooth_framework.engine;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;

import com.renlato.sdk.bluetooth_framework.base.BLEGattService;
import com.renlato.sdk.bluetooth_framework.base.IPeripheryBluetoothCallBack;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * The Class PeripheryBluetoothService: a GATT connection to one peripheral.
 */
public class PeripheryBluetoothService {

    /**
     * The Client Characteristic Configuration descriptor, which switches notifications.
     */
    private static final String CLIENT_CHARACTERISTIC_CONFIGURATION = "00002902-0000-1000-8000-00805f9b34fb";

    private BluetoothAdapter _BluetoothAdapter;

    private Context _Context;

    private String _MacAddress;

    protected IPeripheryBluetoothCallBack _CallBack;

    private BluetoothGatt _Gatt;

    private BluetoothGattCallback _GattCallBack = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                _CallBack.OnConnected();
                gatt.discoverServices();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                gatt.close();
                _CallBack.OnDisConnected();
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            List<BLEGattService> services = new ArrayList<BLEGattService>();
            for (BluetoothGattService service : gatt.getServices()) {
                services.add(new BLEGattService(service.getUuid()));
            }
            _CallBack.OnServicesed(services);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            OnWrite(characteristic.getUuid(), status == BluetoothGatt.GATT_SUCCESS);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            OnRead(characteristic.getUuid(), characteristic.getValue(), status == BluetoothGatt.GATT_SUCCESS);
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            _CallBack.OnReceiveCallBack(characteristic.getUuid(), characteristic.getValue());
        }
    };

    /**
     * Instantiates a new periphery bluetooth service.
     *
     * @param bluetoothAdapter the bluetooth adapter
     * @param context          the context
     * @param macAddress       the mac address
     * @param callBack         the call back
     */
    public PeripheryBluetoothService(BluetoothAdapter bluetoothAdapter, Context context, String macAddress, IPeripheryBluetoothCallBack callBack) {
        this._BluetoothAdapter = bluetoothAdapter;
        this._Context = context;
        this._MacAddress = macAddress;
        this._CallBack = callBack;
    }

    /**
     * Connects; OnConnected and then OnServicesed follow.
     */
    public void Connect() {
        _Gatt = _BluetoothAdapter.getRemoteDevice(_MacAddress).connectGatt(_Context, false, _GattCallBack);
    }

    /**
     * Ends the connection; OnDisConnected follows.
     */
    public void DisConnect() {
        _Gatt.disconnect();
    }

    /**
     * Writes a characteristic; OnWriteCallBack follows once the device accepts it.
     *
     * @return whether the write was sent
     */
    public boolean WriteCharacteristic(String uuid, byte[] value) {
        BluetoothGattCharacteristic characteristic = GetCharacteristic(uuid);
        if (characteristic == null) return false;
        characteristic.setValue(value);
        return _Gatt.writeCharacteristic(characteristic);
    }

    /**
     * Reads a characteristic; OnReadCallBack follows once the device answers.
     *
     * @return whether the read was sent
     */
    public boolean ReadCharacteristic(String uuid) {
        BluetoothGattCharacteristic characteristic = GetCharacteristic(uuid);
        return characteristic != null && _Gatt.readCharacteristic(characteristic);
    }

    /**
     * Switches the notifications of a characteristic, here and on the device.
     *
     * @param descriptorUuid the descriptor that switches them on the device, null for 0x2902
     * @return whether the switch was sent
     */
    public boolean SetCharacteristicNotification(String uuid, boolean enable, String descriptorUuid) {
        BluetoothGattCharacteristic characteristic = GetCharacteristic(uuid);
        if (characteristic == null || !_Gatt.setCharacteristicNotification(characteristic, enable)) return false;
        BluetoothGattDescriptor descriptor = characteristic.getDescriptor(UUID.fromString(descriptorUuid == null ? CLIENT_CHARACTERISTIC_CONFIGURATION : descriptorUuid));
        descriptor.setValue(enable ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE : BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
        return _Gatt.writeDescriptor(descriptor);
    }

    /**
     * A write ended: reports it when the device accepted it.
     */
    protected void OnWrite(UUID uuid, boolean success) {
        if (success) _CallBack.OnWriteCallBack(uuid);
    }

    /**
     * A read ended: reports it when the device answered it.
     */
    protected void OnRead(UUID uuid, byte[] value, boolean success) {
        if (success) _CallBack.OnReadCallBack(uuid, value);
    }

    /**
     * Finds a characteristic among the discovered services.
     */
    private BluetoothGattCharacteristic GetCharacteristic(String uuid) {
        for (BluetoothGattService service : _Gatt.getServices()) {
            BluetoothGattCharacteristic characteristic = service.getCharacteristic(UUID.fromString(uuid));
            if (characteristic != null) return characteristic;
        }
        return null;
    }
}
