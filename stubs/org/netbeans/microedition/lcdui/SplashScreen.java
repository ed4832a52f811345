/*
 * Stand-in for the NetBeans MIDP components' SplashScreen, which the MIDlet bundles and no
 * registry serves: written from its callers here, it shows its image and text and, the timeout
 * after it is shown, sends DISMISS_COMMAND to its listener.
 */
package org.netbeans.microedition.lcdui;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;

public class SplashScreen extends InfoScreen {
    public static final Command DISMISS_COMMAND = new Command("Dismiss", Command.OK, 0);

    private int timeout;

    public SplashScreen(Display display) {
        super(display);
    }

    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    protected void showNotify() {
        new Thread() {
            public void run() {
                try {
                    // Here 0 dismisses at once; NetBeans reads 0 as forever.
                    Thread.sleep(timeout);
                } catch (InterruptedException e) {
                }
                if (isShown()) {
                    send(DISMISS_COMMAND);
                }
            }
        }.start();
    }
}
