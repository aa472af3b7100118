/*
 * Deploys Q2WebStatus on a free port and checks it over HTTP. The root page shows the Q2 version
 * and a NameRegistrar entry, another path gives 404, and the port cannot be reached on a
 * non-loopback address.
 */
package org.jpos.ext.status;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.net.ConnectException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.Socket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Path;

import org.jpos.ext.Deploy;
import org.jpos.q2.Q2;
import org.jpos.util.NameRegistrar;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class Q2WebStatusTest {
    @TempDir
    Path dir;

    @Test
    void rootShowsVersionAndRegistrarOtherPathsAreNotFound() throws Exception {
        int port = Deploy.freePort();
        // Registered before deploy so the page's listing has a known name and value to find, as
        // status-test: entry.
        NameRegistrar.register("status-test", "entry");
        Q2 q2 = Deploy.q2(dir, "<status class='org.jpos.ext.status.Q2WebStatus' logger='Q2'>"
                + "<property name='port' value='" + port + "'/></status>");
        try {
            HttpClient client = HttpClient.newHttpClient();
            HttpResponse<String> root = client.send(HttpRequest.newBuilder(
                    URI.create("http://localhost:" + port + "/")).build(), HttpResponse.BodyHandlers.ofString());
            assertEquals(200, root.statusCode());
            assertTrue(root.body().contains("jpos version: " + Q2.getVersion()), root.body());
            assertTrue(root.body().contains("status-test: entry"), root.body());
            HttpResponse<String> other = client.send(HttpRequest.newBuilder(
                    URI.create("http://localhost:" + port + "/other")).build(), HttpResponse.BodyHandlers.ofString());
            assertEquals(404, other.statusCode());
            // by default the page is for this machine alone
            InetAddress lan = NetworkInterface.networkInterfaces().flatMap(NetworkInterface::inetAddresses)
                    .filter(a -> a instanceof Inet4Address && !a.isLoopbackAddress()).findFirst().orElse(null);
            // Without a non-loopback IPv4 address the check below is skipped rather than failed.
            assumeTrue(lan != null, "no address but loopback");
            // A refused connection on the machine's own LAN address shows the server is not
            // listening there.
            assertThrows(ConnectException.class, () -> new Socket(lan, port).close());
        } finally {
            // Shutdown runs even when an assertion fails or the check is skipped.
            q2.shutdown();
        }
    }
}
