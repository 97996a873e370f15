package com.renlato.sdk.bluetooth_framework.common;

/**
 * The Class StringConvertUtil.
 */
public class StringConvertUtil {

    /**
     * Bytes to hex string.
     *
     * @param bytes the bytes, or null
     * @return the hex string, empty for null
     */
    public static String bytesToHexString(byte[] bytes) {
        StringBuilder hex = new StringBuilder();
        if (bytes != null) {
            for (byte b : bytes) hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    /**
     * Reads two bytes, big-endian, as an unsigned 16-bit number.
     *
     * @param bytes the bytes
     * @return 0 to 65535
     */
    public static int byteToUint16(byte[] bytes) {
        return ((bytes[0] & 0xFF) << 8) | (bytes[1] & 0xFF);
    }
}
