package com.renlato.sdk.bluetooth_framework.base;

import java.util.UUID;

/**
 * The Class BLEGattService: one service that the peripheral offers.
 */
public class BLEGattService {

    /**
     * The service UUID.
     */
    public UUID UUID;

    public BLEGattService(UUID uuid) {
        this.UUID = uuid;
    }
}
