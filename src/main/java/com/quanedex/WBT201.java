package com.quanedex;

import com.mindprod.ledatastream.LEDataOutputStream;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;
import java.util.Vector;

import org.netbeans.microedition.lcdui.WaitScreen;

/**
 * The WBT-201 logger's protocol over a serial link, one char per byte. Commands are lines ending
 * CR LF; each is answered by a line that starts with the command, and lines in between that don't,
 * such as NMEA sentences, are skipped. Addresses are decimal.
 */
public class WBT201 {
    private static final int CHUNK_SIZE = 4096;
    private static final int RECORD_SIZE = 16;
    private static final int READ_TRIES = 3;

    InputStreamReader in;
    OutputStreamWriter out;
    private Vector tracks = new Vector();
    private int logStart;
    private int logEnd;
    private int areaStart;
    private int areaEnd;

    public WBT201(InputStreamReader isr, OutputStreamWriter osw) {
        in = isr;
        out = osw;
    }

    private void send(String command) throws IOException {
        out.write(command + "\r\n");
        out.flush();
    }

    /**
     * Reads lines until the answer to command and returns what follows the command and its comma.
     */
    private String answer(String command) throws IOException {
        while (true) {
            StringBuffer line = new StringBuffer();
            int c;
            // Reads one line up to its LF; the CR before it is dropped below, so lines ending LF
            // alone also match.
            while ((c = in.read()) != '\n') {
                if (c == -1) {
                    throw new IOException("Link closed while waiting for " + command);
                }
                if (c != '\r') {
                    line.append((char) c);
                }
            }
            String text = line.toString();
            // A bare echo of the command, with no comma, answers with the empty string.
            if (text.equals(command)) {
                return "";
            }
            // Any other line, such as an NMEA sentence or an answer to another command, is
            // skipped.
            if (text.startsWith(command + ",")) {
                return text.substring(command.length() + 1);
            }
        }
    }

    private String ask(String command) throws IOException {
        send(command);
        return answer(command);
    }

    private int askInt(String command) throws IOException {
        return Integer.parseInt(ask(command));
    }

    public void login() throws IOException {
        String answer = ask("@AL");
        if (!"LoginOK".equals(answer)) {
            throw new IOException("Login refused: " + answer);
        }
    }

    public void logout() throws IOException {
        ask("@AL,2,1");
    }

    public String getName() throws IOException {
        return ask("@AL,7,1");
    }

    public String getSerialNumber() throws IOException {
        return ask("@AL,7,3");
    }

    public Double getHwVersion() throws IOException {
        return new Double(Double.parseDouble(ask("@AL,8,1")));
    }

    public Double getSwVersion() throws IOException {
        return new Double(Double.parseDouble(ask("@AL,8,2")));
    }

    private void readAddresses() throws IOException {
        logStart = askInt("@AL,5,1");
        logEnd = askInt("@AL,5,2");
        areaStart = askInt("@AL,5,9");
        areaEnd = askInt("@AL,5,10");
    }

    /**
     * A log whose end lies before its start has wrapped around the end of the log area.
     */
    public int bytesToBeRead() throws IOException {
        readAddresses();
        if (logEnd >= logStart) {
            return logEnd - logStart;
        }
        // Example: area 0..65536, log from 65488 to 32 gives 48 bytes before the area's end plus
        // 32 after its start, 80 in all.
        return (areaEnd - logStart) + (logEnd - areaStart);
    }

    public int getCapacity() throws IOException {
        readAddresses();
        return areaEnd - areaStart;
    }

    public int getPointCount() throws IOException {
        // Integer division: a trailing partial record is not counted.
        return bytesToBeRead() / RECORD_SIZE;
    }

    public void erase() throws IOException {
        ask("@AL,5,6");
    }

    /**
     * Reads the whole log in chunks, writes it and the end record to fos, and builds the tracks.
     */
    public void readAndWrite(LEDataOutputStream fos, WaitScreen screen) throws IOException {
        byte[] log = new byte[bytesToBeRead()];
        int addr = logStart;
        for (int done = 0; done < log.length; ) {
            // Reading continues from the area's start once a wrapped log reaches the area's end.
            if (addr == areaEnd) {
                addr = areaStart;
            }
            // a chunk stops at the log's end, or at the area's end while the log wraps
            int limit = (logEnd < logStart && addr >= logStart) ? areaEnd : logEnd;
            // Example: an unwrapped log of 10000 bytes from 0 is read as 4096, 4096 and 1808
            // bytes.
            int length = Math.min(CHUNK_SIZE, limit - addr);
            readChunk(addr, log, done, length);
            addr += length;
            done += length;
            screen.setText("Read " + done + " of " + log.length + " bytes");
        }
        fos.write(log);
        // the end record: its time field is 0x04000000, little-endian at offset 2
        byte[] endRecord = new byte[RECORD_SIZE];
        endRecord[5] = 0x04;
        fos.write(endRecord);
        buildTracks(log);
    }

    /**
     * Asks for length bytes from addr until their XOR matches the checksum the logger sends.
     */
    private void readChunk(int addr, byte[] log, int offset, int length) throws IOException {
        String command = "@AL,5,3," + addr;
        for (int tries = 0; tries < READ_TRIES; tries++) {
            send(command);
            int sum = 0;
            for (int i = 0; i < length; i++) {
                int c = in.read();
                if (c == -1) {
                    throw new IOException("Link closed while reading " + addr);
                }
                log[offset + i] = (byte) c;
                // The checksum is the XOR of every byte of the chunk, so it always lies within
                // 0..255.
                sum ^= c;
            }
            // The checksum line comes after the data. The command's own echo is consumed next, so
            // a retry starts from clean input.
            String checksum = answer("@AL,CS");
            answer(command);
            // Only the hex field before the first comma of the checksum answer is compared.
            if (Integer.parseInt(checksum.substring(0, checksum.indexOf(',')), 16) == sum) {
                return;
            }
        }
        throw new IOException("Checksum failed " + READ_TRIES + " times at " + addr);
    }

    private static int readInt(byte[] log, int offset) {
        // Little-endian. The top byte is not masked, so its sign carries into the result, and
        // negative coordinates come out negative.
        return (log[offset] & 0xFF) | (log[offset + 1] & 0xFF) << 8
                | (log[offset + 2] & 0xFF) << 16 | log[offset + 3] << 24;
    }

    /**
     * A record with flag bit 0 starts a new track.
     */
    private void buildTracks(byte[] log) {
        // A new Vector each time, so a list from an earlier getTracks call keeps the old tracks.
        tracks = new Vector();
        track current = null;
        // A trailing partial record is ignored.
        for (int i = 0; i + RECORD_SIZE <= log.length; i += RECORD_SIZE) {
            // Coordinates are stored as degrees times 10^7: 520000000 is 52.0.
            double latitude = readInt(log, i + 6) / 1e7;
            double longitude = readInt(log, i + 10) / 1e7;
            // The first record always starts a track, even with its flag bit clear.
            if (current == null || (log[i] & 1) != 0) {
                current = new track(toDate(readInt(log, i + 2)), latitude, longitude);
                tracks.addElement(current);
            } else {
                current.addPoint(latitude, longitude);
            }
        }
    }

    /**
     * Decodes a record's UTC time: bits 0-5 second, 6-11 minute, 12-16 hour, 17-21 day,
     * 22-25 month, 26-31 year - 2000.
     */
    static Date toDate(int time) {
        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
        // Unsigned shift: from 2032 on the year fills the sign bit, and >> would make it negative.
        calendar.set(Calendar.YEAR, 2000 + (time >>> 26));
        // The record's month is 1-12, while Calendar months count from 0.
        calendar.set(Calendar.MONTH, Calendar.JANUARY + ((time >> 22) & 0xF) - 1);
        calendar.set(Calendar.DAY_OF_MONTH, (time >> 17) & 0x1F);
        calendar.set(Calendar.HOUR_OF_DAY, (time >> 12) & 0x1F);
        calendar.set(Calendar.MINUTE, (time >> 6) & 0x3F);
        calendar.set(Calendar.SECOND, time & 0x3F);
        // Without this, the milliseconds of the current time, which getInstance starts from, would
        // stay in the date.
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTime();
    }

    public int getTrackCount() {
        return tracks.size();
    }

    /**
     * The live Vector, which the next readAndWrite replaces.
     */
    public Vector getTracks() {
        return tracks;
    }

    /**
     * No known command queries the dynamic platform.
     */
    public int getConfigDynamicPlatform() throws IOException {
        throw new IOException("No command queries the dynamic platform");
    }
}
