/*
 * Stand-in for the jPOS type of this name: jPOS itself is not used here. It holds only the
 * members that this project and the stand-in Q2 call.
 */
package org.jpos.util;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.jpos.iso.ISODate;

public class LogEvent {
    private final LogSource source;
    private final String tag;
    private final List<Object> payload = new ArrayList<>();

    public LogEvent(LogSource source, String tag) {
        this.source = source;
        this.tag = tag;
    }

    public void addMessage(Object msg) {
        payload.add(msg);
    }

    public void addMessage(String tagname, Object msg) {
        payload.add(tagname + "=" + msg);
    }

    public LogSource getSource() {
        return source;
    }

    /** One line: time, logger, realm, tag and the messages. */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(ISODate.formatDate(new Date(), "yyyy-MM-dd HH:mm:ss.SSS"));
        sb.append(" [").append(source.getLogger().getName()).append(' ').append(source.getRealm())
          .append("] ").append(tag);
        for (Object msg : payload) {
            sb.append(' ').append(msg);
        }
        return sb.toString();
    }
}
