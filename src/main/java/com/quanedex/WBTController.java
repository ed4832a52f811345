/*
 * Wraps a WBT201 GPS logger reached over a Bluetooth serial link, giving the MIDlet one object to
 * connect to, query and download from. initialize reads the saved Bluetooth address from Settings,
 * opens the connection and its two streams once, builds the WBT201 on them and logs in. Every
 * other device call goes through the gpsDevice field that initialize sets, so those calls need
 * initialize to have succeeded first. Most query methods catch IOException, print it and return a
 * fixed fallback value, while initialize and erase pass the exception on to the caller.
 * getPercentage combines the data length and capacity queries into one figure.
 */
package com.quanedex;

import com.mindprod.ledatastream.LEDataOutputStream;
import com.substanceofcode.tracker.model.Settings;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStoreException;

import org.netbeans.microedition.lcdui.WaitScreen;

public class WBTController {
    /**
     * Stays null until initialize connects; only tracks and close check for null, the other device
     * calls do not.
     */
    WBT201 gpsDevice = null;
    InputStreamReader isr = null;
    OutputStreamWriter osw = null;
    /**
     * When this holds content, getDataLength reports its length without asking the device, and
     * getData hands back this same array.
     */
    char [] data=null;
    Settings sc = null;
    MIDlet md = null;
    private Logger logger = null;


    /**
     * Constructor for a new controller with a handle to the current MIDlet.
     */
    public WBTController(MIDlet amd) {
        md = amd;
        logger = Logger.getInstance();
    }
    public void initialize() throws IOException {
        String addr = "";
        try {
            sc = Settings.getInstance(md);
            addr = sc.getStringProperty("btaddr","");
        } catch (IOException e) {
            e.printStackTrace();
        } catch (RecordStoreException rse) {
            rse.printStackTrace();
        }
        // A settings error is only printed and leaves addr empty, so it falls back to the fixed
        // address just like an unset property.
        if ("".equals(addr)) addr = "001122334455";
        logger.message(4,"btaddr: "+addr);
        // Streams are opened only once, and WBT201 is built on them once both opened; if
        // connecting fails, initialize throws and the next one tries again. The log is binary, so
        // each byte is read as the one char of the same value.
        if (isr == null || osw == null ) {
            try {
                StreamConnection btconnection = BTConnect(addr);
                isr = new InputStreamReader(btconnection.openInputStream(), "ISO-8859-1");
                osw = new OutputStreamWriter(btconnection.openOutputStream());
                gpsDevice = new WBT201(isr,osw);
            } catch (IOException e) {
                System.out.println(e.toString());
                throw e;
            }
        }
        // Login is sent twice; a failure is only printed, so initialize still returns normally and
        // logs the connection as made.
        try {
            gpsDevice.login();
            gpsDevice.login();
        } catch (IOException e) {
            System.out.println("Login failed");
        }
        logger.message(4,"Connection made");
    }

    private StreamConnection BTConnect(String addr) throws IOException {
        // Serial port profile URL: the address string followed by RFCOMM channel 1.
        String url = "btspp://" + addr + ":1";
        return (StreamConnection) Connector.open(url);
    }

    public String GpsInfo() {
        String info = null;
        try {
            info = gpsDevice.getName();
        } catch (IOException e) {
            // On failure the exception text is returned in place of the name, so callers get a
            // String either way.
            info = e.toString();
        }
        return info;
    }

    /** 
      * Reads the data from the BT stream and writes them to persistant storage.  
      */
    public boolean readAndWrite(LEDataOutputStream fos,WaitScreen screen) {
        // An IOException from the download is printed and turns into false rather than
        // propagating.
        boolean status = true;
        try {
            gpsDevice.readAndWrite(fos,screen);
        } catch (IOException e) {
            System.out.println(e.toString());
            status = false;
        }
        return status;
    }

    public void erase() throws IOException {
        try {
            gpsDevice.erase();
        } catch (IOException e) {
            e.printStackTrace();
            // Printed and then rethrown so the caller still learns that the erase failed.
            throw e;
        }
    }

    public int getDataLength() {
        int size = 0;
        // With no cached data, asks the device how many bytes remain to be read; if that query
        // fails, the result is 0.
        if(data==null || data.length == 0) {
            try {
                size = gpsDevice.bytesToBeRead();
            } catch (IOException e) {
                System.out.println("bla");
            }
        } else {
            size = data.length;
        }
        return size;
    }
    
    public char [] getData() {
        return data;
    }

    public int getCapacity() {
        int size = 0;
        try {
            size = gpsDevice.getCapacity();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return size; 
    }

    public float getPercentage() {
        int length = getDataLength();
        int capacity = getCapacity();
        logger.message(4, length+" / "+capacity+" = "+( (float) length/ capacity));
        // Returns a percentage, not the fraction logged above: 500 bytes of a 2000 capacity logs
        // 0.25 and returns 25.0.
        return 100f * length /  capacity;
    }

    public void close() {
        try {
            // discovery, or a failed connect, leaves no device to log out of
            if (gpsDevice != null) gpsDevice.logout();
        } catch (IOException e) {
            System.out.println("IOException during logout");
        }
    }

    public int getConfigDynamicPlatform() {
        try {
            return gpsDevice.getConfigDynamicPlatform();
        } catch (IOException e) {
            System.out.println("IOException during logout");
        }
        // Default value returned when the query fails.
        return 1;
    }

    public Double getHwVersion() {
        try {
            Double version = gpsDevice.getHwVersion();
            logger.message(4,"HW Version:"+ version);
            return version;
        } catch (IOException e) {
            System.out.println("IOException during hardware version");
        }
        // 0.0 stands for an unknown version when the read fails; getSwVersion does the same.
        return new Double(0d);
    }

    public Double getSwVersion() {
        try {
            return gpsDevice.getSwVersion();
        } catch (IOException e) {
            System.out.println("IOException during software version");
        }
        return new Double(0d);
    }

    public int getBytesToRead() {
        try {
            return gpsDevice.bytesToBeRead();
        } catch (IOException e) {
            System.out.println("IOException during bytes to read");
        }
        return 0;
    }

    public String getSerialNumber() {
        try {
            return gpsDevice.getSerialNumber();
        } catch (IOException e) {
            System.out.println("IOException during getSerialNumber");
        }
        return "";
    }

    public int getTrackCount() {
        // Called without a try block, so the device must already exist from initialize.
        return gpsDevice.getTrackCount();
    }
    /**
     * Return the tracks vector, containing all the
     * in-memory tracks from the device.
     */
    public Vector tracks() {
        // Before initialize connects, an empty Vector is returned instead of null, so callers can
        // iterate over it right away.
        return gpsDevice == null ? new Vector() : gpsDevice.getTracks();
    }

    public int getPointCount() {
        try {
            return gpsDevice.getPointCount();
        } catch (IOException e) {
            System.out.println("IOException during getSerialNumber");
        }
        // 0 when the point count cannot be read.
        return 0;
    }
}
