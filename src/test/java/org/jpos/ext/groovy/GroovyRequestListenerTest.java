/*
 * Exercises GroovyRequestListener in two ways. Through a QServer on a free port, a compiled
 * listener marks the request and the script listener after it answers. Called directly, process is
 * given a script that throws. A class name can be given where a script file name goes, which lets
 * the tests use compiled Script subclasses.
 */
package org.jpos.ext.groovy;

import static org.junit.jupiter.api.Assertions.assertTrue;

import groovy.lang.Binding;
import groovy.lang.Script;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.jdom.Element;
import org.jpos.core.Configuration;
import org.jpos.ext.Deploy;
import org.jpos.iso.ISOMsg;
import org.jpos.q2.Q2;
import org.jpos.util.Logger;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class GroovyRequestListenerTest {
    @TempDir
    Path dir;

    /** Marks the request and leaves it to the next listener. */
    public static class Pass extends Script {
        public Pass(Binding binding) {
            super(binding);
        }

        @Override
        public Object run() {
            ((ISOMsg) getProperty("req")).set(48, "seen");
            // Returning false means the request is not handled, so the server goes on to the next
            // listener.
            return false;
        }
    }

    public static class Boom extends Script {
        public Boom(Binding binding) {
            super(binding);
        }

        @Override
        public Object run() {
            throw new IllegalStateException("boom");
        }
    }

    private static String listener(String script) {
        return "<request-listener class='org.jpos.ext.groovy.GroovyRequestListener' logger='Q2'>"
                + "<property name='script' value='" + script + "'/></request-listener>";
    }

    @Test
    void requestIsAnsweredByTheScriptAfterAListenerReturningFalse() throws Exception {
        int port = Deploy.freePort();
        // Pass is listed before the script listener, so it sees each request first and its field
        // 48 reaches the script's answer.
        Q2 q2 = Deploy.q2(dir, Deploy.groovySupport("script"),
                "<server class='org.jpos.q2.iso.QServer' logger='Q2'><property name='port' value='" + port + "'/>"
                        + listener(Pass.class.getName()) + listener("RequestListener.groovy") + "</server>");
        try (Socket s = new Socket("localhost", port)) {
            // A missing reply then fails the test after ten seconds instead of hanging it.
            s.setSoTimeout(10000);
            // One message in XML form, ended by a newline; the reply is read back as a single
            // line.
            s.getOutputStream().write("<isomsg><field id=\"0\" value=\"0800\"/><field id=\"11\" value=\"000001\"/></isomsg>\n"
                    .getBytes(StandardCharsets.UTF_8));
            String answer = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8)).readLine();
            // The script must answer with MTI 0810, echo field 11, set field 39 to 00 and keep
            // field 48 as Pass set it.
            for (String field : new String[] {"id=\"0\" value=\"0810\"", "id=\"11\" value=\"000001\"",
                    "id=\"39\" value=\"00\"", "id=\"48\" value=\"seen\""}) {
                assertTrue(answer.contains(field), answer);
            }
        } finally {
            q2.shutdown();
        }
    }

    @Test
    void aScriptThatThrowsCountsAsHandled() throws Exception {
        GroovyRequestListener boom = new GroovyRequestListener();
        // Same order as Q2.newInstance: logger first, then configuration.
        boom.setLogger(Logger.getLogger("Q2"), "test");
        boom.setConfiguration(new Configuration(new Element("request-listener").addContent(new Element("property")
                .setAttribute("name", "script").setAttribute("value", Boom.class.getName()))));
        List<ISOMsg> sent = new ArrayList<>();
        // true means the throwing script still counts as handled, and the empty list shows that no
        // reply was sent.
        assertTrue(boom.process(sent::add, new ISOMsg()));
        assertTrue(sent.isEmpty());
    }
}
