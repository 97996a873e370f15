package com.renlato.sdk.beacon.model;

/**
 * The products that the SDK talks to.
 */
public enum ProductType {

    /**
     * The TT3901 temperature logger.
     */
    TZ_TT3901
}
