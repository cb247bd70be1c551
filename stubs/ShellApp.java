/*
 * Stand-in for ShellApp, the launcher's default main class. The real one is
 * another program, not part of this project; this plain stand-in only prints
 * the home the launcher found and the arguments it passed on.
 */
package com.day.util.console.platform;

import java.util.Arrays;

/**
 * Stand-in application started by the launcher.
 */
public class ShellApp {

    /**
     * Prints the launcher home and the arguments.
     * @param args application arguments
     */
    public static void main(String[] args) {
        System.out.println("ShellApp stand-in: home " + System.getProperty("launcher.home")
                + ", arguments " + Arrays.asList(args));
    }
}
