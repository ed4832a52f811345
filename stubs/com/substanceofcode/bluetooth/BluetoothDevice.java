/*
 * Stand-in for Mobile Trail Explorer's BluetoothDevice, which the MIDlet bundles and no registry
 * serves: written from its callers here, a device found by an inquiry.
 */
package com.substanceofcode.bluetooth;

public class BluetoothDevice {
    private String address;
    private String alias;

    public BluetoothDevice(String address, String alias) {
        this.address = address;
        this.alias = alias;
    }

    public String getAddress() {
        return address;
    }

    /**
     * @return the device's friendly name
     */
    public String getAlias() {
        return alias;
    }
}
