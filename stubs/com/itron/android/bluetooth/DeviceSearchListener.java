package com.itron.android.bluetooth;

/**
 * Stand-in for the itron BLE card-reader SDK's search listener. {@link BleController} calls it on
 * the main thread.
 */
public interface DeviceSearchListener {
    void discoverOneDevice(DeviceInfo deviceInfo);

    void discoverComplete();

    void disConnected();
}
