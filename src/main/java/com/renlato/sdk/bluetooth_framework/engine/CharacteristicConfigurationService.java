package com.renlato.sdk.bluetooth_framework.engine;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;

import com.renlato.sdk.bluetooth_framework.base.ICharacteristicConfigurationCallBack;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * The Class CharacteristicConfigurationService: connects when built, then writes or reads
 * several characteristics one after the other.
 */
public class CharacteristicConfigurationService extends PeripheryBluetoothService {

    private ICharacteristicConfigurationCallBack _ConfigurationCallBack;

    /**
     * The writes still to send.
     */
    private Iterator<Map.Entry<String, byte[]>> _Writes;

    /**
     * The reads still to send.
     */
    private Iterator<String> _Reads;

    /**
     * The bytes read so far, by characteristic UUID.
     */
    private HashMap<String, byte[]> _Values;

    /**
     * Instantiates a new characteristic configuration service and connects.
     *
     * @param bluetoothAdapter the bluetooth adapter
     * @param context          the context
     * @param macAddress       the mac address
     * @param callBack         the call back
     */
    public CharacteristicConfigurationService(BluetoothAdapter bluetoothAdapter, Context context, String macAddress, ICharacteristicConfigurationCallBack callBack) {
        super(bluetoothAdapter, context, macAddress, callBack);
        this._ConfigurationCallBack = callBack;
        Connect();
    }

    /**
     * Writes the characteristics in the map's order; OnWriteConfigCallBack(true) follows, or
     * (false) at the first write that fails.
     *
     * @param values the bytes to write, by characteristic UUID
     */
    public void Write(Map<String, byte[]> values) {
        _Writes = values.entrySet().iterator();
        NextWrite();
    }

    /**
     * Reads the characteristics in order; OnReadConfigCallBack(true, values) follows, or
     * (false, what was read) at the first read that fails.
     *
     * @param uuids the characteristic UUIDs
     */
    public void Read(List<String> uuids) {
        _Reads = uuids.iterator();
        _Values = new HashMap<String, byte[]>();
        NextRead();
    }

    /**
     * Ends the connection.
     */
    public void Complete() {
        DisConnect();
    }

    private void NextWrite() {
        if (!_Writes.hasNext()) {
            _ConfigurationCallBack.OnWriteConfigCallBack(true);
            return;
        }
        Map.Entry<String, byte[]> item = _Writes.next();
        if (!WriteCharacteristic(item.getKey(), item.getValue())) _ConfigurationCallBack.OnWriteConfigCallBack(false);
    }

    private void NextRead() {
        if (!_Reads.hasNext()) {
            _ConfigurationCallBack.OnReadConfigCallBack(true, _Values);
            return;
        }
        if (!ReadCharacteristic(_Reads.next())) _ConfigurationCallBack.OnReadConfigCallBack(false, _Values);
    }

    @Override
    protected void OnWrite(UUID uuid, boolean success) {
        super.OnWrite(uuid, success);
        if (success) NextWrite();
        else _ConfigurationCallBack.OnWriteConfigCallBack(false);
    }

    @Override
    protected void OnRead(UUID uuid, byte[] value, boolean success) {
        super.OnRead(uuid, value, success);
        if (!success) {
            _ConfigurationCallBack.OnReadConfigCallBack(false, _Values);
            return;
        }
        _Values.put(uuid.toString(), value);
        NextRead();
    }
}
