package com.quanedex;

import static org.junit.Assert.assertTrue;

import com.intel.bluetooth.BlueCoveImpl;
import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Comparator;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import standin.WBT201StandIn;

/**
 * Starts, once per test JVM, the WBT-201 stand-in on a Bluetooth stack of its own and
 * MicroEmulator headless with GetWBT, on a fresh file root and record store.
 */
class Emulator {
    static final File HOME = new File(System.getProperty("user.home"));
    static final File FILES = new File(HOME, ".microemulator/filesystem");
    static GetWBT midlet;
    static WBT201StandIn logger;

    /**
     * Two tracks: 300 points due north from 52N 5E, 0.001 degrees apart, a second a step; then
     * 5 points due east along 60N, 0.01 degrees apart, from 2026-11-29 14:00:00.
     */
    static String points() {
        DateTimeFormatter utc = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
        StringBuilder points = new StringBuilder();
        LocalDateTime time = LocalDateTime.parse("2026-11-28T09:15:00");
        for (int i = 0; i < 300; i++) {
            // Latitude rises 0.001 degrees a point: 299 steps of about 0.1112 km give the 33.2 km
            // the track list shows.
            points.append(utc.format(time.plusSeconds(i))).append(',').append(52 + i / 1000.0).append(",5,10\n");
        }
        // The blank line ends the first track.
        points.append('\n');
        time = LocalDateTime.parse("2026-11-29T14:00:00");
        for (int i = 0; i < 5; i++) {
            // Four steps of about 0.556 km give 2.2 km.
            points.append(utc.format(time.plusSeconds(10 * i))).append(",60,").append(10 + i / 100.0).append(",20\n");
        }
        return points.toString();
    }

    static synchronized GetWBT start() throws Exception {
        if (midlet == null) {
            if (HOME.exists()) {
                try (Stream<java.nio.file.Path> files = Files.walk(HOME.toPath())) {
                    // Reverse order deletes files before their folders, since File.delete fails on
                    // a folder that is not empty.
                    files.sorted(Comparator.reverseOrder()).map(java.nio.file.Path::toFile).forEach(File::delete);
                }
            }
            // Fails when the folder already exists, which is why HOME is emptied first.
            assertTrue(new File(FILES, "e:").mkdirs());
            // the phone's stack serves every thread that has none of its own, the MIDlet's
            BlueCoveImpl.setDefaultThreadBluetoothStackID(BlueCoveImpl.getThreadBluetoothStackID());
            // Started before the MIDlet, so that discovery can find it.
            logger = device(points());
            Headless.main(new String[] {"--usesystemclassloader",
                "--impl", "org.microemu.cldc.file.OverwritingFileSystem", "com.quanedex.GetWBT"});
            midlet = (GetWBT) MIDletBridge.getCurrentMIDlet();
        }
        return midlet;
    }

    /**
     * Starts a stand-in with these points as a device in reach, on a Bluetooth stack of its own.
     */
    static WBT201StandIn device(String points) throws Exception {
        WBT201StandIn device = new WBT201StandIn(new StringReader(points), WBT201StandIn.AREA_START);
        Thread thread = new Thread(() -> {
            BlueCoveImpl.useThreadLocalBluetoothStack();
            try {
                device.listen();
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        });
        // Daemon, so the listening thread does not keep the JVM alive after the tests.
        thread.setDaemon(true);
        thread.start();
        await(() -> device.address != null);
        return device;
    }

    /**
     * Runs a command as the user does, and returns the screen it shows.
     */
    static Displayable act(Command command, Displayable screen) throws InterruptedException {
        midlet.commandAction(command, screen);
        return current();
    }

    /**
     * The screen shown once the display changes queued so far have run.
     */
    static Displayable current() throws InterruptedException {
        CountDownLatch shown = new CountDownLatch(1);
        Displayable[] current = new Displayable[1];
        // callSerially runs after the display changes queued before it, so the screen read here is
        // the one they leave.
        midlet.getDisplay().callSerially(() -> {
            current[0] = midlet.getDisplay().getCurrent();
            shown.countDown();
        });
        assertTrue(shown.await(30, TimeUnit.SECONDS));
        return current[0];
    }

    static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; !condition.getAsBoolean(); i++) {
            // 600 tries of 50 ms give up after 30 seconds.
            assertTrue("timed out", i < 600);
            Thread.sleep(50);
        }
    }

    static void awaitShown(Displayable screen) throws InterruptedException {
        await(() -> midlet.getDisplay().getCurrent() == screen);
    }

    /**
     * For the screens whose getters read what a task found: those are called once it is shown.
     */
    static void awaitShown(String title) throws InterruptedException {
        await(() -> title.equals(midlet.getDisplay().getCurrent().getTitle()));
    }
}
