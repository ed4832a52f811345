/*
 * Stand-in for the Wintec WBT-201 GPS logger, a device that is not rebuilt here; a program of its
 * own. It loads a points file into its log memory as 16-byte records, becomes a discoverable
 * emulated Bluetooth device with an SPP service on channel 1, and answers the logger's commands
 * from that memory, one connection after another.
 */
package standin;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.LocalDevice;
import javax.bluetooth.UUID;
import javax.microedition.io.StreamConnection;
import javax.microedition.io.StreamConnectionNotifier;

import com.intel.bluetooth.MicroeditionConnector;

public class WBT201StandIn {
    public static final int AREA_START = 0x1000;
    public static final int AREA_END = 0x11000;

    private final byte[] memory = new byte[AREA_END];
    public int logStart;
    public int logEnd;
    public volatile boolean loggedOut;
    /** The device's Bluetooth address, set once it takes connections. */
    public volatile String address;

    public static void main(String[] args) throws IOException {
        Reader points = args.length > 0 ? new FileReader(args[0])
                : new InputStreamReader(WBT201StandIn.class.getResourceAsStream("sample-points.txt"), "ISO-8859-1");
        new WBT201StandIn(points, AREA_START).listen();
    }

    /**
     * Loads the points into the log from address start on, wrapping at the area's end. Each line
     * holds a UTC time (yyyy-MM-dd HH:mm:ss), latitude, longitude and altitude in metres; an empty
     * line starts a new track.
     */
    public WBT201StandIn(Reader points, int start) throws IOException {
        logStart = logEnd = start;
        BufferedReader lines = new BufferedReader(points);
        boolean trackStart = true;
        for (String line; (line = lines.readLine()) != null; ) {
            if (line.trim().length() == 0) {
                trackStart = true;
                continue;
            }
            String[] fields = line.split(",");
            String[] t = fields[0].trim().split("[^0-9]+");
            ByteBuffer record = ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN);
            record.putShort((short) (trackStart ? 1 : 0));
            record.putInt((Integer.parseInt(t[0]) - 2000) << 26 | Integer.parseInt(t[1]) << 22
                    | Integer.parseInt(t[2]) << 17 | Integer.parseInt(t[3]) << 12
                    | Integer.parseInt(t[4]) << 6 | Integer.parseInt(t[5]));
            record.putInt((int) Math.round(Double.parseDouble(fields[1]) * 1e7));
            record.putInt((int) Math.round(Double.parseDouble(fields[2]) * 1e7));
            record.putShort((short) Math.round(Double.parseDouble(fields[3])));
            for (byte b : record.array()) {
                memory[logEnd++] = b;
                if (logEnd == AREA_END) {
                    logEnd = AREA_START;
                }
            }
            trackStart = false;
        }
    }

    public void listen() throws IOException {
        LocalDevice device = LocalDevice.getLocalDevice();
        device.setDiscoverable(DiscoveryAgent.GIAC);
        StreamConnectionNotifier notifier = (StreamConnectionNotifier) MicroeditionConnector.open(
                "btspp://localhost:" + new UUID(0x1101) + ";name=WBT201");
        address = device.getBluetoothAddress();
        System.out.println("WBT-201 stand-in at " + address + ", " + (logEnd - logStart) + " bytes logged");
        while (true) {
            StreamConnection connection = notifier.acceptAndOpen();
            try {
                serve(connection.openInputStream(), connection.openOutputStream());
            } catch (IOException e) {
                System.out.println("WBT-201 stand-in: " + e);
            } finally {
                connection.close();
            }
        }
    }

    /**
     * Answers the commands on one connection until it closes.
     */
    public void serve(InputStream in, OutputStream out) throws IOException {
        StringBuilder line = new StringBuilder();
        for (int c; (c = in.read()) != -1; ) {
            if (c != '\n') {
                line.append((char) c);
                continue;
            }
            String command = line.toString().trim();
            line.setLength(0);
            System.out.println("WBT-201 stand-in got " + command);
            String answer = answer(command, out);
            if (answer != null) {
                reply(out, answer);
            }
        }
    }

    /**
     * The answer line to a command, or null for one the logger does not know.
     */
    private String answer(String command, OutputStream out) throws IOException {
        switch (command) {
            case "@AL":
                loggedOut = false;
                return "@AL,LoginOK";
            case "@AL,2,1":
                loggedOut = true;
                return command;
            case "@AL,5,6":
                logStart = logEnd = AREA_START;
                return command;
            case "@AL,7,1":
                return command + ",WBT-201";
            case "@AL,7,2":
                return command + ",My logger";
            case "@AL,7,3":
                return command + ",201000042";
            case "@AL,8,1":
                return command + ",2.0";
            case "@AL,8,2":
                return command + ",1.5";
            case "@AL,8,3":
                return command + ",1.0";
            case "@AL,5,1":
                return command + "," + logStart;
            case "@AL,5,2":
                return command + "," + logEnd;
            case "@AL,5,9":
                return command + "," + AREA_START;
            case "@AL,5,10":
                return command + "," + AREA_END;
            default:
                if (command.startsWith("@AL,5,3,")) {
                    sendChunk(Integer.parseInt(command.substring(8)), out);
                    return command;
                }
                return null;
        }
    }

    /**
     * Sends up to 4096 bytes from addr, stopping at the log's end, or at the area's end while the
     * log wraps, then their XOR checksum.
     */
    private void sendChunk(int addr, OutputStream out) throws IOException {
        int limit = (logEnd < logStart && addr >= logStart) ? AREA_END : logEnd;
        int length = Math.max(0, Math.min(4096, limit - addr));
        int sum = 0;
        for (int i = 0; i < length; i++) {
            sum ^= memory[addr + i] & 0xFF;
        }
        out.write(memory, addr, length);
        reply(out, String.format("@AL,CS,%02X,%d", sum, addr));
    }

    private void reply(OutputStream out, String line) throws IOException {
        out.write((line + "\r\n").getBytes("ISO-8859-1"));
        out.flush();
    }
}
