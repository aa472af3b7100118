/*
 * Stand-in for the jPOS type of this name: jPOS itself is not used here. It holds only the
 * members that this project and the stand-in Q2 call.
 */
package org.jpos.q2.iso;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.jdom.output.XMLOutputter;
import org.jpos.core.Configuration;
import org.jpos.iso.ISOMsg;
import org.jpos.iso.ISORequestListener;
import org.jpos.iso.ISOSource;
import org.jpos.q2.Q2;
import org.jpos.q2.QBeanSupport;

/**
 * Listens on the port property. Each message is one line of XML,
 * &lt;isomsg&gt;&lt;field id="0" value="0800"/&gt;...&lt;/isomsg&gt;; the request listeners are
 * asked in order until one returns true, and ISOSource.send writes the answer back.
 */
public class QServer extends QBeanSupport implements Runnable {
    private final List<ISORequestListener> listeners = new ArrayList<>();
    private ServerSocket serverSocket;

    @Override
    protected void initService() throws Exception {
        for (Object o : getPersist().getChildren("request-listener")) {
            Element e = (Element) o;
            listeners.add((ISORequestListener) Q2.newInstance(e.getAttributeValue("class"),
                    e.getAttributeValue("logger", getLogger()), e.getAttributeValue("realm", getRealm()),
                    new Configuration(e)));
        }
    }

    @Override
    protected void startService() throws Exception {
        serverSocket = new ServerSocket(getConfiguration().getInt("port", 0));
        new Thread(this, getName()).start();
    }

    @Override
    protected void stopService() throws Exception {
        serverSocket.close();
    }

    @Override
    public void run() {
        try {
            while (true) {
                Socket s = serverSocket.accept();
                new Thread(() -> serve(s), getName() + "-" + s.getPort()).start();
            }
        } catch (IOException e) {
            // closed at stop
        }
    }

    /**
     * The stub reads no channel or packager element, and each connection always uses the one-line
     * XML framing; in jPOS the configured channel and packager set the wire format.
     */
    private void serve(Socket s) {
        try (s; BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8))) {
            OutputStream out = s.getOutputStream();
            ISOSource source = m -> out.write((pack(m) + "\n").getBytes(StandardCharsets.UTF_8));
            for (String line; (line = in.readLine()) != null; ) {
                ISOMsg m = new ISOMsg();
                for (Object o : new SAXBuilder().build(new StringReader(line)).getRootElement().getChildren("field")) {
                    Element f = (Element) o;
                    m.set(Integer.parseInt(f.getAttributeValue("id")), f.getAttributeValue("value"));
                }
                for (ISORequestListener listener : listeners) {
                    if (listener.process(source, m)) {
                        break;
                    }
                }
            }
        } catch (Exception e) {
            log.error(e);
        }
    }

    private static String pack(ISOMsg m) {
        Element isomsg = new Element("isomsg");
        m.getChildren().forEach((id, value) ->
                isomsg.addContent(new Element("field").setAttribute("id", id.toString()).setAttribute("value", value)));
        return new XMLOutputter().outputString(isomsg);
    }
}
