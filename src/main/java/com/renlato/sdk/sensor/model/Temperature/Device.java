package com.renlato.sdk.sensor.model.Temperature;

import java.nio.ByteBuffer;
import java.util.Date;

/**
 * The Class Device: one temperature logger, or one record that it stored.
 */
public class Device {

    public String MacAddress;

    public int MeasuredPower;

    public String Name;

    public String SN;

    public String Token;

    /**
     * Transmit power in dBm; -1000 leaves the device's value as it is.
     */
    public int TransmitPower = -1000;

    /**
     * Advertising interval; a negative value leaves the device's value as it is.
     */
    public int Interval = -1;

    /**
     * Sampling interval; a negative value leaves the device's value as it is.
     */
    public int SamplingInterval = -1;

    public int SaveInterval;

    public double LowTemperatureAlarm;

    public double HighTemperatureAlarm;

    public boolean IsTrip;

    public Date UTCTime = new Date();

    public double Temperature;

    public int Humidity;

    public int Battery;

    /**
     * Fills the device from one stored record: 4 bytes of time (seconds since 1970, unsigned),
     * then 2 bytes of signed temperature in tenths of a degree.
     *
     * @param data the 6-byte record
     */
    public void fromNotificationData(byte[] data) {
        ByteBuffer record = ByteBuffer.wrap(data);
        UTCTime = new Date((record.getInt(0) & 0xFFFFFFFFL) * 1000);
        Temperature = record.getShort(4) / 10.0;
    }
}
