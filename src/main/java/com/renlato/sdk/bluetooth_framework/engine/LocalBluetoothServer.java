package com.renlato.sdk.bluetooth_framework.engine;

/**
 * The Class LocalBluetoothServer.
 */
public class LocalBluetoothServer {

}
