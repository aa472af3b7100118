/*
 * Stand-in for the jPOS type of this name: jPOS itself is not used here. It holds only the
 * members that this project and the stand-in Q2 call.
 */
package org.jpos.iso;

import java.util.Arrays;
import java.util.HexFormat;

public class ISOUtil {
    private static final HexFormat HEX = HexFormat.of().withUpperCase();

    /** @return upper case hex */
    public static String hexString(byte[] b) {
        return HEX.formatHex(b);
    }

    /** An odd length reads as if a "0" led it: "1234FFF" gives 01 23 4F FF. */
    public static byte[] hex2byte(String s) {
        return HEX.parseHex(s.length() % 2 == 0 ? s : "0" + s);
    }

    /** @return the first length bytes */
    public static byte[] trim(byte[] array, int length) {
        // A length past the array pads zeros here; jPOS ISOUtil.trim throws instead.
        return Arrays.copyOf(array, length);
    }

    public static byte[] xor(byte[] op1, byte[] op2) {
        byte[] result = new byte[Math.min(op1.length, op2.length)];
        for (int i = 0; i < result.length; i++) {
            result[i] = (byte) (op1[i] ^ op2[i]);
        }
        return result;
    }

    public static String zeropad(long l, int len) {
        return String.format("%0" + len + "d", l);
    }

    public static byte[] concat(byte[] array1, byte[] array2) {
        byte[] result = Arrays.copyOf(array1, array1.length + array2.length);
        System.arraycopy(array2, 0, result, array1.length, array2.length);
        return result;
    }

    /** @return e.g. "1d 02:03:04" */
    public static String millisToString(long millis) {
        long s = millis / 1000;
        return String.format("%dd %02d:%02d:%02d", s / 86400, s / 3600 % 24, s / 60 % 60, s % 60);
    }
}
