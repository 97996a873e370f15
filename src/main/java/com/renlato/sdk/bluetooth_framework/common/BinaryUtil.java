package com.renlato.sdk.bluetooth_framework.common;

import java.util.Arrays;

/**
 * The Class BinaryUtil.
 */
public class BinaryUtil {

    /**
     * Copies a range of bytes.
     *
     * @param data   the data
     * @param start  the first byte
     * @param length the number of bytes
     * @return the copy
     */
    public static byte[] CloneRange(byte[] data, int start, int length) {
        return Arrays.copyOfRange(data, start, start + length);
    }
}
