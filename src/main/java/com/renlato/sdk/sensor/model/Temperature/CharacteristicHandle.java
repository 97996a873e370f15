package com.renlato.sdk.sensor.model.Temperature;

import com.renlato.sdk.beacon.model.ProductType;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

/**
 * The Class CharacteristicHandle: the UUID of each characteristic and the bytes written to it.
 * Numbers go big-endian, temperatures in tenths of a degree, times in seconds since 1970 (UTC).
 */
public class CharacteristicHandle {

    /**
     * The product type.
     */
    private ProductType _ProductType;

    /**
     * Instantiates a new characteristic handle.
     *
     * @param productType the product type
     */
    public CharacteristicHandle(ProductType productType) {
        this._ProductType = productType;
    }

    /**
     * Gets the characteristic UUID: 0xFFF1 and on, in the order of CharacteristicType, on the
     * Bluetooth base UUID. TZ_TT3901 is the only product, so its layout is the only one.
     *
     * @param type the characteristic type
     * @return the UUID
     */
    public UUID GetCharacteristicUUID(CharacteristicType type) {
        return UUID.fromString(String.format("0000%04x-0000-1000-8000-00805f9b34fb", 0xFFF1 + type.ordinal()));
    }

    /**
     * Gets the bytes written to a characteristic, from the device's fields.
     *
     * @param device the device
     * @param type   the characteristic type
     * @return the bytes, or null for a characteristic that is not written
     */
    public byte[] GetItemValue(Device device, CharacteristicType type) {
        switch (type) {
            case Token:
                return device.Token.getBytes(StandardCharsets.US_ASCII);
            case SN:
                return device.SN.getBytes(StandardCharsets.US_ASCII);
            case TransmitPower:
                return new byte[]{(byte) device.TransmitPower};
            case Interval:
                return ByteBuffer.allocate(2).putShort((short) device.Interval).array();
            case SamplingInterval:
                return ByteBuffer.allocate(2).putShort((short) device.SamplingInterval).array();
            case SaveInterval:
                return ByteBuffer.allocate(2).putShort((short) device.SaveInterval).array();
            case Alarm:
                return ByteBuffer.allocate(4).putShort((short) Math.round(device.LowTemperatureAlarm * 10))
                        .putShort((short) Math.round(device.HighTemperatureAlarm * 10)).array();
            case UTC:
                return ByteBuffer.allocate(4).putInt((int) (device.UTCTime.getTime() / 1000)).array();
            case Trip:
                return new byte[]{(byte) (device.IsTrip ? 1 : 0)};
            default:
                return null;
        }
    }
}
