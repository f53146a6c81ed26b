package com.itron.android.bluetooth;

/**
 * Stand-in for the itron BLE card-reader SDK's found-reader record: its name and the identifier
 * that {@link BleController#openDevice(String)} takes.
 */
public class DeviceInfo {
    public String name;
    public String identifier;

    public DeviceInfo(String name, String identifier) {
        this.name = name;
        this.identifier = identifier;
    }
}
