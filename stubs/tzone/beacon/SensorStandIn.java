package tzone.beacon;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.os.Handler;
import android.os.Looper;

import com.renlato.sdk.beacon.model.ProductType;
import com.renlato.sdk.sensor.model.Temperature.CharacteristicHandle;
import com.renlato.sdk.sensor.model.Temperature.CharacteristicType;

import org.robolectric.shadows.ShadowBluetoothGatt;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Stand-in for a TZ_TT3901 temperature logger, a device that can't be had here. It answers the
 * app's GATT client through Robolectric's Bluetooth shadows, at one address: one service with
 * every characteristic of CharacteristicHandle. Until the token is given on a connection, a token
 * write is a check and every other write is refused; after it, a token write sets a new token.
 * Reads answer what it holds, writes that it accepts are kept. While the Sysn notifications are
 * switched on through the 0x2902 descriptor, it sends its records, up to three 6-byte records
 * (4 bytes of seconds since 1970, 2 bytes of tenths of a degree) a notification.
 */
public class SensorStandIn {

    private static final UUID SERVICE = UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb");

    private static final UUID CLIENT_CHARACTERISTIC_CONFIGURATION = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    private final CharacteristicHandle handle = new CharacteristicHandle(ProductType.TZ_TT3901);

    private final BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);

    private final Map<UUID, byte[]> values = new HashMap<>();

    private final List<byte[]> records = new ArrayList<>();

    private BluetoothGatt gatt;

    private boolean tokenGiven;

    private volatile boolean sending;

    public SensorStandIn(String macAddress, String token) {
        for (CharacteristicType type : CharacteristicType.values()) {
            int properties = type == CharacteristicType.Token ? BluetoothGattCharacteristic.PROPERTY_WRITE
                    : type == CharacteristicType.Sysn ? BluetoothGattCharacteristic.PROPERTY_NOTIFY
                    : BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE;
            service.addCharacteristic(new BluetoothGattCharacteristic(handle.GetCharacteristicUUID(type), properties, 0));
            hold(type, new byte[0]);
        }
        characteristic(CharacteristicType.Sysn).addDescriptor(
                new BluetoothGattDescriptor(CLIENT_CHARACTERISTIC_CONFIGURATION, BluetoothGattDescriptor.PERMISSION_WRITE));
        hold(CharacteristicType.Token, token.getBytes(StandardCharsets.US_ASCII));
        hold(CharacteristicType.SavaCount, new byte[2]);
        shadowOf(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(macAddress)).setGattConnectionInterceptor(this::answer);
    }

    /**
     * Stores one record.
     */
    public synchronized void addRecord(Date time, double temperature) {
        records.add(ByteBuffer.allocate(6).putInt((int) (time.getTime() / 1000)).putShort((short) Math.round(temperature * 10)).array());
        hold(CharacteristicType.SavaCount, ByteBuffer.allocate(2).putShort((short) records.size()).array());
    }

    /**
     * What the sensor holds for a characteristic.
     */
    public synchronized byte[] value(CharacteristicType type) {
        return values.get(handle.GetCharacteristicUUID(type));
    }

    /**
     * Drops the link, as a sensor out of range does.
     */
    public void dropLink() {
        gatt.disconnect();
    }

    public boolean isSending() {
        return sending;
    }

    private BluetoothGattCharacteristic characteristic(CharacteristicType type) {
        return service.getCharacteristic(handle.GetCharacteristicUUID(type));
    }

    private synchronized void hold(CharacteristicType type, byte[] value) {
        values.put(handle.GetCharacteristicUUID(type), value);
        characteristic(type).setValue(value);
    }

    /**
     * A new connection: the sensor answers it a moment later, as a real one does.
     */
    private void answer(BluetoothGatt newGatt) {
        ShadowBluetoothGatt shadow = shadowOf(newGatt);
        BluetoothGattCallback app = shadow.getGattCallback();
        shadow.addDiscoverableService(service);
        shadow.allowCharacteristicNotification(characteristic(CharacteristicType.Sysn));
        shadow.setGattCallback(new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
                if (newState == BluetoothProfile.STATE_DISCONNECTED) sending = false;
                app.onConnectionStateChange(g, status, newState);
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt g, int status) {
                app.onServicesDiscovered(g, status);
            }

            @Override
            public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, byte[] value, int status) {
                app.onCharacteristicRead(g, c, value, status);
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
                app.onCharacteristicWrite(g, c, accept(c) ? BluetoothGatt.GATT_SUCCESS : BluetoothGatt.GATT_WRITE_NOT_PERMITTED);
            }

            @Override
            public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
                sending = Arrays.equals(d.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                if (sending) new Thread(() -> send(g, app)).start();
                app.onDescriptorWrite(g, d, status);
            }
        });
        gatt = newGatt;
        tokenGiven = false;
        new Handler(Looper.getMainLooper()).post(newGatt::connect);
    }

    /**
     * Keeps a write, or puts back what it held when the write is refused.
     */
    private synchronized boolean accept(BluetoothGattCharacteristic c) {
        UUID token = handle.GetCharacteristicUUID(CharacteristicType.Token);
        if (!tokenGiven && c.getUuid().equals(token)) tokenGiven = Arrays.equals(c.getValue(), values.get(token));
        if (tokenGiven) values.put(c.getUuid(), c.getValue());
        else c.setValue(values.get(c.getUuid()));
        return tokenGiven;
    }

    private void send(BluetoothGatt g, BluetoothGattCallback app) {
        List<byte[]> all;
        synchronized (this) {
            all = new ArrayList<>(records);
        }
        BluetoothGattCharacteristic sysn = characteristic(CharacteristicType.Sysn);
        for (int i = 0; i < all.size() && sending; i += 3) {
            ByteArrayOutputStream packet = new ByteArrayOutputStream();
            for (byte[] record : all.subList(i, Math.min(i + 3, all.size()))) packet.writeBytes(record);
            sysn.setValue(packet.toByteArray());
            app.onCharacteristicChanged(g, sysn, packet.toByteArray());
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                return;
            }
        }
    }
}
