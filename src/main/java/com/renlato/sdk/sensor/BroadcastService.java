package com.renlato.sdk.sensor;

import com.renlato.sdk.bluetooth_framework.engine.LocalBluetoothServer;

//
//服务广播蓝牙包对外提供的api

/**
 * The Class BroadcastService.
 */
public class BroadcastService extends LocalBluetoothServer {

}
