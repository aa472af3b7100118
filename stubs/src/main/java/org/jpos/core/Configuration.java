/*
 * Stand-in for the jPOS type of this name: jPOS itself is not used here. It holds only the
 * members that this project and the stand-in Q2 call.
 */
package org.jpos.core;

import java.util.Properties;

import org.jdom.Element;

public class Configuration {
    private final Properties props = new Properties();

    /** Reads the &lt;property name value/&gt; children of a descriptor element. */
    public Configuration(Element e) {
        for (Object o : e.getChildren("property")) {
            Element p = (Element) o;
            props.setProperty(p.getAttributeValue("name"), p.getAttributeValue("value", ""));
        }
    }

    /** @return the value, or "" when the property is absent */
    public String get(String name) {
        return get(name, "");
    }

    public String get(String name, String def) {
        return props.getProperty(name, def);
    }

    public int getInt(String name, int def) {
        return Integer.parseInt(get(name, Integer.toString(def)).trim());
    }

    public long getLong(String name, long def) {
        return Long.parseLong(get(name, Long.toString(def)).trim());
    }

    public boolean getBoolean(String name, boolean def) {
        return Boolean.parseBoolean(get(name, Boolean.toString(def)).trim());
    }
}
