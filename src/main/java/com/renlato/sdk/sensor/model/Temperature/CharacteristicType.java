package com.renlato.sdk.sensor.model.Temperature;

/**
 * The characteristics of the temperature logger's GATT service.
 */
public enum CharacteristicType {
    Token,
    Sysn,
    SavaCount,
    SN,
    TransmitPower,
    Interval,
    SamplingInterval,
    SaveInterval,
    IsSaveOverwrite,
    Alarm,
    Trip,
    ModelVersion,
    UTC
}
