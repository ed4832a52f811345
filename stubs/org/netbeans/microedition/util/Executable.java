/*
 * Stand-in for the NetBeans MIDP components' Executable, which the MIDlet bundles and no registry
 * serves: the work a SimpleCancellableTask runs.
 */
package org.netbeans.microedition.util;

public interface Executable {
    void execute() throws Exception;
}
