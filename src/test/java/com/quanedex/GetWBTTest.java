/*
 * Drives the GetWBT MIDlet that Emulator starts through the commands a user gives, screen by
 * screen, and checks each screen, the settings record store and the file a read writes. Every test
 * shares one MIDlet, its record store, the file root and the WBT201StandIn, so each test builds on
 * what earlier ones left: the save path from test04, the device chosen in test06 and the tracks
 * read in test08. Name order fixes the run order, which is why the names carry two-digit numbers
 * and why exit comes last.
 */
package com.quanedex;

import static com.quanedex.Emulator.act;
import static com.quanedex.Emulator.await;
import static com.quanedex.Emulator.current;
import static com.quanedex.Emulator.awaitShown;
import static com.quanedex.Emulator.logger;
import static com.quanedex.Emulator.midlet;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.rms.RecordStore;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * One test for each thing a user does, in the order a user does them, on the GetWBT that
 * MicroEmulator started.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GetWBTTest {

    /**
     * start returns the MIDlet already running if there is one, so every test class in the JVM
     * shares the same MIDlet and its state.
     */
    @BeforeClass
    public static void startEmulator() throws Exception {
        Emulator.start();
    }

    /**
     * Each item must be a StringItem, or the cast throws ClassCastException; entry i is item i, so
     * get(1) and get(3) below pick the welcome screen's second and fourth lines.
     */
    private static List<String> lines(Form form) {
        List<String> lines = new ArrayList<>();
        for (int i = 0; i < form.size(); i++) {
            lines.add(((StringItem) form.get(i)).getText());
        }
        return lines;
    }

    /**
     * Rows come back in display order, which the tests compare with List.of or search with
     * indexOf.
     */
    private static List<String> rows(javax.microedition.lcdui.List list) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.size(); i++) {
            rows.add(list.getString(i));
        }
        return rows;
    }

    /**
     * Decodes record 1 as an int count followed by that many key and value pairs in modified
     * UTF-8; passing false makes a missing store throw rather than create an empty one.
     */
    private static Map<String, String> storedSettings() throws Exception {
        RecordStore store = RecordStore.openRecordStore("settings", false);
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
        // Closing before decoding is fine, as the record's bytes already sit in the array
        // getRecord returned.
        store.closeRecordStore();
        Map<String, String> settings = new HashMap<>();
        for (int count = in.readInt(); count > 0; count--) {
            settings.put(in.readUTF(), in.readUTF());
        }
        return settings;
    }

    /**
     * Selecting with true and then firing SELECT_COMMAND is what a user's pick on the list amounts
     * to; the result is the screen shown afterwards.
     */
    private static Displayable select(javax.microedition.lcdui.List list, int index) throws Exception {
        list.setSelectedIndex(index, true);
        return act(javax.microedition.lcdui.List.SELECT_COMMAND, list);
    }

    /**
     * Displayable.getCommandListener is not public, so reflection reaches the Alert's listener,
     * and DISMISS_COMMAND on it acts as the user closing the alert.
     */
    private static Displayable dismiss(Alert alert) throws Exception {
        Method getCommandListener = Displayable.class.getDeclaredMethod("getCommandListener");
        getCommandListener.setAccessible(true);
        ((CommandListener) getCommandListener.invoke(alert)).commandAction(Alert.DISMISS_COMMAND, alert);
        return current();
    }

    @Test
    public void test01StartShowsSplashThenWelcome() throws Exception {
        // The splash screen must still be current on the first check, before the welcome screen
        // replaces it, which awaitShown then waits for.
        assertSame(midlet.getSplashScreen(), current());
        assertEquals("GetWBT 0.99", midlet.getSplashScreen().getTitle());
        assertEquals("Starting up...", midlet.getSplashScreen().getTicker().getString());
        awaitShown(midlet.getWelcomeScreen());
        assertEquals(List.of("Support for WBT201"), lines(midlet.getWelcomeScreen()));
        // Displayable.getCommands is reached by reflection; sorting the labels keeps the check
        // independent of the order the commands were added.
        Method getCommands = Displayable.class.getDeclaredMethod("getCommands");
        getCommands.setAccessible(true);
        List<String> labels = new ArrayList<>();
        for (Object command : (Vector<?>) getCommands.invoke(midlet.getWelcomeScreen())) {
            labels.add(((Command) command).getLabel());
        }
        labels.sort(null);
        assertEquals(List.of("About", "Config WBT201", "Connect", "Erase data", "Exit",
                "Read tracks", "Track List"), labels);
    }

    @Test
    public void test02AboutShowsTextAndOkReturns() throws Exception {
        assertSame(midlet.getAboutForm(), act(midlet.getAboutCommand(), midlet.getWelcomeScreen()));
        assertTrue(lines(midlet.getAboutForm()).get(0).startsWith("GetWBT is copyright 2007, 2008"));
        assertSame(midlet.getWelcomeScreen(), act(midlet.getAboutOkCommand(), midlet.getAboutForm()));
    }

    @Test
    public void test03DynamicPlatformPreselectsPedestrian() throws Exception {
        assertSame(midlet.getConfigwbt(), act(midlet.getConfigCommand(), midlet.getWelcomeScreen()));
        // Row 1 of the config list opens the dynamic platform form, whose choice group has three
        // entries with Pedestrian selected.
        assertSame(midlet.getDynamicPlatform(), select(midlet.getConfigwbt(), 1));
        assertEquals("Pedestrian", midlet.getChoiceGroup1().getString(midlet.getChoiceGroup1().getSelectedIndex()));
        assertEquals(3, midlet.getChoiceGroup1().size());
        assertSame(midlet.getConfigwbt(), act(midlet.getOkCommand6(), midlet.getDynamicPlatform()));
    }

    @Test
    public void test04GetWBTConfigStoresSavePath() throws Exception {
        assertSame(midlet.getConfigGetWBT(), select(midlet.getConfigwbt(), 2));
        // card/ resolves under the emulator's file root, so test08 must create Emulator.FILES/card
        // before a read can succeed.
        midlet.getSavePathTextfield().setString("card/");
        assertSame(midlet.getConfigwbt(), act(midlet.getGetWBTConfigOkCommand(), midlet.getConfigGetWBT()));
        // OK must write the path into the settings store under storeFolder.
        assertEquals("card/", storedSettings().get("storeFolder"));
        assertSame(midlet.getWelcomeScreen(), act(midlet.getBackCommand1(), midlet.getConfigwbt()));
    }

    @Test
    public void test05BeforeDiscoveryTrackListIsEmptyAndConnectFails() throws Exception {
        // No device is chosen yet, so no read has run and the track list has no rows.
        assertSame(midlet.getTrackList(), act(midlet.getTrackListCommand(), midlet.getWelcomeScreen()));
        assertEquals(List.of(), rows(midlet.getTrackList()));
        assertSame(midlet.getWelcomeScreen(), act(midlet.getOkCommandTrackList(), midlet.getTrackList()));
        // With no device chosen, Connect falls back to the welcome screen, which still holds only
        // its first line.
        assertSame(midlet.getConnectScreen(), act(midlet.getConnectCommand(), midlet.getWelcomeScreen()));
        awaitShown(midlet.getWelcomeScreen());
        assertEquals(List.of("Support for WBT201"), lines(midlet.getWelcomeScreen()));
    }

    @Test
    public void test06BluetoothDiscoverStoresChosenDevice() throws Exception {
        assertSame(midlet.getConfigwbt(), act(midlet.getConfigCommand(), midlet.getWelcomeScreen()));
        assertSame(midlet.getDiscovery(), select(midlet.getConfigwbt(), 0));
        awaitShown("Select Device");
        // The first row is a heading; the one device row is EmuDevice followed by the
        // WBT201StandIn's address.
        assertEquals(List.of("Found:", "EmuDevice" + logger.address), rows(midlet.getDeviceSelection()));
        midlet.getDeviceSelection().setSelectedIndex(0, true);
        // Picking the heading row leaves the selection screen shown.
        assertSame(midlet.getDeviceSelection(), act(midlet.getOkCommand4(), midlet.getDeviceSelection()));
        midlet.getDeviceSelection().setSelectedIndex(1, true);
        assertSame(midlet.getWelcomeScreen(), act(midlet.getOkCommand4(), midlet.getDeviceSelection()));
        assertEquals("Using:  " + logger.address, lines(midlet.getWelcomeScreen()).get(1));
        assertEquals(logger.address, storedSettings().get("btaddr"));
        // a second discovery lists the devices that it found
        String other = "EmuDevice" + Emulator.device("").address;
        assertSame(midlet.getConfigwbt(), act(midlet.getConfigCommand(), midlet.getWelcomeScreen()));
        assertSame(midlet.getDiscovery(), select(midlet.getConfigwbt(), 0));
        awaitShown("Select Device");
        List<String> found = rows(midlet.getDeviceSelection());
        assertEquals(3, found.size());
        assertTrue(found.contains(other));
        // The order of found devices is not fixed, so the logger's row is looked up by name rather
        // than by index.
        midlet.getDeviceSelection().setSelectedIndex(found.indexOf("EmuDevice" + logger.address), true);
        assertSame(midlet.getWelcomeScreen(), act(midlet.getOkCommand4(), midlet.getDeviceSelection()));
        // btaddr still holds the first WBT201StandIn, which test07 and the later tests connect to.
        assertEquals(logger.address, storedSettings().get("btaddr"));
    }

    @Test
    public void test07ConnectShowsPercentageFull() throws Exception {
        assertSame(midlet.getConnectScreen(), act(midlet.getConnectCommand(), midlet.getWelcomeScreen()));
        awaitShown(midlet.getWelcomeScreen());
        // 305 records of 16 bytes in 65536
        assertEquals("Percentage full: 7.4%", lines(midlet.getWelcomeScreen()).get(3));
    }

    @Test
    public void test08ReadTracksWritesTk1File() throws Exception {
        // the save path's folder is missing: the read fails, and a later one still runs
        assertSame(midlet.getNewReadScreen(), act(midlet.getReadAndWriteCommand(), midlet.getWelcomeScreen()));
        // The failed read ends in an alert; dismissing it must lead back to the welcome screen so
        // the second read starts from there.
        awaitShown(midlet.getAlert());
        assertSame(midlet.getWelcomeScreen(), dismiss(midlet.getAlert()));
        // mkdir suffices because Emulator.start already created the file root with mkdirs.
        assertTrue(new File(Emulator.FILES, "card").mkdir());
        assertSame(midlet.getNewReadScreen(), act(midlet.getReadAndWriteCommand(), midlet.getWelcomeScreen()));
        awaitShown("Tracks");
        // Only the second read can have written a file, so the folder holds exactly one.
        File[] written = new File(Emulator.FILES, "card").listFiles();
        assertEquals(1, written.length);
        assertTrue(written[0].getName().matches("track\\d+\\.tk1"));
        ByteBuffer file = ByteBuffer.wrap(Files.readAllBytes(written[0].toPath())).order(ByteOrder.LITTLE_ENDIAN);
        int logLength = 305 * 16;
        // 1024 header bytes, 305 records of 16 bytes and the 16-byte end record: 1024 + 4880 + 16
        // = 5920.
        assertEquals(1024 + logLength + 16, file.limit());
        assertEquals("WintecLogFormat\0", new String(file.array(), 0, 16, StandardCharsets.ISO_8859_1));
        assertEquals(2.0f, file.getFloat(0x10), 0);
        assertEquals(1.5f, file.getFloat(0x14), 0);
        // 306 is the 305 log records plus the end record.
        assertEquals(306, file.getInt(0x20));
        assertEquals("WBT-201\0", new String(file.array(), 0x28, 8, StandardCharsets.ISO_8859_1));
        assertEquals("201000042\0", new String(file.array(), 0x50, 10, StandardCharsets.ISO_8859_1));
        // Twenty bytes in the shape yyyy_MM_dd_HH:mm:ss plus NUL; only the shape is checked, not
        // the value.
        assertTrue(new String(file.array(), 0x78, 20, StandardCharsets.ISO_8859_1)
                .matches("\\d{4}_\\d\\d_\\d\\d_\\d\\d:\\d\\d:\\d\\d\0"));
        // The int at 0x8C must equal the file's own length, 5920.
        assertEquals(file.limit(), file.getInt(0x8C));
        assertEquals(2, file.get(0x90));
        byte[] log = new byte[logLength];
        file.position(1024);
        file.get(log);
        // Flag bit 0 in byte 0 marks a track's start for WBT201.buildTracks; bytes 6 to 9 hold
        // latitude in units of 1e-7 degrees, so 52N reads as 520000000.
        assertEquals(1, log[0]);
        assertEquals(52_000_0000, ByteBuffer.wrap(log).order(ByteOrder.LITTLE_ENDIAN).getInt(6));
        assertEquals(0x04000000, file.getInt(1024 + logLength + 2));
    }

    @Test
    public void test09TrackListShowsEachTrack() throws Exception {
        // Each row is the start date as Date.toString gives it in the default time zone, then the
        // distance to one decimal: 299 steps of 0.001 degrees north at about 111.195 km per degree
        // give 33.25 km, and 4 steps of 0.01 degrees east at 60N, halved by cos 60, give 2.22 km.
        assertEquals(List.of(
                Date.from(Instant.parse("2026-11-28T09:15:00Z")) + ": 33.2km",
                Date.from(Instant.parse("2026-11-29T14:00:00Z")) + ": 2.2km"),
                rows(midlet.getTrackList()));
        assertSame(midlet.getWelcomeScreen(), act(midlet.getOkCommandTrackList(), midlet.getTrackList()));
    }

    @Test
    public void test10EraseDataEmptiesTheLog() throws Exception {
        assertSame(midlet.getEraseScreen(), act(midlet.getEraseCommand(), midlet.getWelcomeScreen()));
        awaitShown(midlet.getWelcomeScreen());
        // Once erased, the WBT201StandIn's log start and end meet, so nothing is left to read.
        assertEquals(logger.logStart, logger.logEnd);
    }

    @Test
    public void test11ExitLogsOutAndEndsTheMIDlet() throws Exception {
        // The logout must be sent before commandAction returns, since loggedOut is checked right
        // after without waiting.
        assertFalse(logger.loggedOut);
        midlet.commandAction(midlet.getExitCommand(), midlet.getWelcomeScreen());
        assertTrue(logger.loggedOut);
        // Ending the MIDlet changes the bridge's current MIDlet; no test can run after this one.
        await(() -> org.microemu.MIDletBridge.getCurrentMIDlet() != midlet);
    }
}
