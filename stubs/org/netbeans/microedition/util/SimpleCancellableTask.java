/*
 * Stand-in for the NetBeans MIDP components' SimpleCancellableTask, which the MIDlet bundles and
 * no registry serves: written from its callers here, it runs its Executable and keeps whether
 * that threw.
 */
package org.netbeans.microedition.util;

public class SimpleCancellableTask implements Runnable {
    private Executable executable;
    private boolean failed;

    public void setExecutable(Executable executable) {
        this.executable = executable;
    }

    public void run() {
        failed = false;
        try {
            executable.execute();
        } catch (Exception e) {
            e.printStackTrace();
            failed = true;
        }
    }

    public boolean hasFailed() {
        return failed;
    }
}
