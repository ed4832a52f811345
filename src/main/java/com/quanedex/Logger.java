package com.quanedex;

/**
 * The program's log: each message goes to standard output with its level.
 */
public class Logger {
    private static Logger instance = null;

    /**
     * Built on first use; every later call returns that same instance.
     */
    public static Logger getInstance() {
        if (instance == null) {
            instance = new Logger();
        }
        return instance;
    }

    public void message(int level, String text) {
        System.out.println("[" + level + "] " + text);
    }
}
