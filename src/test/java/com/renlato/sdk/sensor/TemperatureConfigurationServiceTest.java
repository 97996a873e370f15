/*
 * Robolectric tests that drive TemperatureConfigurationService against a SensorStandIn built for
 * the same MAC and token. Each test opens a session through connect(), which checks that
 * connection and service discovery are reported in that order. It then calls CheckToken,
 * ReadConfig, WriteConfig or Complete and reads the outcome from the last entry of events. The
 * callback records these events, keeps the map from the latest configuration read, and turns each
 * accepted write back into its CharacteristicType so a test can assert the exact write sequence.
 */
package com.renlato.sdk.sensor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.os.Looper;

import com.renlato.sdk.beacon.model.ProductType;
import com.renlato.sdk.bluetooth_framework.base.BLEGattService;
import com.renlato.sdk.bluetooth_framework.engine.CharacteristicConfigurationService;
import com.renlato.sdk.sensor.model.Temperature.CharacteristicHandle;
import com.renlato.sdk.sensor.model.Temperature.CharacteristicType;
import com.renlato.sdk.sensor.model.Temperature.Device;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

import tzone.beacon.SensorStandIn;

@RunWith(RobolectricTestRunner.class)
public class TemperatureConfigurationServiceTest {

    static final String MAC = "C4:BE:84:00:11:22";

    /**
     * Used only to map between CharacteristicType and UUID; a type's UUID is 0xFFF1 plus its
     * ordinal, so SN, at ordinal 3, is 0xFFF4.
     */
    final CharacteristicHandle handle = new CharacteristicHandle(ProductType.TZ_TT3901);

    /**
     * Outcomes in arrival order, such as "connected", "write true" or "read false"; the tests look
     * at the last entry right after each call.
     */
    final List<String> events = new ArrayList<>();

    /**
     * Filled from OnWriteCallBack, which PeripheryBluetoothService calls only for a write the
     * device accepted, so refused writes never appear here.
     */
    final List<CharacteristicType> written = new ArrayList<>();

    /**
     * The map from the latest OnReadConfigCallBack; after a failed read it holds only the values
     * collected before the failure.
     */
    HashMap<String, byte[]> read;

    final IConfigurationCallBack callBack = new IConfigurationCallBack() {
        @Override
        public void OnConnected() {
            events.add("connected");
        }

        @Override
        public void OnDisConnected() {
            events.add("disconnected");
        }

        @Override
        public void OnServicesed(List<BLEGattService> services) {
            events.add("services");
        }

        @Override
        public void OnReadCallBack(UUID uuid, byte[] bytes) {
        }

        @Override
        public void OnWriteCallBack(UUID uuid) {
            // Each UUID is 0xFFF1 plus one ordinal, so at most one type matches and each accepted
            // write adds at most one entry.
            for (CharacteristicType type : CharacteristicType.values()) {
                if (handle.GetCharacteristicUUID(type).equals(uuid)) written.add(type);
            }
        }

        @Override
        public void OnReceiveCallBack(UUID uuid, byte[] bytes) {
        }

        @Override
        public void OnReadConfigCallBack(boolean success, HashMap<String, byte[]> values) {
            events.add("read " + success);
            read = values;
        }

        @Override
        public void OnWriteConfigCallBack(boolean success) {
            events.add("write " + success);
        }
    };

    /**
     * events is cleared first so the assertion below sees only this session; idling the main
     * looper lets the connection and discovery callbacks run before the test goes on.
     */
    TemperatureConfigurationService connect(String token) throws Exception {
        events.clear();
        TemperatureConfigurationService service = new TemperatureConfigurationService(
                BluetoothAdapter.getDefaultAdapter(), RuntimeEnvironment.getApplication(), MAC, token, callBack);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("connected", "services"), events);
        return service;
    }

    String last() {
        // Throws when no event has arrived, so a missing callback also fails the test.
        return events.get(events.size() - 1);
    }

    byte[] value(CharacteristicType type) {
        // Keys are uuid.toString() as CharacteristicConfigurationService stores them, and
        // GetCharacteristicUUID formats lowercase hex, so the two forms match; null means the
        // characteristic was not read.
        return read.get(handle.GetCharacteristicUUID(type).toString());
    }

    /**
     * TransmitPower, Interval and SamplingInterval keep the Device defaults of -1000, -1 and -1,
     * which leave the device's values as they are.
     */
    static Device config(String token) {
        Device device = new Device();
        device.Token = token;
        device.SN = "SN0002";
        device.SaveInterval = 300;
        device.LowTemperatureAlarm = -5;
        device.HighTemperatureAlarm = 30;
        device.IsTrip = true;
        // 1798761600000 ms is 1798761600 s, which big-endian is 0x6B 0x36 0xEC 0x80, the UTC bytes
        // expected further down.
        device.UTCTime = new Date(1798761600000L);
        return device;
    }

    @Test
    public void checksTheTokenReadsAndWritesTheConfiguration() throws Exception {
        new SensorStandIn(MAC, "123456");
        TemperatureConfigurationService service = connect("123456");
        service.CheckToken();
        assertEquals("write true", last());
        service.ReadConfig();
        assertEquals("read true", last());
        // The test expects ReadConfig to collect ten characteristics.
        assertEquals(10, read.size());

        Device device = config("123456");
        device.TransmitPower = -4;
        device.Interval = 1000;
        device.SamplingInterval = 60;
        service.WriteConfig(device);
        assertEquals("write true", last());
        service.ReadConfig();
        assertEquals("read true", last());
        assertArrayEquals("SN0002".getBytes("US-ASCII"), value(CharacteristicType.SN));
        assertArrayEquals(new byte[]{-4}, value(CharacteristicType.TransmitPower));
        // Two big-endian bytes each: 1000 is 0x03E8, 60 is 0x003C, and the SaveInterval of 300 is
        // 0x012C.
        assertArrayEquals(new byte[]{0x03, (byte) 0xE8}, value(CharacteristicType.Interval));
        assertArrayEquals(new byte[]{0x00, 0x3C}, value(CharacteristicType.SamplingInterval));
        assertArrayEquals(new byte[]{0x01, 0x2C}, value(CharacteristicType.SaveInterval));
        // Tenths of a degree: -5 becomes -50, which as 16-bit two's complement is 0xFFCE, and 30
        // becomes 300, or 0x012C.
        assertArrayEquals(new byte[]{(byte) 0xFF, (byte) 0xCE, 0x01, 0x2C}, value(CharacteristicType.Alarm));
        assertArrayEquals(new byte[]{1}, value(CharacteristicType.Trip));

        service.Complete();
        assertEquals("disconnected", last());
    }

    @Test
    public void writeConfigSkipsUnsetValuesAndWritesTheTokenOnlyWhenItChanges() throws Exception {
        SensorStandIn sensor = new SensorStandIn(MAC, "123456");
        TemperatureConfigurationService service = connect("123456");
        service.CheckToken();
        written.clear();
        service.WriteConfig(config("123456"));
        assertEquals("write true", last());
        // The fields left at their defaults are skipped and the unchanged token is not written,
        // leaving five writes in this order.
        assertEquals(Arrays.asList(CharacteristicType.SN, CharacteristicType.SaveInterval, CharacteristicType.Alarm,
                CharacteristicType.UTC, CharacteristicType.Trip), written);
        assertArrayEquals(new byte[]{0x6B, 0x36, (byte) 0xEC, (byte) 0x80}, sensor.value(CharacteristicType.UTC));

        service.WriteConfig(config("777777"));
        assertEquals("write true", last());
        // A changed token is written, and it is the last write accepted.
        assertEquals(CharacteristicType.Token, written.get(written.size() - 1));
        assertArrayEquals("777777".getBytes("US-ASCII"), sensor.value(CharacteristicType.Token));
        service.Complete();

        // The sensor now holds 777777, so a new session that checks the old token ends in write
        // false.
        connect("123456").CheckToken();
        assertEquals("write false", last());
    }

    @Test
    public void wrongTokenRefusedWritesAndFailedReadsEndInFalse() throws Exception {
        SensorStandIn sensor = new SensorStandIn(MAC, "123456");
        TemperatureConfigurationService service = connect("654321");
        service.CheckToken();
        assertEquals("write false", last());
        service.WriteConfig(config("654321"));
        assertEquals("write false", last());
        // SN is still empty, so no configuration got through under the refused token.
        assertArrayEquals(new byte[0], sensor.value(CharacteristicType.SN));

        // Reading through the underlying service reaches a failing read: the SavaCount value is
        // stored, the Token read then fails, and the callback reports false with the one value
        // gathered so far.
        CharacteristicConfigurationService raw = service._Service;
        raw.Read(Arrays.asList(handle.GetCharacteristicUUID(CharacteristicType.SavaCount).toString(),
                handle.GetCharacteristicUUID(CharacteristicType.Token).toString()));
        assertEquals("read false", last());
        assertEquals(1, read.size());
    }
}
