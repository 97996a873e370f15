/*
 * Checks how Device.fromNotificationData decodes a stored record and how a two-byte count is read
 * unsigned.
 */
package com.renlato.sdk.sensor.model.Temperature;

import static org.junit.Assert.assertEquals;

import com.renlato.sdk.bluetooth_framework.common.StringConvertUtil;

import org.junit.Test;

public class DeviceTest {

    @Test
    public void recordDecodesToItsTimeAndTemperature() {
        Device device = new Device();
        // 0x6B36EC80 is 1798761600 s, and 0x00EB is 235 tenths, so 23.5 degrees.
        device.fromNotificationData(new byte[]{0x6B, 0x36, (byte) 0xEC, (byte) 0x80, 0x00, (byte) 0xEB});
        assertEquals(1798761600000L, device.UTCTime.getTime());
        assertEquals(23.5, device.Temperature, 0);

        // Below zero, and a time past 2038 that needs all 32 bits unsigned
        device.fromNotificationData(new byte[]{(byte) 0x80, 0x00, 0x00, 0x00, (byte) 0xFF, (byte) 0xE7});
        // Read signed, 0x80000000 would be -2147483648; the mask keeps 2147483648 s, or
        // 2147483648000 ms.
        assertEquals(2147483648000L, device.UTCTime.getTime());
        assertEquals(-2.5, device.Temperature, 0);
    }

    @Test
    public void recordCountIsUnsigned() {
        // 0x9C40 is 40000; read as signed 16 bits it would be -25536.
        assertEquals(40000, StringConvertUtil.byteToUint16(new byte[]{(byte) 0x9C, 0x40}));
    }
}
