/*
 * Stand-in for Mobile Trail Explorer's Settings, which the MIDlet bundles and no registry serves:
 * written from its callers here, it keeps the program's string settings as one record of an RMS
 * record store, so they survive a restart.
 */
package com.substanceofcode.tracker.model;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public class Settings {
    private static final String STORE_NAME = "settings";
    private static Settings instance;

    private Hashtable properties = new Hashtable();

    private Settings() throws IOException, RecordStoreException {
        RecordStore store = RecordStore.openRecordStore(STORE_NAME, true);
        try {
            if (store.getNumRecords() > 0) {
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
                for (int count = in.readInt(); count > 0; count--) {
                    properties.put(in.readUTF(), in.readUTF());
                }
            }
        } finally {
            store.closeRecordStore();
        }
    }

    public static synchronized Settings getInstance(MIDlet midlet) throws IOException, RecordStoreException {
        if (instance == null) {
            instance = new Settings();
        }
        return instance;
    }

    public String getStringProperty(String name, String defaultValue) {
        String value = (String) properties.get(name);
        return value == null ? defaultValue : value;
    }

    public void setStringProperty(String name, String value) {
        properties.put(name, value);
    }

    /**
     * Writes every setting; the flag is not used.
     */
    public void save(boolean flag) throws IOException, RecordStoreException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeInt(properties.size());
        for (Enumeration names = properties.keys(); names.hasMoreElements(); ) {
            String name = (String) names.nextElement();
            out.writeUTF(name);
            out.writeUTF((String) properties.get(name));
        }
        byte[] record = bytes.toByteArray();
        RecordStore store = RecordStore.openRecordStore(STORE_NAME, true);
        try {
            if (store.getNumRecords() == 0) {
                store.addRecord(record, 0, record.length);
            } else {
                store.setRecord(1, record, 0, record.length);
            }
        } finally {
            store.closeRecordStore();
        }
    }
}
