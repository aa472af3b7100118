package org.jpos.ext;

import java.io.IOException;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;

import org.jpos.q2.Q2;
import org.jpos.util.NameRegistrar;

/** Test helper: deploys descriptors through the stand-in Q2, as the program does. */
public final class Deploy {
    private Deploy() {
    }

    /** Writes the descriptors in order into dir and starts a Q2 on it. */
    public static Q2 q2(Path dir, String... descriptors) throws IOException {
        for (int i = 0; i < descriptors.length; i++) {
            // Two-digit names sort in the order given, and Q2 deploys by file name; from index
            // 100, "100.xml" sorts before "11.xml".
            Files.writeString(dir.resolve(String.format("%02d.xml", i)), descriptors[i]);
        }
        Q2 q2 = new Q2(dir.toString());
        q2.start();
        return q2;
    }

    /** The engine on a script root, stdout left alone. */
    public static String groovySupport(Object root) {
        return "<groovy class='org.jpos.ext.groovy.GroovySupport' logger='Q2'>"
                + "<property name='root' value='" + root + "'/>"
                + "<property name='redirectStdout' value='false'/></groovy>";
    }

    public static int freePort() throws IOException {
        // Port 0 lets the system choose; the socket closes before returning, so the port is likely
        // free but not held.
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    /** Waits up to ten seconds for a name to be registered. */
    public static Object await(String name) throws Exception {
        // 100 tries 100 ms apart make about ten seconds; the last lookup throws NotFoundException
        // if the name is still missing.
        for (int i = 0; i < 100; i++) {
            try {
                return NameRegistrar.get(name);
            } catch (NameRegistrar.NotFoundException e) {
                Thread.sleep(100);
            }
        }
        return NameRegistrar.get(name);
    }
}
