/*
 * Checks WBT201 against a WBT201StandIn over in-memory pipes, with no Bluetooth or screens between
 * them. It covers a log that wraps round the area's end, chunks whose checksum fails, the tracks
 * and distances built from the records, and the decoding of record times.
 */
package com.quanedex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import com.mindprod.ledatastream.LEDataOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.Date;
import java.util.function.UnaryOperator;
import org.junit.Test;
import org.netbeans.microedition.lcdui.WaitScreen;
import standin.WBT201StandIn;

/**
 * The rules that reading and listing the log rest on: wrapped logs, chunk checksums, tracks and
 * record times.
 */
public class WBT201Test {
    /**
     * Five points make an 80-byte log of 16-byte records; the empty line splits them into a
     * northward track of three and an eastward track of two at 60N.
     */
    private static final String POINTS = "2026-11-28 09:15:00,52,5,10\n2026-11-28 09:15:10,52.001,5,10\n"
            + "2026-11-28 09:15:20,52.002,5,10\n\n2026-11-29 14:00:00,60,10,20\n2026-11-29 14:00:10,60,10.01,20\n";

    /**
     * A WBT201 piped to the stand-in's answers, which go through peer on their way.
     */
    private static WBT201 link(int logStart, UnaryOperator<OutputStream> peer) throws IOException {
        // logStart sets where in the WBT201StandIn's area the log begins, so a value near AREA_END
        // makes the log wrap.
        WBT201StandIn logger = new WBT201StandIn(new StringReader(POINTS), logStart);
        PipedInputStream toLogger = new PipedInputStream();
        PipedInputStream toPhone = new PipedInputStream(8192);
        OutputStream phone = new PipedOutputStream(toLogger);
        // peer wraps only the answer direction, so a filter changes what the WBT201StandIn sends
        // before WBT201 reads it.
        OutputStream answers = peer.apply(new PipedOutputStream(toPhone));
        Thread device = new Thread(() -> {
            try {
                logger.serve(toLogger, answers);
            } catch (IOException e) {
                e.printStackTrace();
            }
        });
        // As a daemon, a WBT201StandIn still blocked on its pipe does not keep the JVM alive.
        device.setDaemon(true);
        device.start();
        // ISO-8859-1 on both sides keeps one char per byte, so every log byte reaches WBT201
        // unchanged.
        return new WBT201(new InputStreamReader(toPhone, StandardCharsets.ISO_8859_1),
                new OutputStreamWriter(phone, StandardCharsets.ISO_8859_1));
    }

    private static byte[] read(WBT201 wbt) throws Exception {
        // MicroEmulator is started, once per JVM, before the WaitScreen is built.
        Emulator.start();
        ByteArrayOutputStream file = new ByteArrayOutputStream();
        wbt.readAndWrite(new LEDataOutputStream(file), new WaitScreen(null));
        return file.toByteArray();
    }

    /**
     * Replaces the checksum in the first bad answers with 100, which no XOR of bytes gives.
     */
    private static UnaryOperator<OutputStream> badChecksums(int bad) {
        // FilterOutputStream's write(byte[]) goes through this override, and the filter relies on
        // each call holding a whole answer line.
        return out -> new FilterOutputStream(out) {
            private int left = bad;

            public void write(byte[] b, int offset, int length) throws IOException {
                String text = new String(b, offset, length, StandardCharsets.ISO_8859_1);
                if (text.startsWith("@AL,CS,") && left-- > 0) {
                    // The regex replaces the two hex digits after CS, with 100, which parses as
                    // 256, above 255, the most any XOR of bytes can give.
                    text = text.replaceFirst("CS,..", "CS,100");
                }
                out.write(text.getBytes(StandardCharsets.ISO_8859_1));
            }
        };
    }

    @Test
    public void wrappedLogReadsInOrderAndSplitsTracks() throws Exception {
        byte[] plain = read(link(WBT201StandIn.AREA_START, out -> out));
        // three records before the area's end, two after its start
        WBT201 wrapped = link(WBT201StandIn.AREA_END - 48, out -> out);
        // (AREA_END - logStart) + (logEnd - AREA_START) = 48 + 32 = 80 bytes.
        assertEquals(80, wrapped.bytesToBeRead());
        // Read across the wrap, the bytes must match the plain read, end record included.
        assertArrayEquals(plain, read(wrapped));
        assertEquals(96, plain.length);
        assertEquals(2, wrapped.getTrackCount());
        track first = (track) wrapped.getTracks().elementAt(0);
        track second = (track) wrapped.getTracks().elementAt(1);
        assertEquals(Date.from(Instant.parse("2026-11-28T09:15:00Z")), first.getStartDate());
        // Two steps of 0.001 degrees at about 111.195 km per degree give 0.2224 km.
        assertEquals(0.2224, first.getDistance(), 0.0001);
        assertEquals(Date.from(Instant.parse("2026-11-29T14:00:00Z")), second.getStartDate());
        // 0.01 degrees of longitude at 60N
        assertEquals(0.5560, second.getDistance(), 0.0001);
    }

    @Test
    public void badChecksumIsAskedAgainThenFailsTheRead() throws Exception {
        byte[] plain = read(link(WBT201StandIn.AREA_START, out -> out));
        // The 80-byte log needs one chunk, and two bad answers still fit within READ_TRIES = 3.
        assertArrayEquals(plain, read(link(WBT201StandIn.AREA_START, badChecksums(2))));
        // A third bad answer uses up every try, so the read throws.
        assertThrows(IOException.class, () -> read(link(WBT201StandIn.AREA_START, badChecksums(3))));
    }

    @Test
    public void recordTimeDecodesAsUtc() {
        // Each field sits at the shift toDate reads it from; the second case's 45 << 26 is a
        // negative int, yet toDate's unsigned >>> still yields 45.
        assertEquals(Date.from(Instant.parse("2026-11-28T09:15:07Z")),
                WBT201.toDate(26 << 26 | 11 << 22 | 28 << 17 | 9 << 12 | 15 << 6 | 7));
        // from 2032 on the year fills the sign bit
        assertEquals(Date.from(Instant.parse("2045-12-31T23:59:58Z")),
                WBT201.toDate(45 << 26 | 12 << 22 | 31 << 17 | 23 << 12 | 59 << 6 | 58));
    }
}
