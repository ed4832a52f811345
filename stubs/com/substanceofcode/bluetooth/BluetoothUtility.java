/*
 * Stand-in for Mobile Trail Explorer's BluetoothUtility, which the MIDlet bundles and no registry
 * serves: written from its callers here, a JSR-82 general inquiry for the devices in reach.
 */
package com.substanceofcode.bluetooth;

import java.io.IOException;
import java.util.Vector;

import javax.bluetooth.BluetoothStateException;
import javax.bluetooth.DeviceClass;
import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.DiscoveryListener;
import javax.bluetooth.LocalDevice;
import javax.bluetooth.RemoteDevice;
import javax.bluetooth.ServiceRecord;

public class BluetoothUtility implements DiscoveryListener {
    private DiscoveryAgent agent;
    private Vector devices = new Vector();
    private boolean searchComplete = false;

    public void initialize() throws BluetoothStateException {
        agent = LocalDevice.getLocalDevice().getDiscoveryAgent();
    }

    public void findDevices() throws BluetoothStateException {
        searchComplete = false;
        devices.removeAllElements();
        agent.startInquiry(DiscoveryAgent.GIAC, this);
    }

    public boolean searchComplete() {
        return searchComplete;
    }

    public Vector getDevices() {
        return devices;
    }

    public void deviceDiscovered(RemoteDevice device, DeviceClass deviceClass) {
        String alias;
        try {
            alias = device.getFriendlyName(false);
        } catch (IOException e) {
            alias = device.getBluetoothAddress();
        }
        devices.addElement(new BluetoothDevice(device.getBluetoothAddress(), alias));
    }

    public void inquiryCompleted(int discType) {
        searchComplete = true;
    }

    public void servicesDiscovered(int transID, ServiceRecord[] records) {
    }

    public void serviceSearchCompleted(int transID, int respCode) {
    }
}
