/*
 * Writes a GPS logger's track data to a file on the device's file system: a 1024-byte
 * little-endian header built from the WBTController's versions, name, serial number, point count
 * and the current date and time, then the raw data bytes. openFile sets the shared conn and
 * outputStream fields that writeHeader, fixHeader and closeFile use, so it must run first.
 * writeData runs the whole sequence in one call, while prepareFile hands back the open stream for
 * the caller to fill and finish.
 */
package com.quanedex;

import com.mindprod.ledatastream.LEDataOutputStream;
import com.substanceofcode.tracker.model.Settings;

import java.io.IOException;
import java.util.Calendar;
import java.util.Date;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStoreException;

public class DataWriter {

    /**
     * Null until openFile runs, so fixHeader or closeFile called before that throws
     * NullPointerException.
     */
    FileConnection conn = null;
    LEDataOutputStream outputStream = null;

    MIDlet midlet;

    public DataWriter(MIDlet midlet) {

        this.midlet = midlet;
    }

    private boolean openFile(String filename) throws IOException {
        String fcVersion = System.getProperty("microedition.io.file.FileConnection.version");
        // A missing FileConnection API is only logged; Connector.open below is still attempted.
        if (fcVersion == null) {
            System.out.println("FCOP not available");
        }

        Settings settings = null;
        try {
            settings = Settings.getInstance(midlet);
        } catch (RecordStoreException e) {
            throw new IOException(e.toString());
        }
        String storeFolder = settings.getStringProperty("storeFolder", "e:/");

        String url = "file:///" + storeFolder + filename;

        System.out.println("File path: " + url);
        conn = (FileConnection) Connector.open(url);

        //create the file if not exists, else empty it
        if (!conn.exists()) {
            conn.create();
        } else {
            conn.truncate(0);
        }

        outputStream = new LEDataOutputStream(conn.openOutputStream());

        return true;
    }

    private boolean writeHeader( WBTController GPSDevice ) throws IOException
    {
        char header[] = new char[1024];
        // Zero bytes used as padding, so every pad length below must lie between 0 and 1024.
        byte nulls[] = new byte[1024];

        String DateString = dateToString() + "_" + timeToString();
        String TK1Magic = "WintecLogFormat";
        String GPSName = GPSDevice.GpsInfo();

        float HWVersion = GPSDevice.getHwVersion().floatValue();
        float SWVersion = GPSDevice.getSwVersion().floatValue();
        String serialNumber = GPSDevice.getSerialNumber();


        // For example, 2048 bytes to read gives 3072, and 3088 is written at offset 140.
        int DataEndInt = GPSDevice.getBytesToRead() + 1024;

        System.out.println("Magic added, SWVersion: " + Float.toString(SWVersion) + "DataEndInt : " + DataEndInt );

        // Field offsets: magic and null 0 to 15, the float and int fields 16 to 39, name 40 to 79,
        // serial 80 to 119, date string 120 to 139 with a four-digit year, end value 140 to 143,
        // padding 144 to 1023.
        outputStream.write( TK1Magic.getBytes() );
        outputStream.write( nulls, 0, 1 );
        outputStream.writeFloat(HWVersion);
        outputStream.writeFloat(SWVersion);
        outputStream.writeFloat(1.0f);
        outputStream.writeInt(0x10BF41);
        outputStream.writeInt(GPSDevice.getPointCount() + 1);
        outputStream.writeFloat(0.0f);

        outputStream.write( GPSName.getBytes() );
        // A name longer than 40 characters gives a negative length and this write throws; the
        // serial padding below works the same way.
        outputStream.write( nulls, 0, 40 - GPSName.length() );
        outputStream.write( serialNumber.getBytes() );
        outputStream.write( nulls, 0, 40 - serialNumber.length() );
        outputStream.write( DateString.getBytes() );
        outputStream.write( nulls, 0, 1 );
        outputStream.writeInt(DataEndInt + 16); // dataEndInt
        outputStream.write( nulls, 0, 880 );

        System.out.println("Header written");

        return true;
    }

    public boolean fixHeader(int trackCount) throws IOException {

        // Flushing and closing first ensures all buffered data is written before the byte at
        // offset 144 is rewritten.
        outputStream.flush();
        outputStream.close();

        //reopen the file at header offset 144
        LEDataOutputStream tmpStream = new LEDataOutputStream(conn.openOutputStream(0x90));
        tmpStream.write(trackCount);    //update track count (single byte)

        tmpStream.close();
        return true;
    }

    public boolean closeFile() throws IOException {

        // Only the connection is closed here; the stream must already be closed, as writeData and
        // fixHeader do.
        conn.close();
        return true;
    }

    /**
     * Returns the shared stream positioned just after the 1024-byte header.
     */
    public LEDataOutputStream prepareFile(String filename, WBTController GPSDevice) throws IOException {
        openFile(filename);
        writeHeader(GPSDevice);
        return outputStream;
    }

    public boolean writeData(String filename, WBTController GPSDevice) throws IOException {

        String data = new String(GPSDevice.getData() );
        openFile(filename);
        writeHeader(GPSDevice);
        // the data is binary, one byte a char
        outputStream.write( data.getBytes("ISO-8859-1") );
        // Repeats the last 15 bytes of the data after it; data shorter than 15 characters makes
        // substring throw.
        outputStream.write( data.substring( data.length() - 15 ).getBytes("ISO-8859-1") );
        outputStream.writeInt(0x04000000);
        outputStream.flush();
        outputStream.close();
        closeFile();

        return true;
    }

    /**
     * Each field is zero-padded, for example hour 9, minute 5, second 3 gives 09:05:03.
     */
    public static String timeToString() {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(new Date());

        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        int minute = calendar.get(Calendar.MINUTE);
        int second = calendar.get(Calendar.SECOND);

        String time =
                (hour < 10 ? "0" : "") + hour + ":"
                        + (minute < 10 ? "0" : "") + minute + ":"
                        + (second < 10 ? "0" : "") + second;

        return time;
    }

    public static String dateToString() {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(new Date());

        int year = calendar.get(Calendar.YEAR);
        // Calendar months start at 0, hence the +1; month index 2 with day 5 ends in _03_05.
        int month = calendar.get(Calendar.MONTH) + 1;
        int day = calendar.get(Calendar.DAY_OF_MONTH);

        String date =
                (year < 10 ? "0" : "") + year + "_"
                        + (month < 10 ? "0" : "") + month + "_"
                        + (day < 10 ? "0" : "") + day;

        return date;
    }
}
