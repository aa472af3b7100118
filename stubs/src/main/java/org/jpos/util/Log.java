/*
 * Stand-in for the jPOS type of this name: jPOS itself is not used here. It holds only the
 * members that this project and the stand-in Q2 call.
 */
package org.jpos.util;

public class Log implements LogSource {
    private Logger logger;
    private String realm;

    public Log(Logger logger, String realm) {
        setLogger(logger, realm);
    }

    public static Log getLog(String logName, String realm) {
        return new Log(Logger.getLogger(logName), realm);
    }

    @Override
    public void setLogger(Logger logger, String realm) {
        this.logger = logger;
        this.realm = realm;
    }

    @Override
    public String getRealm() {
        return realm;
    }

    @Override
    public Logger getLogger() {
        return logger;
    }

    public void info(Object detail) {
        log("info", detail);
    }

    public void info(Object detail, Object obj) {
        log("info", detail, obj);
    }

    public void error(Object detail) {
        log("error", detail);
    }

    private void log(String tag, Object... details) {
        LogEvent evt = new LogEvent(this, tag);
        for (Object detail : details) {
            evt.addMessage(detail);
        }
        Logger.log(evt);
    }
}
