/*
 * Stand-in for the jPOS type of this name: jPOS itself is not used here. It holds only the
 * members that this project and the stand-in Q2 call.
 */
package org.jpos.q2;

import org.jdom.Element;
import org.jpos.core.Configuration;
import org.jpos.core.ConfigurationException;
import org.jpos.util.Log;

/** A bean Q2 deploys: init, start, stop and destroy call the *Service methods. */
public class QBeanSupport {
    protected Log log;
    private Q2 server;
    private String name;
    private String logger;
    private String realm;
    private Element persist;
    private Configuration cfg;

    public void setServer(Q2 server) {
        this.server = server;
    }

    public Q2 getServer() {
        return server;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void setLogger(String loggerName) {
        this.logger = loggerName;
        log = Log.getLog(loggerName, realm);
    }

    /** @return the logger's name */
    public String getLogger() {
        return logger;
    }

    public void setRealm(String realm) {
        this.realm = realm;
        setLogger(logger);
    }

    public String getRealm() {
        return realm;
    }

    public void setPersist(Element persist) {
        this.persist = persist;
    }

    public Element getPersist() {
        return persist;
    }

    public void setConfiguration(Configuration cfg) throws ConfigurationException {
        this.cfg = cfg;
    }

    public Configuration getConfiguration() {
        return cfg;
    }

    /**
     * No state is kept and exceptions propagate here; jPOS QBeanSupport tracks state and logs a
     * failing service.
     */
    public void init() throws Exception {
        initService();
    }

    public void start() throws Exception {
        startService();
    }

    public void stop() throws Exception {
        stopService();
    }

    public void destroy() throws Exception {
        destroyService();
    }

    protected void initService() throws Exception {
    }

    protected void startService() throws Exception {
    }

    protected void stopService() throws Exception {
    }

    protected void destroyService() throws Exception {
    }
}
