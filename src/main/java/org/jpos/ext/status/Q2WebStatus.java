/*
 * Serves a plain-text status report for the running Q2 server over HTTP. setConfiguration reads
 * the host and port, initService binds an HttpServer there and routes every path to handle, and
 * startService starts it. stopService stops it immediately and drops the reference, so the next
 * start builds a fresh server. handle answers the root path with the report built by getStatus and
 * any other path with a 404.
 */
package org.jpos.ext.status;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.management.ManagementFactory;
import java.lang.management.RuntimeMXBean;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.jpos.core.Configuration;
import org.jpos.core.ConfigurationException;
import org.jpos.iso.ISOUtil;
import org.jpos.q2.Q2;
import org.jpos.q2.QBeanSupport;
import org.jpos.util.NameRegistrar;

/**
 * QBean which enables http access to view the "moment photo" of a Q2 server.
 * @config host the address you want to bind, default is 127.0.0.1.
 * @config port the port you want to bind, default is 8082.
 * @example
 *    <queue enable="false" class="org.jpos.ext.status.Q2WebStatus" logger="Q2">
 *         <property name="port" value="8082"/>
 *    </queue>
 *
 */
public final class Q2WebStatus extends QBeanSupport implements HttpHandler {

    /**
     * Built in initService and set to null by stop and destroy; null tells startService that a new
     * server must be created.
     */
    private HttpServer server;
    private String     host;
    private int        port;
    
    /**
     * Binding happens here, so a port already in use fails during init rather than at start; a
     * backlog of 0 leaves the queue length to the system default.
     */
    @Override
    protected void initService() throws Exception {
        // create a server for listning
        server = HttpServer.create(new InetSocketAddress(host, port), 0);
        // create a context to handle all the request.
        server.createContext("/", this);
    }

    @Override
    protected void startService() throws Exception {
        // a stopped HttpServer cannot start again, so a restart after stop creates a new one
        if (server == null) {
            initService();
        }
        server.start();
    }

    @Override
    protected void stopService() throws Exception {
        // A delay of 0 closes the server without waiting for exchanges still in progress.
        server.stop(0);
        server = null;
    }

    @Override
    protected void destroyService() throws Exception {
        server = null;
    }

    @Override
    public void setConfiguration(Configuration cfg) throws ConfigurationException {
        super.setConfiguration(cfg);
        // The default binds to loopback only, so the page is unreachable from other hosts unless
        // host is configured.
        host = cfg.get("host", "127.0.0.1");
        port = cfg.getInt("port", 8082);
    }
    

    @Override
    public void handle(HttpExchange he) throws IOException {
        byte[] content = null;
        // Headers must be set before sendResponseHeaders, which commits them.
        he.getResponseHeaders().set("Server", "jpos-q2-server version:" + Q2.getVersion());
        he.getResponseHeaders().set("Q2status-web-interface", "by jdoe");
        he.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
        
        // getPath excludes the query, so "/?x=1" still gets the report, while "/status" gets the
        // 404.
        if ("/".equals(he.getRequestURI().getPath())) {
            content = getStatus().getBytes(StandardCharsets.UTF_8);
            // The length is taken from the encoded bytes, not the string, so multi-byte UTF-8
            // characters are counted correctly.
            he.sendResponseHeaders(HttpURLConnection.HTTP_OK, content.length);
        } else {
            String error404 = "page not found";
            content = error404.getBytes();
            he.sendResponseHeaders(HttpURLConnection.HTTP_NOT_FOUND, content.length);
        }
        
        OutputStream out = he.getResponseBody();
        out.write(content);
        out.flush();
        // Closing the body stream completes the exchange.
        out.close();
    }
    
    
    /**
     * The format of content.
     * @return response content.
     */
    private String getStatus() {
        StringBuilder sb = new StringBuilder();
        
        
        RuntimeMXBean rm = ManagementFactory.getRuntimeMXBean();
        sb.append("pid: ").append(rm.getName()).append("\n");
        sb.append("jpos version: ").append(Q2.getVersion()).append("\n");
        sb.append("uptime:").append(ISOUtil.millisToString(getServer().getUptime())).append("\n\n");
        
        
        Runtime r = Runtime.getRuntime();
        sb.append("Memory:").append("\n");
        sb.append("    ").append("freeMemory: ").append(r.freeMemory()).append("\n");
        sb.append("    ").append("totalMemory:").append(r.totalMemory()).append("\n");
        // Both values are in bytes; for example, a total of 256 MB with 100 MB free reports 156 MB
        // in use.
        sb.append("    ").append("inUseMemory:").append(r.totalMemory() - r.freeMemory()).append("\n");

        sb.append("Threads:").append("\n");
        sb.append("    ").append("count:").append(Thread.activeCount()).append("\n");
        
        // The thread list and the NameRegistrar dump are written into this buffer and then
        // appended to the report.
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        PrintStream           ps   = new PrintStream(baos);
        dumpThreads(Thread.currentThread().getThreadGroup(), ps, "    ");

        NameRegistrar.getInstance().dump(ps, "    ", true);
        
        sb.append(new String(baos.toByteArray()));
        return sb.toString();
    }

    private void dumpThreads(ThreadGroup g, PrintStream p, String indent) {
        // The five spare slots leave room for threads started between activeCount and enumerate,
        // which drops any threads that do not fit.
        Thread[] list = new Thread[g.activeCount() + 5];
        int nthreads = g.enumerate(list);
        for (int i = 0; i < nthreads; i++) {
            p.println (indent + list[i]);
        }
    }
    
    /**
     * Recurses up to the root group, adding two spaces per level, then dumps only the root group;
     * a group two levels below root called with "" prints with eight spaces.
     */
    public void showThreadGroup (ThreadGroup g, PrintStream p, String indent) {
        if (g.getParent() != null) {
            showThreadGroup (g.getParent(), p, indent+"  ");
        } else {
            dumpThreads (g, p, indent+"    ");
        }
    }
}
