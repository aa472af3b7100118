/*
 * Runs SJL22Adapter against a device on a local port, reached through an SMAdaptor that Q2 deploys
 * once for the whole class. The device's server socket is wrapped so the test can record each
 * accepted connection and make replies arrive in two pieces. The tests cover key generation,
 * export and import, MACs checked against a local 3DES CBC-MAC, PIN encrypt, export, import and
 * translate, PIN block layouts, error statuses and refused key pairs.
 */
package org.jpos.ext.hsm;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.jpos.ext.Deploy;
import org.jpos.iso.ISOUtil;
import org.jpos.security.EncryptedPIN;
import org.jpos.security.SMException;
import org.jpos.security.SecureDESKey;
import org.jpos.util.NameRegistrar;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import sjl22.SJL22StandIn;

/** One class: SJL22Client keeps one pool for the whole JVM, and the first configuration wins. */
class SJL22AdapterTest {
    private static final String ACCOUNT = "4000001234567899";
    @TempDir
    static Path dir;
    private static SJL22Adapter hsm;
    /** The device's side of each connection, and whether its replies go out in two pieces. */
    private static final List<Socket> connections = new CopyOnWriteArrayList<>();
    /**
     * Volatile because the test thread sets it while the device's thread reads it when writing
     * replies.
     */
    private static volatile boolean split;

    @BeforeAll
    static void deploy() throws Exception {
        // Overriding accept makes each accepted socket a subclass whose output stream can split
        // replies, and keeps a handle on it for closing later.
        ServerSocket device = new ServerSocket(0) {
            @Override
            public Socket accept() throws IOException {
                Socket s = new Socket() {
                    @Override
                    public OutputStream getOutputStream() throws IOException {
                        // Only whole-array writes pass through this split. With split set, the
                        // first three bytes go out and are flushed, and after 50 ms the rest
                        // follows, so the adapter has to put one reply together from more than one
                        // read.
                        return new FilterOutputStream(super.getOutputStream()) {
                            @Override
                            public void write(byte[] b) throws IOException {
                                if (split) {
                                    out.write(b, 0, 3);
                                    out.flush();
                                    try {
                                        Thread.sleep(50);
                                    } catch (InterruptedException e) {
                                        throw new IOException(e);
                                    }
                                    out.write(b, 3, b.length - 3);
                                } else {
                                    out.write(b);
                                }
                            }
                        };
                    }
                };
                // implAccept connects the custom socket to the pending connection; without it
                // accept would hand back an unconnected socket.
                implAccept(s);
                connections.add(s);
                return s;
            }
        };
        Thread t = new Thread(() -> SJL22StandIn.listen(device));
        t.setDaemon(true);
        t.start();
        Deploy.q2(dir,
                "<hsm class='org.jpos.q2.security.SMAdaptor' logger='Q2' name='hsm-test'>"
                        + "<property name='impl' value='org.jpos.ext.hsm.SJL22Adapter'/>"
                        + "<property name='port' value='" + device.getLocalPort() + "'/></hsm>");
        hsm = (SJL22Adapter) NameRegistrar.get("s-m-adapter.hsm-test");
    }

    /** 3DES (K1 K2 K1) CBC with a zero IV over the zero-padded data. */
    private static byte[] cbc(byte[] key, byte[] data) throws Exception {
        // For a 16-byte key K1K2, the 24-byte DESede key is the key plus a copy of its first 8
        // bytes. Padding rounds up to a multiple of 8: the 28-byte message below becomes
        // (28+7)/8*8 = 32 bytes.
        Cipher c = Cipher.getInstance("DESede/CBC/NoPadding");
        c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(ISOUtil.concat(key, Arrays.copyOf(key, 8)), "DESede"),
                new IvParameterSpec(new byte[8]));
        return c.doFinal(Arrays.copyOf(data, (data.length + 7) / 8 * 8));
    }

    @Test
    void generateKeyGivesADoubleLengthKeyWithCheckValue() throws Exception {
        SecureDESKey zpk = hsm.generateKey((short) 128, "ZPK");
        assertEquals(16, zpk.getKeyBytes().length);
        assertArrayEquals(ISOUtil.trim(hsm.generateKeyCheckValue(zpk), 4), zpk.getKeyCheckValue());
    }

    @Test
    void importOfAnExportedKeyGivesTheSameKey() throws Exception {
        for (String[] pair : new String[][] {{"ZPK", "ZMK"}, {"TAK", "TMK"}}) {
            SecureDESKey key = hsm.generateKey((short) 128, pair[0]);
            SecureDESKey kek = hsm.generateKey((short) 128, pair[1]);
            // Each type is exported under its key-encrypting key and imported back under the same
            // one; bytes and check value must match.
            SecureDESKey imported = hsm.importKey((short) 128, pair[0], hsm.exportKey(key, kek), kek, true);
            assertArrayEquals(key.getKeyBytes(), imported.getKeyBytes(), pair[0]);
            assertArrayEquals(key.getKeyCheckValue(), imported.getKeyCheckValue(), pair[0]);
        }
    }

    @Test
    void macsOfAClearKeyUnderLmkMatchACbcMac() throws Exception {
        byte[] clear = ISOUtil.hex2byte("0123456789ABCDEFFEDCBA9876543210");
        SecureDESKey zak = hsm.encryptToLMK((short) 128, "ZAK", new SecretKeySpec(clear, "DESede"));
        // The check value of the key taken under the LMK is the first 4 bytes of encrypting one
        // zero block with the clear key.
        assertArrayEquals(ISOUtil.trim(cbc(clear, new byte[8]), 4), zak.getKeyCheckValue());
        byte[] data = "0200 message to authenticate".getBytes(StandardCharsets.US_ASCII);
        byte[] cbc = cbc(clear, data);
        // The MAC is the last 8-byte block of the CBC output, and all four MAC methods must give
        // it for this key and data.
        byte[] mac = Arrays.copyOfRange(cbc, cbc.length - 8, cbc.length);
        assertArrayEquals(mac, hsm.generateCBC_MAC(data, zak));
        assertArrayEquals(mac, hsm.generateANSIX99_MAC(data, zak));
        assertArrayEquals(mac, hsm.generateUnpayV1_MACImpl(data, zak));
        assertArrayEquals(mac, hsm.generate8R_MAC(data, zak));
    }

    @Test
    void pinsComeBackThroughEncryptExportImportAndTranslate() throws Exception {
        EncryptedPIN underLmk = hsm.encryptPIN("1234", ACCOUNT);
        assertEquals("1234", hsm.decryptPIN(underLmk));
        SecureDESKey zpk1 = hsm.generateKey((short) 128, "ZPK");
        SecureDESKey zpk2 = hsm.generateKey((short) 128, "ZPK");
        SecureDESKey tpk = hsm.generateKey((short) 128, "TPK");
        EncryptedPIN underZpk1 = hsm.exportPIN(underLmk, zpk1, (byte) 1);
        assertEquals("1234", hsm.decryptPIN(hsm.importPIN(underZpk1, zpk1)));
        // Rebuilt from only the block's hex text and the account, it must import to the same PIN
        // as the adapter's own object.
        EncryptedPIN fromCard = new EncryptedPIN(ISOUtil.hexString(underZpk1.getPINBlock()), (byte) 1, ACCOUNT, false);
        assertEquals("1234", hsm.decryptPIN(hsm.importPIN(fromCard, zpk1)));
        EncryptedPIN underZpk2 = hsm.translatePIN(underZpk1, zpk1, zpk2, (byte) 1);
        assertEquals("1234", hsm.decryptPIN(hsm.importPIN(underZpk2, zpk2)));
        EncryptedPIN underTpk = hsm.exportPIN(underLmk, tpk, (byte) 1);
        assertEquals("1234", hsm.decryptPIN(hsm.importPIN(underTpk, tpk)));
    }

    @Test
    void anErrorStatusIsAnSMExceptionWithItsCode() {
        SMException e = assertThrows(SMException.class, () -> hsm.generateKey((short) 128, "XXX"));
        // An unknown key type makes the device return an error status, and its code must appear in
        // the message.
        assertTrue(e.getMessage().contains("15"), e.getMessage());
        assertThrows(SMException.class, () -> hsm.encryptToLMK((short) 128, "XXX",
                new SecretKeySpec(new byte[16], "DESede")));
    }

    @Test
    void repliesInTwoPiecesAndConnectionsTheDeviceClosedAreHandled() throws Exception {
        // Reset in finally so a failure here cannot leave later tests with split replies.
        split = true;
        try {
            assertEquals(16, hsm.generateKey((short) 128, "ZPK").getKeyBytes().length);
        } finally {
            split = false;
        }
        // Closing the device side of every connection recorded so far, then pausing, makes the
        // adapter meet closed connections on its next call, which must still succeed.
        for (Socket s : connections) {
            s.close();
        }
        Thread.sleep(100);
        assertEquals(16, hsm.generateKey((short) 128, "ZPK").getKeyBytes().length);
    }

    @Test
    void generatedPinHasTheLengthAndAvoidsTheExcludes() throws Exception {
        List<String> excludes = List.of("0", "1", "2", "3", "4", "5", "6", "7", "8");
        // With nine of the ten digits excluded and length 1, the only PIN left is 9.
        assertEquals("9", hsm.decryptPIN(hsm.generatePIN(ACCOUNT, 1, excludes)));
    }

    @Test
    void calculatePINBlockLaysOutFormatsOneAndThree() throws Exception {
        // The expected format 1 block is 041234FFFFFFFFFF XOR 0000000123456789, the account field
        // being 0000 followed by the 12 digits. The format 3 block is the PIN digits padded with
        // F, with no length digit and no account.
        assertEquals("041234FEDCBA9876", ISOUtil.hexString(hsm.calculatePINBlock("1234", (byte) 1, "000123456789")));
        assertEquals("123456FFFFFFFFFF", ISOUtil.hexString(hsm.calculatePINBlock("123456", (byte) 3, "000123456789")));
        // The 16-digit account is refused where the 12 digits above were taken.
        assertThrows(SMException.class, () -> hsm.calculatePINBlock("1234", (byte) 1, ACCOUNT));
    }

    @Test
    void unsupportedPairsAreRefused() throws Exception {
        SecureDESKey zmk = hsm.generateKey((short) 128, "ZMK");
        SecureDESKey zpk = hsm.generateKey((short) 128, "ZPK");
        SecureDESKey tpk = hsm.generateKey((short) 128, "TPK");
        // Importing a CVK under a ZMK, and translating from a ZPK to a TPK, are both pairs the
        // adapter must refuse.
        assertThrows(SMException.class, () -> hsm.importKey((short) 128, "CVK", zpk.getKeyBytes(), zmk, true));
        EncryptedPIN pin = hsm.exportPIN(hsm.encryptPIN("1234", ACCOUNT), zpk, (byte) 1);
        assertThrows(SMException.class, () -> hsm.translatePIN(pin, zpk, tpk, (byte) 1));
    }
}
