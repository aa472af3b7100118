/*
 * Stand-in for the SJL22 hardware security module, a device that is not here. A TCP server for
 * the commands SJL22Adapter sends, doing the cryptography with javax.crypto under a test LMK.
 * Each frame, both ways, is a 2-byte big-endian length and ASCII text; a reply is the command's
 * code with its second character plus one, a 2-digit status (00 good) and the payload.
 * Start: java sjl22.SJL22StandIn <port>
 */
package sjl22;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.HexFormat;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.lang.StringUtils;
import org.jpos.iso.ISOUtil;

public class SJL22StandIn {
    private static final HexFormat HEX = HexFormat.of().withUpperCase();
    /** The test LMK, double length: a key "under LMK" is 3DES-ECB(LMK, clear key). */
    private static final byte[] LMK = HEX.parseHex("0123456789ABCDEFFEDCBA9876543210");
    private static final SecureRandom RANDOM = new SecureRandom();

    public static void main(String[] args) throws IOException {
        listen(new ServerSocket(Integer.parseInt(args[0])));
    }

    /** Serves each connection on a thread of its own until the server socket closes. */
    public static void listen(ServerSocket server) {
        try {
            while (true) {
                Socket s = server.accept();
                new Thread(() -> serve(s), "sjl22-" + s.getPort()).start();
            }
        } catch (IOException e) {
            // closed
        }
    }

    private static void serve(Socket s) {
        try (s) {
            DataInputStream in = new DataInputStream(s.getInputStream());
            OutputStream out = s.getOutputStream();
            while (true) {
                byte[] cmd = new byte[in.readUnsignedShort()];
                in.readFully(cmd);
                byte[] reply = answer(new String(cmd, StandardCharsets.US_ASCII)).getBytes(StandardCharsets.US_ASCII);
                // one write, so the client reads the frame in one piece
                out.write(ByteBuffer.allocate(2 + reply.length).putShort((short) reply.length).put(reply).array());
            }
        } catch (IOException e) {
            // the client closed
        }
    }

    /** @return the reply to one command; status 15 for an unknown command or an unreadable field */
    private static String answer(String cmd) {
        String code = cmd.substring(0, 2);
        String reply = code.charAt(0) + String.valueOf((char) (code.charAt(1) + 1));
        try {
            return reply + "00" + execute(code, new Fields(cmd));
        } catch (RuntimeException | GeneralSecurityException e) {
            return reply + "15";
        }
    }

    private static String execute(String code, Fields f) throws GeneralSecurityException {
        switch (code) {
            case "A0": { // random key
                f.take(4);
                byte[] key = new byte[f.scheme() / 2];
                RANDOM.nextBytes(key);
                return keyUnderLmk(key);
            }
            case "A5": { // clear key
                f.take(3);
                int length = f.scheme();
                f.take(2);
                return keyUnderLmk(f.hex(length));
            }
            case "BU": { // check value
                f.take(2);
                int length = 16 * (Integer.parseInt(f.take(1)) + 1);
                return HEX.formatHex(checkValue(fromLmk(f.hex(length))));
            }
            case "FK":
                f.take(1);
            case "FC": case "MI": case "FA": case "BY": case "F2": case "F0": { // import under a KEK
                byte[] kek = fromLmk(f.key());
                byte[] key = ecb(Cipher.DECRYPT_MODE, kek, f.key());
                f.take(2); // ';' and the KEK's scheme
                return keyUnderLmk(cycle(key, f.scheme() / 2));
            }
            case "A8":
                f.take(3);
            case "AG": case "AE": { // export under a KEK
                byte[] kek = fromLmk(f.key());
                byte[] key = fromLmk(f.key());
                f.skip(';');
                int length = f.scheme();
                return letter(length) + HEX.formatHex(ecb(Cipher.ENCRYPT_MODE, kek, cycle(key, length / 2)));
            }
            case "BA": { // PIN under LMK
                String pin = f.take(7);
                return addAccountDigits(pin, f.take(12), 1);
            }
            case "NG": { // PIN under LMK back to the clear PIN
                String account = f.take(12);
                return addAccountDigits(f.take(7), account, -1);
            }
            case "JE": case "JC": { // PIN block under a key to PIN under LMK
                byte[] key = fromLmk(f.key());
                byte[] block = ecb(Cipher.DECRYPT_MODE, key, f.hex(16));
                String format = f.take(2);
                String account = f.take(12);
                return addAccountDigits(StringUtils.rightPad(clearPin(block, account, format), 7, 'F'), account, 1);
            }
            case "JG": { // PIN under LMK to PIN block under a key
                byte[] key = fromLmk(f.key());
                String format = f.take(2);
                String account = f.take(12);
                String pin = addAccountDigits(f.take(7), account, -1).replace("F", "");
                return HEX.formatHex(ecb(Cipher.ENCRYPT_MODE, key, pinBlock(pin, account, format)));
            }
            case "BL": { // clear PIN to PIN block under a key
                byte[] key = fromLmk(f.key());
                String format = f.take(2);
                String pin = f.take(7).replace("F", "");
                return HEX.formatHex(ecb(Cipher.ENCRYPT_MODE, key, pinBlock(pin, f.take(12), format)));
            }
            case "CC": case "CA": { // PIN block from key 1 to key 2
                byte[] key1 = fromLmk(f.key());
                byte[] key2 = fromLmk(f.key());
                f.take(2);
                byte[] block = ecb(Cipher.DECRYPT_MODE, key1, f.hex(16));
                String from = f.take(2);
                String to = f.take(2);
                String account = f.take(12);
                String pin = clearPin(block, account, from);
                return String.format("%02d", pin.length())
                        + HEX.formatHex(ecb(Cipher.ENCRYPT_MODE, key2, pinBlock(pin, account, to)));
            }
            case "M1": case "MS": case "MA": case "8R": { // CBC-MAC
                f.take(code.equals("MS") ? 4 : code.equals("MA") ? 0 : 2);
                byte[] key = fromLmk(f.key());
                byte[] data = switch (code) {
                    case "M1" -> f.hex(Integer.parseInt(f.take(4)));
                    case "MS" -> f.hex(Integer.parseInt(f.take(4), 16) * 2);
                    case "8R" -> f.hex(Integer.parseInt(f.take(3), 16));
                    default -> HEX.parseHex(f.rest());
                };
                return HEX.formatHex(mac(key, data));
            }
            default:
                throw new IllegalArgumentException("unknown command " + code);
        }
    }

    /** Reads a command's fields left to right, after its 2-character code. */
    private static final class Fields {
        private final String cmd;
        private int pos = 2;

        Fields(String cmd) {
            this.cmd = cmd;
        }

        String take(int n) {
            pos += n;
            return cmd.substring(pos - n, pos);
        }

        String rest() {
            return take(cmd.length() - pos);
        }

        byte[] hex(int digits) {
            return HEX.parseHex(take(digits));
        }

        void skip(char c) {
            if (pos < cmd.length() && cmd.charAt(pos) == c) {
                pos++;
            }
        }

        /** @return the hex length of the scheme letter read: Z 16, X 32, Y 48 */
        int scheme() {
            int length = hexLength(take(1).charAt(0));
            if (length == 0) {
                throw new IllegalArgumentException("scheme " + cmd.charAt(pos - 1));
            }
            return length;
        }

        /** A key field: a scheme letter and its hex, or 16 hex digits with no letter. */
        byte[] key() {
            int length = hexLength(cmd.charAt(pos));
            return length == 0 ? hex(16) : hex(scheme());
        }
    }

    private static int hexLength(char scheme) {
        return "ZXY".indexOf(scheme) * 16 + 16;
    }

    /** The letter of a key in a reply: none for a single-length key. */
    private static String letter(int hexLength) {
        return hexLength == 16 ? "" : String.valueOf("ZXY".charAt(hexLength / 16 - 1));
    }

    /** @return the key repeated or cut to n bytes: K becomes K|K, K1|K2 becomes K1|K2|K1 */
    private static byte[] cycle(byte[] key, int n) {
        byte[] out = new byte[n];
        for (int i = 0; i < n; i++) {
            out[i] = key[i % key.length];
        }
        return out;
    }

    private static byte[] ecb(int mode, byte[] key, byte[] data) throws GeneralSecurityException {
        Cipher c = Cipher.getInstance("DESede/ECB/NoPadding");
        c.init(mode, new SecretKeySpec(cycle(key, 24), "DESede"));
        return c.doFinal(data);
    }

    private static byte[] fromLmk(byte[] keyUnderLmk) throws GeneralSecurityException {
        return ecb(Cipher.DECRYPT_MODE, LMK, keyUnderLmk);
    }

    private static byte[] checkValue(byte[] clearKey) throws GeneralSecurityException {
        return ecb(Cipher.ENCRYPT_MODE, clearKey, new byte[8]);
    }

    /** @return scheme letter, key under LMK and its check value */
    private static String keyUnderLmk(byte[] clearKey) throws GeneralSecurityException {
        return letter(clearKey.length * 2) + HEX.formatHex(ecb(Cipher.ENCRYPT_MODE, LMK, clearKey))
                + HEX.formatHex(checkValue(clearKey));
    }

    /** ISO 9797-1 CBC-MAC with zero padding. */
    private static byte[] mac(byte[] key, byte[] data) throws GeneralSecurityException {
        Cipher c = Cipher.getInstance("DESede/CBC/NoPadding");
        c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(cycle(key, 24), "DESede"), new IvParameterSpec(new byte[8]));
        byte[] out = c.doFinal(Arrays.copyOf(data, (data.length + 7) / 8 * 8));
        return Arrays.copyOfRange(out, out.length - 8, out.length);
    }

    /**
     * A PIN under LMK: each of the 7 digits plus (sign 1) the account digit at its place, mod 16;
     * sign -1 takes it back.
     */
    private static String addAccountDigits(String pin, String account, int sign) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < 7; i++) {
            int d = Character.digit(pin.charAt(i), 16) + sign * Character.digit(account.charAt(i), 16);
            sb.append(Character.toUpperCase(Character.forDigit((d + 16) % 16, 16)));
        }
        return sb.toString();
    }

    /** ISO format 0/1 as SJL22Adapter.calculatePINBlock lays it out: "0", length, PIN, F fill, xor "0000" + account. */
    private static byte[] pinBlock(String pin, String account, String format) {
        checkFormat(format);
        String block = StringUtils.rightPad("0" + Integer.toHexString(pin.length()) + pin, 16, 'F');
        return ISOUtil.xor(HEX.parseHex(block), HEX.parseHex("0000" + account));
    }

    private static String clearPin(byte[] block, String account, String format) {
        checkFormat(format);
        String clear = HEX.formatHex(ISOUtil.xor(block, HEX.parseHex("0000" + account)));
        return clear.substring(2, 2 + Integer.parseInt(clear.substring(0, 2), 16));
    }

    private static void checkFormat(String format) {
        if (!format.equals("00") && !format.equals("01")) {
            throw new IllegalArgumentException("PIN block format " + format);
        }
    }
}
