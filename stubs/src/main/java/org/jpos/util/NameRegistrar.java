/*
 * Stand-in for the jPOS type of this name: jPOS itself is not used here. It holds only the
 * members that this project and the stand-in Q2 call.
 */
package org.jpos.util;

import java.io.PrintStream;
import java.util.Map;
import java.util.concurrent.ConcurrentSkipListMap;

public class NameRegistrar {
    private static final NameRegistrar instance = new NameRegistrar();
    private static final Map<String, Object> registrar = new ConcurrentSkipListMap<>();

    public static class NotFoundException extends Exception {
        public NotFoundException(String key) {
            super(key);
        }
    }

    public static NameRegistrar getInstance() {
        return instance;
    }

    public static void register(String key, Object value) {
        registrar.put(key, value);
    }

    public static Object get(String key) throws NotFoundException {
        Object value = registrar.get(key);
        if (value == null) {
            throw new NotFoundException(key);
        }
        return value;
    }

    /** Prints a line an entry, with its value when detail is set. */
    public void dump(PrintStream p, String indent, boolean detail) {
        p.println(indent + "--- name-registrar ---");
        registrar.forEach((key, value) -> p.println(indent + key + ": "
                + (detail ? value : value.getClass().getName())));
    }
}
