package com.quanedex;

import com.mindprod.ledatastream.LEDataOutputStream;
import com.substanceofcode.bluetooth.BluetoothDevice;
import com.substanceofcode.bluetooth.BluetoothUtility;
import com.substanceofcode.tracker.model.Settings;

import java.io.IOException;
import java.util.Date;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.lcdui.Ticker;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStoreException;

import org.netbeans.microedition.lcdui.SplashScreen;
import org.netbeans.microedition.lcdui.WaitScreen;
import org.netbeans.microedition.util.Executable;
import org.netbeans.microedition.util.SimpleCancellableTask;

/**
 * MIDlet that drives a WBTController over Bluetooth. It logs in, reads tracks into a file, erases
 * the log, and lists the tracks. Every screen and command is created lazily and cached, and this
 * class is the listener for all of them.
 */
public class GetWBT extends MIDlet implements CommandListener {

    private boolean midletPaused = false;
    private SplashScreen splashScreen;
    private Form WelcomeScreen;
    private StringItem helloStringItem;
    private WaitScreen connectScreen;
    private WaitScreen NewReadScreen;
    private WaitScreen eraseScreen;
    private List configwbt;
    private WaitScreen Discovery;
    private List DeviceSelection;
    private Form dynamicPlatform;
    private ChoiceGroup choiceGroup1;
    private List trackList;
    private Form configGetWBT;
    private TextField SavePathTextfield;
    private Alert alert;
    private Form aboutForm;
    private StringItem aboutStringItem;
    private Command exitCommand;
    private Command connectCommand;
    private Command readAndWriteCommand;
    private Command eraseCommand;
    private Command configCommand;
    private Command backCommand1;
    private Command okCommand4;
    private Command cancelCommand2;
    private Command okCommand6;
    private Command okCommandTrackList;
    private Command trackListCommand;
    private Command GetWBTConfigOkCommand;
    private Command aboutCommand;
    private Command aboutOkCommand;
    private Image wbt201image;
    private Ticker ticker1;

    /**
     * These tasks are run by the wait screens they are attached to, which then send
     * SUCCESS_COMMAND or FAILURE_COMMAND to commandAction.
     */
    private SimpleCancellableTask LoginTask;
    private SimpleCancellableTask readAndWriteTask;
    private SimpleCancellableTask EraseTask;
    private SimpleCancellableTask BTDiscoverTask;

    /**
     * The GetWBT constructor.
     */
    public GetWBT() {
        try {
            // If loading the settings throws, sc stays null, and the exception is dropped.
            sc = Settings.getInstance(md);
        } catch (RecordStoreException e) {
        } catch (IOException e) {
        }
    }
    /**
     * Reset in initialize and set once the read task has run; it guards against a second read.
     */
    private boolean dataRead;

    /**
     * Initilizes the application.
     * It is called only once when the MIDlet is started. The method is called before the <code>startMIDlet</code> method.
     */
    private void initialize() {
        // Every fresh start allows one track read.
        dataRead = false;
    }

    /**
     * Called by the application manager to start the MIDlet.
     * The method is called after the <code>initialize</code> method.
     */
    public void startMIDlet() {
        System.out.println("Starting?");
        // The splash screen is always the first screen; its dismissal leads to the welcome screen.
        switchDisplayable(null, getSplashScreen());
    }

    /**
     * Called by the application manager to resume the MIDlet.
     * The method is called after the MIDlet enters the Active state during warm start, either directly from a Paused state or as a part of a restart process.
     */
    public void resumeMIDlet() {
    }

    /**
     * Switches a display to the new Displayable and optionally shows the Alert.
     * @param alert the Alert which is to be shown; can be null.
     * @param nextDisplayable the Displayable to be set
     */
    public void switchDisplayable(Alert alert, Displayable nextDisplayable) {
        Display display = getDisplay();
        // With an alert, the alert is shown first and nextDisplayable takes over once it is
        // dismissed or times out.
        if (alert == null) {
            display.setCurrent(nextDisplayable);
        } else {
            display.setCurrent(alert, nextDisplayable);
        }
    }

    /**
     * Called by a system to indicated that a command has been invoked on a particular displayable.
     * @param command the Command that was invoked
     * @param displayable the Displayable where the command was invoked
     */
    public void commandAction(Command command, Displayable displayable) {
        // Dispatch checks the displayable first, because several screens have their own "Ok"
        // command. Matching is by object identity against the cached instances.
        if (displayable == DeviceSelection) {
            if (command == List.SELECT_COMMAND) {
                DeviceSelectionAction();
            } else if (command == cancelCommand2) {
            } else if (command == okCommand4 && DeviceSelection.getSelectedIndex() > 0) {
                BluetoothDevice btd;
                // the first list entry is the "Found:" header, devices start at index 1
                btd = (BluetoothDevice) devices.elementAt(DeviceSelection.getSelectedIndex() - 1);
                String addr;
                addr = btd.getAddress();
                try {
                    sc.setStringProperty("btaddr", addr);
                    sc.save(true);
                    // The address is read back from the settings, so the line shown below is what
                    // was stored, or "" if nothing was.
                    addr = sc.getStringProperty("btaddr", "");

                } catch (IOException e) {
                    e.printStackTrace();
                } catch (RecordStoreException rse) {
                    rse.printStackTrace();
                }
                switchDisplayable(null, getWelcomeScreen());
                // Each confirmed selection adds another line; the welcome form is never cleared
                // here.
                WelcomeScreen.append("Using:  " + addr);
            }
        } else if (displayable == Discovery) {
            if (command == WaitScreen.FAILURE_COMMAND) {
                switchDisplayable(null, getWelcomeScreen());
            } else if (command == WaitScreen.SUCCESS_COMMAND) {
                DeviceSelection = null;
                switchDisplayable(null, getDeviceSelection());
            }
        } else if (displayable == NewReadScreen) {
            if (command == WaitScreen.FAILURE_COMMAND) {
                // The alert waits until the user dismisses it, and then the welcome screen is
                // shown.
                switchDisplayable(getAlert(), getWelcomeScreen());
            } else if (command == WaitScreen.SUCCESS_COMMAND) {
                trackList = null;
                switchDisplayable(null, getTrackList());
            }
        } else if (displayable == WelcomeScreen) {
            if (command == aboutCommand) {
                switchDisplayable(null, getAboutForm());
            } else if (command == configCommand) {
                switchDisplayable(null, getConfigwbt());
            } else if (command == connectCommand) {
                switchDisplayable(null, getConnectScreen());
            } else if (command == eraseCommand) {
                switchDisplayable(null, getEraseScreen());
            } else if (command == exitCommand) {
                // The controller exists only after a login or discovery has run, so there may be
                // nothing to close.
                if (GPSController != null) {
                    GPSController.close();
                }
                exitMIDlet();
            } else if (command == readAndWriteCommand) {
                switchDisplayable(null, getNewReadScreen());
            } else if (command == trackListCommand) {
                switchDisplayable(null, getTrackList());
            }
        } else if (displayable == aboutForm) {
            if (command == aboutOkCommand) {
                switchDisplayable(null, getWelcomeScreen());
            }
        } else if (displayable == configGetWBT) {
            if (command == GetWBTConfigOkCommand) {
                // The path is stored under "storeFolder". A failed save is ignored, and the user
                // still returns to the config list.
                sc.setStringProperty("storeFolder", SavePathTextfield.getString());
                try {
                    sc.save(true);
                } catch (IOException e) {
                } catch (RecordStoreException e) {
                }

                switchDisplayable(null, getConfigwbt());
            }
        } else if (displayable == configwbt) {
            if (command == List.SELECT_COMMAND) {
                configwbtAction();
            } else if (command == backCommand1) {
                switchDisplayable(null, getWelcomeScreen());
            }
        } else if (displayable == connectScreen) {
            if (command == WaitScreen.FAILURE_COMMAND) {
                switchDisplayable(null, getWelcomeScreen());
            } else if (command == WaitScreen.SUCCESS_COMMAND) {
                switchDisplayable(null, getWelcomeScreen());
                // percentage in tenths, shown with one decimal
                int percentage = (int) (10 * GPSController.getPercentage());
                // Example: 45.67 becomes 456 and is shown as 45.6%. The cast truncates rather than
                // rounds.
                WelcomeScreen.append("Percentage full: " + ((float) percentage) / 10 + "%");
            }
        } else if (displayable == dynamicPlatform) {
            if (command == okCommand6) {
                switchDisplayable(null, getConfigwbt());
            }
        } else if (displayable == eraseScreen) {
            if (command == WaitScreen.FAILURE_COMMAND) {
                switchDisplayable(null, getWelcomeScreen());
            } else if (command == WaitScreen.SUCCESS_COMMAND) {
                switchDisplayable(null, getWelcomeScreen());
            }
        } else if (displayable == splashScreen) {
            if (command == SplashScreen.DISMISS_COMMAND) {
                switchDisplayable(null, getWelcomeScreen());
            }
        } else if (displayable == trackList) {
            if (command == List.SELECT_COMMAND) {
                trackListAction();
            } else if (command == okCommandTrackList) {
                switchDisplayable(null, getWelcomeScreen());
            }
        }
    }

    /**
     * Returns an initiliazed instance of splashScreen component.
     * @return the initialized component instance
     */
    public SplashScreen getSplashScreen() {
        if (splashScreen == null) {
            splashScreen = new SplashScreen(getDisplay());
            splashScreen.setTitle("GetWBT 0.99");
            splashScreen.setTicker(getTicker1());
            splashScreen.setCommandListener(this);
            splashScreen.setFullScreenMode(true);
            splashScreen.setImage(getWbt201image());
            splashScreen.setText("GetWBT 0.99");
            // After 2000 ms the splash screen sends DISMISS_COMMAND, which moves on to the welcome
            // screen.
            splashScreen.setTimeout(2000);
        }
        return splashScreen;
    }

    /**
     * Returns an initiliazed instance of WelcomeScreen component.
     * @return the initialized component instance
     */
    public Form getWelcomeScreen() {
        if (WelcomeScreen == null) {
            WelcomeScreen = new Form("GetWBT 0.99", new Item[]{getHelloStringItem()});
            WelcomeScreen.addCommand(getExitCommand());
            WelcomeScreen.addCommand(getConnectCommand());
            WelcomeScreen.addCommand(getReadAndWriteCommand());
            WelcomeScreen.addCommand(getEraseCommand());
            WelcomeScreen.addCommand(getConfigCommand());
            WelcomeScreen.addCommand(getTrackListCommand());
            WelcomeScreen.addCommand(getAboutCommand());
            WelcomeScreen.setCommandListener(this);
        }
        return WelcomeScreen;
    }

    /**
     * Returns an initiliazed instance of helloStringItem component.
     * @return the initialized component instance
     */
    public StringItem getHelloStringItem() {
        if (helloStringItem == null) {
            helloStringItem = new StringItem("", "Support for WBT201");
        }
        return helloStringItem;
    }

    /**
     * Returns an initiliazed instance of connectScreen component.
     * @return the initialized component instance
     */
    public WaitScreen getConnectScreen() {
        if (connectScreen == null) {
            connectScreen = new WaitScreen(getDisplay());
            connectScreen.setTitle("Login");
            connectScreen.setCommandListener(this);
            connectScreen.setText("Performing login");
            connectScreen.setTask(getLoginTask());
        }
        return connectScreen;
    }

    /**
     * Returns an initiliazed instance of NewReadScreen component.
     * @return the initialized component instance
     */
    public WaitScreen getNewReadScreen() {
        if (NewReadScreen == null) {
            NewReadScreen = new WaitScreen(getDisplay());
            NewReadScreen.setTitle("Read and write");
            NewReadScreen.setCommandListener(this);
            NewReadScreen.setFullScreenMode(true);
            NewReadScreen.setTask(getReadAndWriteTask());
            System.out.println("Got Task");
        }
        return NewReadScreen;
    }

    /**
     * Returns an initiliazed instance of eraseScreen component.
     * @return the initialized component instance
     */
    public WaitScreen getEraseScreen() {
        if (eraseScreen == null) {
            eraseScreen = new WaitScreen(getDisplay());
            eraseScreen.setTitle("Erase log");
            eraseScreen.setCommandListener(this);
            eraseScreen.setText("Erasing data");
            eraseScreen.setTask(getEraseTask());
        }
        return eraseScreen;
    }

    /**
     * Returns an initiliazed instance of configwbt component.
     * @return the initialized component instance
     */
    public List getConfigwbt() {
        if (configwbt == null) {
            configwbt = new List("Config WBT-201", List.IMPLICIT);
            configwbt.append("Bluetooth discover", null);
            configwbt.append("Dynamic platform", null);
            configwbt.append("GetWBT config", null);
            configwbt.addCommand(getBackCommand1());
            configwbt.setCommandListener(this);
            configwbt.setSelectedFlags(new boolean[]{false, false, false});
        }
        return configwbt;
    }

    /**
     * Performs an action assigned to the selected list element in the configwbt component.
     */
    public void configwbtAction() {
        // These cases follow the append order in getConfigwbt: discovery, dynamic platform, GetWBT
        // config.
        switch (getConfigwbt().getSelectedIndex()) {
            case 0:
                switchDisplayable(null, getDiscovery());
                break;
            case 1:
                switchDisplayable(null, getDynamicPlatform());
                break;
            case 2:
                switchDisplayable(null, getConfigGetWBT());
                break;
        }
    }

    /**
     * Returns an initiliazed instance of Discovery component.
     * @return the initialized component instance
     */
    public WaitScreen getDiscovery() {
        if (Discovery == null) {
            Discovery = new WaitScreen(getDisplay());
            Discovery.setTitle("Bluetooth device discovery");
            Discovery.setCommandListener(this);
            Discovery.setFullScreenMode(true);
            Discovery.setText("Bluetooth device discovery");
            Discovery.setTask(getBTDiscoverTask());
        }
        return Discovery;
    }

    /**
     * Returns an initiliazed instance of DeviceSelection component.
     * @return the initialized component instance
     */
    public List getDeviceSelection() {
        // The list is filled from the devices found by the discovery task, whose success is what
        // opens this screen and drops the list that an earlier discovery filled.
        if (DeviceSelection == null) {
            DeviceSelection = new List("Select Device", List.IMPLICIT);
            // The "Found:" row stays at index 0, so list index i maps to devices index i - 1.
            DeviceSelection.append("Found:", null);
            DeviceSelection.addCommand(getOkCommand4());
            DeviceSelection.addCommand(getCancelCommand2());
            DeviceSelection.setCommandListener(this);
            DeviceSelection.setSelectCommand(getOkCommand4());
            DeviceSelection.setSelectedFlags(new boolean[]{false});
            Enumeration e;
            e = devices.elements();
            while (e.hasMoreElements()) {
                BluetoothDevice btd;
                btd = (BluetoothDevice) e.nextElement();
                System.out.println("Adding: " + btd.getAlias());
                DeviceSelection.append(btd.getAlias(), null);
            }

        }
        return DeviceSelection;
    }

    /**
     * Performs an action assigned to the selected list element in the DeviceSelection component.
     */
    public void DeviceSelectionAction() {
        switch (getDeviceSelection().getSelectedIndex()) {
            case 0:
                break;
            case 1:
                break;
        }
    }

    /**
     * Returns an initiliazed instance of dynamicPlatform component.
     * @return the initialized component instance
     */
    public Form getDynamicPlatform() {
        if (dynamicPlatform == null) {
            dynamicPlatform = new Form("Dynamic Platform", new Item[]{getChoiceGroup1()});
            dynamicPlatform.addCommand(getOkCommand6());
            dynamicPlatform.setCommandListener(this);
        }
        return dynamicPlatform;
    }

    /**
     * Returns an initiliazed instance of choiceGroup1 component.
     * @return the initialized component instance
     */
    public ChoiceGroup getChoiceGroup1() {
        if (choiceGroup1 == null) {
            // The index follows the append order below, so 1 preselects "Pedestrian".
            final int dp = 1;
            choiceGroup1 = new ChoiceGroup("Dynamic platform", Choice.EXCLUSIVE);
            choiceGroup1.append("Stationary", null);
            choiceGroup1.append("Pedestrian", null);
            choiceGroup1.append("Automotive", null);
            choiceGroup1.setSelectedFlags(new boolean[]{false, false, false});
            choiceGroup1.setFont(0, null);
            choiceGroup1.setFont(1, null);
            choiceGroup1.setFont(2, null);
            choiceGroup1.setSelectedIndex(dp, true);
        }
        return choiceGroup1;
    }

    /**
     * Returns an initiliazed instance of trackList component.
     * @return the initialized component instance
     */
    public List getTrackList() {
        // Tracks are taken from the controller on the first display and again after each read;
        // before any login or discovery there is no controller, and no tracks.
        if (trackList == null) {
            trackList = new List("Tracks", List.IMPLICIT);
            trackList.addCommand(getOkCommandTrackList());
            trackList.setCommandListener(this);
            Vector tracks = GPSController == null ? new Vector() : GPSController.tracks();
            track tr;
            Enumeration e;
            e = tracks.elements();
            while (e.hasMoreElements()) {
                tr = (track) e.nextElement();
                // distance in tenths of a km, shown with one decimal
                int d = (int) (tr.getDistance() * 10);
                Date date = tr.getStartDate();
                System.out.println("Track " + (float) d / 10);
                trackList.append(date + ": " + (float) d / 10 + "km", null);


            }

        }
        return trackList;
    }

    /**
     * Performs an action assigned to the selected list element in the trackList component.
     */
    public void trackListAction() {
    }

    /**
     * Returns an initiliazed instance of exitCommand component.
     * @return the initialized component instance
     */
    public Command getExitCommand() {
        if (exitCommand == null) {
            exitCommand = new Command("Exit", Command.EXIT, 1);
        }
        return exitCommand;
    }

    /**
     * Returns an initiliazed instance of connectCommand component.
     * @return the initialized component instance
     */
    public Command getConnectCommand() {
        if (connectCommand == null) {
            connectCommand = new Command("Connect", Command.OK, 1);
        }
        return connectCommand;
    }

    /**
     * Returns an initiliazed instance of readAndWriteCommand component.
     * @return the initialized component instance
     */
    public Command getReadAndWriteCommand() {
        if (readAndWriteCommand == null) {
            readAndWriteCommand = new Command("Read tracks", Command.OK, 1);
        }
        return readAndWriteCommand;
    }

    /**
     * Returns an initiliazed instance of eraseCommand component.
     * @return the initialized component instance
     */
    public Command getEraseCommand() {
        if (eraseCommand == null) {
            eraseCommand = new Command("Erase data", Command.OK, 1);
        }
        return eraseCommand;
    }

    /**
     * Returns an initiliazed instance of configCommand component.
     * @return the initialized component instance
     */
    public Command getConfigCommand() {
        if (configCommand == null) {
            configCommand = new Command("Config WBT201", Command.ITEM, 1);
        }
        return configCommand;
    }

    /**
     * Returns an initiliazed instance of backCommand1 component.
     * @return the initialized component instance
     */
    public Command getBackCommand1() {
        if (backCommand1 == null) {
            backCommand1 = new Command("Back", Command.BACK, 1);
        }
        return backCommand1;
    }

    /**
     * Returns an initiliazed instance of okCommand4 component.
     * @return the initialized component instance
     */
    public Command getOkCommand4() {
        if (okCommand4 == null) {
            okCommand4 = new Command("Ok", Command.OK, 1);
        }
        return okCommand4;
    }

    /**
     * Returns an initiliazed instance of cancelCommand2 component.
     * @return the initialized component instance
     */
    public Command getCancelCommand2() {
        if (cancelCommand2 == null) {
            cancelCommand2 = new Command("Cancel", Command.CANCEL, 1);
        }
        return cancelCommand2;
    }

    /**
     * Returns an initiliazed instance of okCommand6 component.
     * @return the initialized component instance
     */
    public Command getOkCommand6() {
        if (okCommand6 == null) {
            okCommand6 = new Command("Ok", Command.OK, 1);
        }
        return okCommand6;
    }

    /**
     * Returns an initiliazed instance of trackListCommand component.
     * @return the initialized component instance
     */
    public Command getTrackListCommand() {
        if (trackListCommand == null) {
            trackListCommand = new Command("Track List", Command.OK, 1);
        }
        return trackListCommand;
    }

    /**
     * Returns an initiliazed instance of okCommandTrackList component.
     * @return the initialized component instance
     */
    public Command getOkCommandTrackList() {
        if (okCommandTrackList == null) {
            okCommandTrackList = new Command("Ok", Command.OK, 1);
        }
        return okCommandTrackList;
    }

    /**
     * Returns an initiliazed instance of ticker1 component.
     * @return the initialized component instance
     */
    public Ticker getTicker1() {
        if (ticker1 == null) {
            ticker1 = new Ticker("Starting up...");
        }
        return ticker1;
    }

    /**
     * Returns an initiliazed instance of wbt201image component.
     * @return the initialized component instance
     */
    public Image getWbt201image() {
        if (wbt201image == null) {
            try {
                // The image is loaded from the application JAR. If loading fails, the field stays
                // null and the next call tries again.
                wbt201image = Image.createImage("/com/quanedex/Wintec201_1001.gif");
            } catch (java.io.IOException e) {
            e.printStackTrace();
            }
        }
        return wbt201image;
    }

    /**
     * Returns an initiliazed instance of LoginTask component.
     * @return the initialized component instance
     */
    public SimpleCancellableTask getLoginTask() {
        if (LoginTask == null) {
            LoginTask = new SimpleCancellableTask();
            LoginTask.setExecutable(new Executable() {

                public void execute() throws Exception {
                    // Discovery may already have created the controller without initializing it.
                    // Either way initialize runs on every login, so a repeated Connect logs in
                    // again.
                    if (GPSController == null) {
                        GPSController = new WBTController(md);
                        GPSController.initialize();
                    } else {
                        GPSController.initialize();
                    }
                }
            });
        }
        return LoginTask;
    }

    /**
     * Returns an initiliazed instance of readAndWriteTask component.
     * @return the initialized component instance
     */
    public SimpleCancellableTask getReadAndWriteTask() {
        if (readAndWriteTask == null) {
            System.out.println("NewReadWrite execute");
            readAndWriteTask = new SimpleCancellableTask();
            readAndWriteTask.setExecutable(new Executable() {

                public void execute() throws Exception {
                    // Only one read runs per application run: once dataRead is true, a later "Read
                    // tracks" finishes at once and writes no file. A failed read or write throws
                    // and skips the flag, so after a failure a new attempt reads again.
                    if (!dataRead) {
                        DataWriter dw = new DataWriter(md);
                        Date d;
                        d = new Date();
                        // The millisecond timestamp gives each read its own file name, so earlier
                        // track files are not overwritten.
                        String filename = "track" + d.getTime() + ".tk1";
                        try {
                            // The file is prepared before reading, and the header is fixed only
                            // after readAndWrite, using the track count the controller reports
                            // once the data has been written.
                            LEDataOutputStream fos = dw.prepareFile(filename, GPSController);
                            if (!GPSController.readAndWrite(fos, NewReadScreen)) {
                                throw new IOException("Reading failed");
                            }
                            dw.fixHeader(GPSController.getTrackCount());
                            dw.closeFile();
                        } catch (IOException e) {
                            System.out.println("Writing failed..." + e.getMessage());
                            throw e;
                        }
                        System.out.println("NewReadWrite execute done");

                        dataRead = true;
                    }

                }
            });
            System.out.println("NewReadWrite execute done");
        }
        return readAndWriteTask;
    }

    /**
     * Returns an initiliazed instance of EraseTask component.
     * @return the initialized component instance
     */
    public SimpleCancellableTask getEraseTask() {
        if (EraseTask == null) {
            EraseTask = new SimpleCancellableTask();
            EraseTask.setExecutable(new Executable() {

                public void execute() throws Exception {
                    // Erasing needs a controller, and only the login or discovery task creates
                    // one.
                    GPSController.erase();
                }
            });
        }
        return EraseTask;
    }

    /**
     * Returns an initiliazed instance of BTDiscoverTask component.
     * @return the initialized component instance
     */
    public SimpleCancellableTask getBTDiscoverTask() {
        if (BTDiscoverTask == null) {
            BTDiscoverTask = new SimpleCancellableTask();
            BTDiscoverTask.setExecutable(new Executable() {

                public void execute() throws Exception {
                    if (GPSController == null) {
                        // Discovery only creates the controller. Initializing it is left to the
                        // login task.
                        GPSController = new WBTController(md);
                    }

                    BluetoothUtility BTUtil;
                    BTUtil = new BluetoothUtility();
                    try {
                        // An initialization failure is only printed, and the device search is
                        // still attempted.
                        BTUtil.initialize();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    BTUtil.findDevices();
                    try {
                        // Polls every 100 ms until the search reports completion. An interrupt
                        // ends the wait early, and whatever devices were found so far are used.
                        while (!BTUtil.searchComplete()) {
                            Thread.sleep(100);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // This is the only place devices is set. The device selection list reads it
                    // when it is first built.
                    devices = BTUtil.getDevices();

                }
            });
        }
        return BTDiscoverTask;
    }

    /**
     * Returns an initiliazed instance of alert component.
     * @return the initialized component instance
     */
    public Alert getAlert() {
        if (alert == null) {
            alert = new Alert("alert", "Read/Write Failed", null, null);
            // FOREVER makes the alert modal; it stays until the user dismisses it.
            alert.setTimeout(Alert.FOREVER);
        }
        return alert;
    }

    /**
     * Returns an initiliazed instance of configGetWBT component.
     * @return the initialized component instance
     */
    public Form getConfigGetWBT() {
        if (configGetWBT == null) {
            configGetWBT = new Form("Config GetWBT", new Item[]{getSavePathTextfield()});
            configGetWBT.addCommand(getGetWBTConfigOkCommand());
            configGetWBT.setCommandListener(this);
        }
        return configGetWBT;
    }

    /**
     * Returns an initiliazed instance of GetWBTConfigOkCommand component.
     * @return the initialized component instance
     */
    public Command getGetWBTConfigOkCommand() {
        if (GetWBTConfigOkCommand == null) {
            GetWBTConfigOkCommand = new Command("Ok", Command.OK, 0);
        }
        return GetWBTConfigOkCommand;
    }

    /**
     * Returns an initiliazed instance of SavePathTextfield component.
     * @return the initialized component instance
     */
    public TextField getSavePathTextfield() {
        if (SavePathTextfield == null) {
            // The field starts at "e:/" on every run, and input is capped at 32 characters. The
            // stored "storeFolder" value is not loaded back into it here.
            SavePathTextfield = new TextField("Save path", "e:/", 32, TextField.ANY);
        }
        return SavePathTextfield;
    }

    /**
     * Returns an initiliazed instance of aboutForm component.
     * @return the initialized component instance
     */
    public Form getAboutForm() {
        if (aboutForm == null) {
            aboutForm = new Form("about", new Item[]{getAboutStringItem()});
            aboutForm.addCommand(getAboutOkCommand());
            aboutForm.setCommandListener(this);
        }
        return aboutForm;
    }

    /**
     * Returns an initiliazed instance of aboutStringItem component.
     * @return the initialized component instance
     */
    public StringItem getAboutStringItem() {
        if (aboutStringItem == null) {
            aboutStringItem = new StringItem("About GetWBT ", "GetWBT is copyright 2007, 2008 by Pieter Maas <pieter@maas.example>. \nThe code is licensed under the version 3 of the GPL. It include Float11.java from http://floatlib.example/j2me/Float11.htm which has no clear license, but says \"Free use only for non-commercial purpose\". The bluetooth discovery and settings code is from http://www.substanceofcode.com/software/mobile-trail-explorer/, which is licensed under the GPL 2.1 or later. The little-endian conversion is done by LEDataOutputStream.java from http://mindprod.com/products1.html#LEDATASTREAM which claims to be free for non-military use.\n");
        }
        return aboutStringItem;
    }

    /**
     * Returns an initiliazed instance of aboutCommand component.
     * @return the initialized component instance
     */
    public Command getAboutCommand() {
        if (aboutCommand == null) {
            aboutCommand = new Command("About", Command.ITEM, 0);
        }
        return aboutCommand;
    }

    /**
     * Returns an initiliazed instance of aboutOkCommand component.
     * @return the initialized component instance
     */
    public Command getAboutOkCommand() {
        if (aboutOkCommand == null) {
            aboutOkCommand = new Command("Ok", Command.OK, 0);
        }
        return aboutOkCommand;
    }

    /**
     * Returns the display instance. The display instance is shared by all displayable objects.
     * @return the display instance.
     */
    public Display getDisplay() {
        return Display.getDisplay(this);
    }
    /**
     * Created lazily by the login or discovery task. It stays null until one of them has run.
     */
    private WBTController GPSController = null;
    private int mode = 0;
    private MIDlet md = null;
    private Vector devices;
    private String lastString;
    private Settings sc = null;

    /**
     * Exits MIDlet.
     */
    public void exitMIDlet() {
        getDisplay().setCurrent(null);
        destroyApp(true);
        notifyDestroyed();
    }

    /**
     * Called by the application manager to destroy the MIDlet.
     * The method is called when the MIDlet enters the Destroyed state.
     * @param unconditional if true, then the MIDlet has to be unconditionally destroyed
     */
    public void destroyApp(boolean unconditional) {
    }

    /**
     * Called by the application manager to start the MIDlet.
     */
    public void startApp() {
        // startApp runs on first start and again after every pause; midletPaused tells them apart,
        // so initialize and the splash screen happen only on the first call.
        if (midletPaused) {
            resumeMIDlet();
        } else {
            initialize();
            startMIDlet();
        }
        // The flag is cleared on every start, so only a pauseApp in between sends the next
        // startApp down the resume path.
        midletPaused = false;
    }

    /**
     * Called by the application manager to pause the MIDlet.
     */
    public void pauseApp() {
        midletPaused = true;
    }
}
