/*
 * Stand-in for the jPOS type of this name: jPOS itself is not used here. It holds only the
 * members that this project and the stand-in Q2 call.
 */
package org.jpos.iso;

import java.util.Map;
import java.util.TreeMap;

/** An ISO-8583 message as its fields' string values; field 0 is the MTI. */
public class ISOMsg {
    private final Map<Integer, String> fields = new TreeMap<>();

    public void set(int fldno, String value) {
        // A null value is kept as an entry here; jPOS unsets the field instead.
        fields.put(fldno, value);
    }

    public String getString(int fldno) {
        return fields.get(fldno);
    }

    /** @return the fields in number order */
    public Map<Integer, String> getChildren() {
        return fields;
    }
}
