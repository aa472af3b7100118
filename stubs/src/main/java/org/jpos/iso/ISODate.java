/*
 * Stand-in for the jPOS type of this name: jPOS itself is not used here. It holds only the
 * members that this project and the stand-in Q2 call.
 */
package org.jpos.iso;

import java.text.SimpleDateFormat;
import java.util.Date;

public class ISODate {
    public static String formatDate(Date d, String pattern) {
        return new SimpleDateFormat(pattern).format(d);
    }
}
