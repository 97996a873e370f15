package com.renlato.sdk.sensor;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.util.Log;

import com.renlato.sdk.beacon.model.ProductType;
import com.renlato.sdk.bluetooth_framework.base.BLEGattService;
import com.renlato.sdk.bluetooth_framework.base.IPeripheryBluetoothCallBack;
import com.renlato.sdk.bluetooth_framework.common.BinaryUtil;
import com.renlato.sdk.bluetooth_framework.common.StringConvertUtil;
import com.renlato.sdk.bluetooth_framework.engine.PeripheryBluetoothService;
import com.renlato.sdk.sensor.model.Temperature.CharacteristicHandle;
import com.renlato.sdk.sensor.model.Temperature.CharacteristicType;
import com.renlato.sdk.sensor.model.Temperature.Device;

import java.util.List;
import java.util.Queue;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * The Class DataService.
 */
public class DataService {

    /**
     * The Is connected.
     */
    public boolean IsConnected = false;

    /**
     * The Is running.
     */
    public boolean IsRunning = false;

    /**
     * The Is sync.
     */
    public boolean IsSync = false;

    /**
     * Mac address.
     */
    private String _MacAddress = "";

    /**
     * Token.
     */
    protected String _Token = "000000";

    /**
     * Data call back.
     */
    protected IDataCallBack _dataCallBack;

    /**
     * The characteristic handle.
     */
    private CharacteristicHandle characteristicHandle;

    /**
     * The periphery bluetooth service.
     */
    private PeripheryBluetoothService _PeripheryBluetoothService;

    /**
     * The Buffer.
     */
    public Queue<byte[]> Buffer = new ConcurrentLinkedQueue<byte[]>();

    /**
     * The peripheryBluetoothCallBack
     */
    public IPeripheryBluetoothCallBack peripheryBluetoothCallBack = new IPeripheryBluetoothCallBack() {

        // Function - Public

        @Override
        public void OnConnected() {
            // The flag is updated before the user callback runs, so the callback already sees the
            // new state.
            IsConnected = true;
            if (_dataCallBack != null) _dataCallBack.OnConnected();
        }

        @Override
        public void OnDisConnected() {
            IsConnected = false;

            if (_dataCallBack != null) _dataCallBack.OnDisConnected();
        }

        @Override
        public void OnServicesed(List<BLEGattService> bleGattServices) {
            if (_dataCallBack != null) _dataCallBack.OnServicesed(bleGattServices);
        }

        @Override
        public void OnReadCallBack(UUID uuid, byte[] data) {
            if (_dataCallBack != null) _dataCallBack.OnReadCallBack(uuid, data);
        }

        @Override
        public void OnWriteCallBack(UUID uuid) {
            if (_dataCallBack != null) _dataCallBack.OnWriteCallBack(uuid);
        }

        @Override
        public void OnReceiveCallBack(UUID uuid, byte[] data) {
            try {

                String strLog = StringConvertUtil.bytesToHexString(data);
                Log.d("DataService", "uuid:" + uuid.toString() + " data:" + strLog);

                // Split the notification into 6-byte records, up to three of them
                if (data != null) {

                    // Each full 6-byte slice becomes one record, with at most three per
                    // notification. A 14-byte packet gives two records and drops its last 2 bytes.
                    // A 20-byte packet gives three and drops 2. Anything under 6 bytes gives none,
                    // and null data queues nothing.
                    if (data.length >= 6) Buffer.add(BinaryUtil.CloneRange(data, 0, 6));

                    if (data.length >= 12) Buffer.add(BinaryUtil.CloneRange(data, 6, 6));

                    if (data.length >= 18) Buffer.add(BinaryUtil.CloneRange(data, 12, 6));
                }

                // The raw packet is still forwarded whole, in addition to the queued records.
                if (_dataCallBack != null) _dataCallBack.OnReceiveCallBack(uuid, data);

            } catch (Exception ex) {
                Log.e("DataService", "uuid:" + uuid.toString() + "ex:" + ex.toString());
            }
        }
    };

    // Construct

    /**
     * Instantiates a new data service.
     *
     * @param bluetoothAdapter bluetoothAdapter
     * @param context    the context
     * @param macAddress the mac address
     * @param dataCallBack the data call back
     * @throws Exception the exception
     */
    public DataService(BluetoothAdapter bluetoothAdapter, Context context, String macAddress, IDataCallBack dataCallBack) throws Exception {


        // Set before the worker thread starts; otherwise its loop would exit at once. Complete
        // sets it back to false.
        IsRunning = true;

        _MacAddress = macAddress;
        // Assigned before Connect() so that events arriving during or soon after connecting are
        // forwarded.
        _dataCallBack = dataCallBack;
        characteristicHandle = new CharacteristicHandle(ProductType.TZ_TT3901);

        // Connection starts inside the constructor, so callbacks may fire before the constructor
        // returns.
        this._PeripheryBluetoothService = new PeripheryBluetoothService(bluetoothAdapter, context, macAddress, peripheryBluetoothCallBack);
        this._PeripheryBluetoothService.Connect();

        // Drains the buffer and hands each record to the data callback
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {

                while (IsRunning) {

                    try {

                        // Records wait in the queue while _dataCallBack is null and are only taken
                        // once one is set.
                        if (Buffer.size() > 0) {
                            if (_dataCallBack != null) {
                                Device device = new Device();
                                // The record leaves the queue before parsing. If parsing throws,
                                // the catch below logs the error and that record is gone.
                                device.fromNotificationData(Buffer.remove());
                                _dataCallBack.OnReceiveDataCallBack(device);
                            }
                        }

                        // Each pass handles at most one record and then sleeps 10 ms. That caps
                        // delivery at about 100 records per second.
                        Thread.sleep(10);

                    } catch (Exception ex) {
                        Log.e("DataService", "OnReceiveDataCallBack:" + ex.toString());
                    }

                }

            }
        });
        thread.start();
    }

    // Function - Public

    /**
     * Check token.
     */
    public void CheckToken(String token) {
        // Stored before the thread starts, and the thread reads the field rather than the
        // argument.
        this._Token = token;

        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {

                try {
                    Device device = new Device();
                    device.Token = _Token;

                    // The write happens on a separate thread after a 500 ms pause, so CheckToken
                    // returns at once. Failures are only logged.
                    Thread.sleep(500);

                    _PeripheryBluetoothService.WriteCharacteristic(characteristicHandle.GetCharacteristicUUID(CharacteristicType.Token).toString(), characteristicHandle.GetItemValue(device, CharacteristicType.Token));

                } catch (Exception ex) {
                    Log.e("DataService", "CheckToken:" + ex.toString());
                }

            }
        });
        thread.start();
    }

    /**
     * Start sync.
     */
    public void StartSync() {
        _PeripheryBluetoothService.SetCharacteristicNotification(characteristicHandle.GetCharacteristicUUID(CharacteristicType.Sysn).toString(), true, null);
        // IsSync records that the request was issued, not that the peripheral confirmed it.
        IsSync = true;
    }

    /**
     * Stop sync.
     */
    public void StopSync() {
        _PeripheryBluetoothService.SetCharacteristicNotification(characteristicHandle.GetCharacteristicUUID(CharacteristicType.Sysn).toString(), false, null);
        IsSync = false;
    }


    /**
     * Read sync count.
     */
    public void ReadSyncCount() {
        _PeripheryBluetoothService.ReadCharacteristic(characteristicHandle.GetCharacteristicUUID(CharacteristicType.SavaCount).toString());
    }

    /**
     * Complete
     */
    public void Complete() {
        // Notifications are turned off before the link is dropped, and IsSync ends false. The
        // worker thread ends after its current pass.
        StopSync();
        IsRunning = false;

        _PeripheryBluetoothService.DisConnect();
    }

}
