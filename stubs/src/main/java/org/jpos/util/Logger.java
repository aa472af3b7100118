/*
 * Stand-in for the jPOS type of this name: jPOS itself is not used here. It holds only the
 * members that this project and the stand-in Q2 call.
 */
package org.jpos.util;

import java.io.PrintStream;
import java.util.HashMap;
import java.util.Map;

public class Logger {
    /**
     * Held at class load: GroovySupport later points System.out into a Log, and printing to the
     * current System.out would loop.
     */
    private static final PrintStream out = System.out;
    private static final Map<String, Logger> loggers = new HashMap<>();
    private final String name;

    private Logger(String name) {
        this.name = name;
    }

    /** @return the one logger of that name */
    public static synchronized Logger getLogger(String name) {
        return loggers.computeIfAbsent(name, Logger::new);
    }

    public String getName() {
        return name;
    }

    /** Prints the event when its source has a logger. */
    public static void log(LogEvent evt) {
        LogSource source = evt.getSource();
        if (source != null && source.getLogger() != null) {
            // jPOS hands the event to the logger's listeners; this stub has none and prints to the
            // held System.out.
            out.println(evt);
        }
    }
}
