/*
 * Implements the jPOS security-module adapter by turning each supported key, PIN and MAC operation
 * into a text command for one shared SJL22Client and parsing the string it sends back. Every reply
 * is read the same way: characters 2–4 hold a status code, with 00 as success, and the payload
 * starts at index 4. Keys go out as a scheme letter plus hex key under the LMK, and key type names
 * become three-character codes through KEY_MAP. setConfiguration must run before any operation,
 * because it builds the log and the static client that every command goes through. Depending on
 * the method, failure shows up either as an SMException or as a null return, and many inherited
 * operations simply throw.
 */
package org.jpos.ext.hsm;

import java.security.Key;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.apache.commons.lang.StringUtils;
import org.javatuples.Pair;
import org.jpos.core.Configuration;
import org.jpos.core.ConfigurationException;
import org.jpos.iso.ISOUtil;
import org.jpos.security.ARPCMethod;
import org.jpos.security.BaseSMAdapter;
import org.jpos.security.EncryptedPIN;
import org.jpos.security.KeySerialNumber;
import org.jpos.security.MKDMethod;
import org.jpos.security.PaddingMethod;
import org.jpos.security.SKDMethod;
import org.jpos.security.SMException;
import org.jpos.security.SecureDESKey;
import org.jpos.util.Log;
import org.jpos.util.Logger;

public class SJL22Adapter extends BaseSMAdapter {
    /**
     * Built in setConfiguration; used to log the encrypted PIN and check-value mismatches during
     * key import.
     */
    private Log log;
    /**
     * Zero strings of 16, 32 and 48 hex digits match 64-, 128- and 192-bit keys; encryptToLMK
     * appends one as padding, and importKeyImpl tests ZAK values against ZERO_16.
     */
    private static final String ZERO_16 = "0000000000000000";
    private static final String ZERO_32 = "00000000000000000000000000000000";
    private static final String ZERO_48 = "000000000000000000000000000000000000000000000000";
    /**
     * Width of the clear-PIN field and of the LMK-encrypted PIN in replies. Clear PINs are
     * right-padded with F to this width. Seven hex digits cannot fill whole bytes, so the hex form
     * of a stored block is one digit longer, and decrypt and export drop that digit.
     */
    private int HSM_PIN_LEN = 7;
    /**
     * Static, so all adapter instances in the JVM share one client, and each setConfiguration call
     * replaces it for all of them.
     */
    private static SJL22Client hsm;

    /**
     * Maps a jPOS key type name to the three-character type code placed in HSM commands; TMK, TPK
     * and PVK share the same code.
     */
    private static final Map<String, String> KEY_MAP = new HashMap<>();

    static {
        KEY_MAP.put("ZMK", "000");
        KEY_MAP.put("ZPK", "001");
        KEY_MAP.put("ZAK", "008");
        KEY_MAP.put("TMK", "002");
        KEY_MAP.put("TAK", "003");
        KEY_MAP.put("TPK", "002");
        KEY_MAP.put("PVK", "002");
        KEY_MAP.put("CVK", "402");
        KEY_MAP.put("BDK", "009");
    }

    public SJL22Adapter() {
        super();
    }

    public SJL22Adapter(Configuration cfg, Logger logger, String realm) throws ConfigurationException {
        super(cfg, logger, realm);
    }

    /**
     * Returns the shared client, which stays null until some adapter has run setConfiguration.
     */
    public static SJL22Client getHsm() {
        return hsm;
    }

    @Override
    public void setConfiguration(Configuration cfg) throws ConfigurationException {
        super.setConfiguration(cfg);
        // The log and the shared client are created only here, so every command method depends on
        // this having run first.
        log = new Log(logger, realm);
        // getInstace is given the configuration and logger, and its result overwrites the static
        // field.
        hsm = SJL22Client.getInstace(cfg, logger);
    }

    /**
     * Parses a key reply and throws on any status other than 00 or 01. A 64-bit key is the
     * first 16 hex digits of the payload. Longer keys skip one leading scheme character and take
     * 32 or 48 hex digits. Whatever follows the key is kept as the check value. For example, a
     * 128-bit payload "X" + 32 hex + cv gives key = payload[1..33] and cv = payload[33..].
     */
    private SecureDESKey getHSMSecureDESKey(String hsmRsp, short keyLength, String keyType) throws SMException {
        // Unlike the other reply parsers, this one also accepts status 01 as success.
        String respCode = hsmRsp.substring(2, 4);
        if (!"00".equals(respCode) && !"01".equals(respCode))
            throw new SMException("HSM error code: " + respCode);
        hsmRsp = hsmRsp.substring(4);
        String key = null;
        String checkvalue = null;
        if (keyLength == 64) {
            key = hsmRsp.substring(0, 16);
            checkvalue = hsmRsp.substring(16);
        } else if (keyLength == 128) {
            key = hsmRsp.substring(1, 33);
            checkvalue = hsmRsp.substring(33);
        } else {
            key = hsmRsp.substring(1, 49);
            checkvalue = hsmRsp.substring(49);
        }
        // The check value is whatever hex follows the key, of any length; encryptToLMK and
        // generateKeyImpl later replace it with a 4-byte value.
        return new SecureDESKey(keyLength, keyType, ISOUtil.hex2byte(key), ISOUtil.hex2byte(checkvalue));
    }

    /**
     * Uses the same key layout as getHSMSecureDESKey, but only status 00 counts, any other status
     * yields null instead of an exception, and data after the key is ignored.
     */
    private byte[] getHSMKeyByte(String hsmRsp, short keyLength) {
        if (!"00".equals(hsmRsp.substring(2, 4)))
            return null;
        hsmRsp = hsmRsp.substring(4);
        String key = null;
        if (keyLength == 64) {
            key = hsmRsp.substring(0, 16);
        } else if (keyLength == 128) {
            key = hsmRsp.substring(1, 33);
        } else {
            key = hsmRsp.substring(1, 49);
        }
        return ISOUtil.hex2byte(key);
    }

    /**
     * A5: encrypts a clear key under the LMK; the check value is then recalculated
     */
    public SecureDESKey encryptToLMK(short keyLength, String keyType, Key clearDESKey) throws SMException {
        // The scheme letter follows the key length: 64 gives Z, 128 gives X, 192 gives Y, and any
        // other length stays Z.
        String schema = "Z";
        if (keyLength == 128) {
            schema = "X";
        } else if (keyLength == 192) {
            schema = "Y";
        }
        // The zero padding matches the key's hex width, so a 128-bit key gets 32 zeros.
        String pad = ZERO_16;
        if (keyLength == 128) {
            pad = ZERO_32;
        } else if (keyLength == 192) {
            pad = ZERO_48;
        }
        // A5 key_type key_scheme 2 0 clear_key padding
        String cmd = "A5 " + KEY_MAP.get(keyType) + schema + " 2 0 " + ISOUtil.hexString(ISOUtil.trim(clearDESKey.getEncoded(),keyLength/8)) + pad;
        SecureDESKey lmkKey = getHSMSecureDESKey(hsm.sendCmd(cmd), keyLength, keyType);
        // The check value parsed from the reply is replaced by one recomputed through
        // generateKeyCheckValue and cut to its first 4 bytes.
        byte[] checkValue = this.generateKeyCheckValue(lmkKey);
        lmkKey.setKeyCheckValue(ISOUtil.trim(checkValue, 4));
        return lmkKey;
    }

    /**
     * Builds a clear ISO PIN block locally, with no HSM call. The account must already be the
     * 12-digit part. PINs longer than 12 digits are rejected up front, and formats 0 and 1 further
     * limit the PIN to 4–8 digits.
     */
    public byte[] calculatePINBlock(String pin, byte pinBlockFormat, String accountNumber) throws SMException {
        byte[] pinBlock = null;
        if (pin.length() > 12) {
            throw new SMException("Invalid PIN length: " + pin.length());
        }
        if (accountNumber.length() != 12) {
            throw new SMException("Invalid Account Number: " + accountNumber
                    + ". The length of the account number must be 12 (the 12 right-most digits of the account number excluding the check digit)");
        }
        switch (pinBlockFormat) {
            case 0:
            case 1:
                String block1 = null;

                // The first block is a two-digit length, the PIN, then F up to 16 hex digits; for
                // example, PIN 1234 gives 041234FFFFFFFFFF.
                switch (pin.length()) {
                    case 4:
                        block1 = "04" + pin + "FFFFFFFFFF";
                        break;

                    case 5:
                        block1 = "05" + pin + "FFFFFFFFF";
                        break;

                    case 6:
                        block1 = "06" + pin + "FFFFFFFF";
                        break;

                    case 7:
                        block1 = "07" + pin + "FFFFFFF";
                        break;
                    case 8:
                        block1 = "08" + pin + "FFFFFF";
                        break;

                    default:
                        throw new SMException("Unsupported PIN Length: " + pin.length());
                }

                byte[] block1ByteArray = ISOUtil.hex2byte(block1);

                String block2 = null;
                byte[] block2ByteArray = null;
                // The second block is 0000 plus the 12 account digits, so 123456789012 gives
                // 0000123456789012. XOR of the two 8-byte blocks is the result, and formats 0 and
                // 1 produce identical bytes here.
                block2 = "0000" + accountNumber;
                block2ByteArray = ISOUtil.hex2byte(block2);
                pinBlock = ISOUtil.xor(block1ByteArray, block2ByteArray);
                break;

            // ISO 9564-1 format-3
            case 3:
                if (pin.length() < 4 || pin.length() > 12) {
                    throw new SMException("Unsupported PIN Length: " + pin.length());
                }

                // Format 3 here is the PIN followed by F up to 16 hex digits with no account mixed
                // in; for example, 1234 becomes 1234 followed by twelve F.
                pinBlock = ISOUtil.hex2byte(pin + "FFFFFFFFFFFFFFFF".substring(pin.length(), 16));
                break;

            default:
                throw new SMException("Unsupported PIN format: " + pinBlockFormat);
        }
        return (pinBlock);
    }

    /**
     * A0 0 key-xxx flag<br>
     * response: A1 errorcode keyunderlmk checkvalue;<br>
     */
    protected SecureDESKey generateKeyImpl(short keyLength, String keyType) throws SMException {
        // Same length-to-letter choice as encryptToLMK; any length other than 128 or 192 keeps Z.
        String flag = "Z";
        switch (keyLength) {
            case 128:
                flag = "X";
                break;
            case 192:
                flag = "Y";
                break;
        }
        // A0 0 008 X
        String cmd = "A0 0 " + KEY_MAP.get(keyType) + flag;
        // As in encryptToLMK, the parsed check value is then replaced by a recomputed 4-byte one.
        SecureDESKey lmkKey = getHSMSecureDESKey(hsm.sendCmd(cmd), keyLength, keyType);
        byte[] checkValue = this.generateKeyCheckValue(lmkKey);
        lmkKey.setKeyCheckValue(ISOUtil.trim(checkValue, 4));
        return lmkKey;
    }

    /**
     * BUFF0<br>
     * response: BG 00 8145724537784397;<br>
     */
    protected byte[] generateKeyCheckValueImpl(SecureDESKey kd) throws SMException {
        // Length flag 0, 1 or 2 for 64, 128 or 192 bits; any other length sends 0.
        int flag = 0;
        switch (kd.getKeyLength()) {
            case 64:
                flag = 0;
                break;
            case 128:
                flag = 1;
                break;
            case 192:
                flag = 2;
                break;
        }
        // BUFF plus the flag, the key under LMK in hex, a semicolon and the type code from
        // KEY_MAP.
        String cmd = "BUFF" + flag + ISOUtil.hexString(kd.getKeyBytes()) + ";" + KEY_MAP.get(kd.getKeyType());
        String r = hsm.sendCmd(cmd);
        // A failing status returns null rather than throwing.
        if (!"00".equals(r.substring(2, 4)))
            return null;
        r = r.substring(4);
        String cv = null;
        // 64-bit keys yield 8 hex digits (4 bytes) and longer keys 16 hex digits (8 bytes); the
        // callers in this class cut the result to 4 bytes.
        if (kd.getKeyLength() == 64) {
            cv = r.substring(0, 8);
        } else {
            cv = r.substring(0, 16);
        }
        return ISOUtil.hex2byte(cv);
    }

    /**
     * import key under kek<br>
     *
     * <pre>
     * zpk-idx flag tak_type key scheme-kek keyunderlmk-kek;
     * cmd:    MI     0     0    z   100spk456;
     * response: MJ 00  1     0 Z000B6CE09C8B2926E6F0422C21F8125F Z3A718EC4;
     * </pre>
     */
    protected SecureDESKey importKeyImpl(short keyLength, String keyType, byte[] encryptedKey, SecureDESKey kek,
                                         boolean checkParity) throws SMException {
        // The command comes from the pair of key-encrypting key type and key type. Under a ZMK,
        // TMK, TPK and PVK use FC, TAK uses MI, ZAK uses FK 1, ZPK uses FA and ZMK uses BY. Under
        // a TMK, TAK uses F2 and TPK uses F0. Any other pair throws before anything is sent.
        String cmd = null;
        if ("ZMK".equals(kek.getKeyType())) {
            if ("TMK".equals(keyType) || "TPK".equals(keyType)
                    || "PVK".equals(keyType)) {
                cmd = "FC ";
            } else if ("TAK".equals(keyType)) {
                cmd = "MI ";
            } else if ("ZAK".equals(keyType)) {
                cmd = "FK 1";
            } else if ("ZPK".equals(keyType)) {
                cmd = "FA ";
            } else if ("ZMK".equals(keyType)) {
                cmd = "BY ";
            } else {
                throw new SMException("unsupport this method");
            }
        } else if ("TMK".equals(kek.getKeyType())) {
            if ("TAK".equals(keyType)) {
                cmd = "F2 ";
            } else if ("TPK".equals(keyType)) {
                cmd = "F0 ";
            } else {
                throw new SMException("unsupport this method");
            }
        } else {
            throw new SMException("unsupport this method");
        }

        // This letter precedes the encrypted key to mark its length and is repeated near the end
        // of the command.
        String flag = "Z";
        if (128 == keyLength) {
            flag = "X";
        } else if (192 == keyLength) {
            flag = "Y";
        }
        String encryptedKeyStr = ISOUtil.hexString(encryptedKey);
        // A ZAK whose hex ends in 16 zeros is sent as its first 16 hex digits with no scheme
        // letter. For example, 32 hex digits whose last 16 are zero become a single-length value,
        // and the trailing letter then falls back to X.
        if ("ZAK".equals(keyType) && encryptedKeyStr.endsWith(ZERO_16)) {
            encryptedKeyStr = encryptedKeyStr.substring(0, 16);
            flag = "";
        }

        StringBuilder cmdBuild = new StringBuilder(cmd);
        // Order: kek scheme and kek under LMK, the flag and the encrypted key, a semicolon, the
        // kek scheme again, the flag (or X when empty), and 0.
        cmdBuild.append(kek.getScheme().name()).append(ISOUtil.hexString(kek.getKeyBytes())).append(flag)
                .append(encryptedKeyStr).append(";").append(kek.getScheme().name()).append("".equals(flag)? "X" : flag).append("0");
        // The reply is parsed with the caller's keyLength, and statuses other than 00 or 01 throw.
        SecureDESKey key = getHSMSecureDESKey(hsm.sendCmd(cmdBuild.toString()), keyLength, keyType);
        //校验对称密钥
        if (checkParity) {
            // Only the leading part of the HSM's check value, as long as the recomputed one, is
            // compared. A mismatch logs both values and throws. A match stores the recomputed
            // value cut to 4 bytes. Without checkParity, the HSM's own check value is kept.
            String keyCV = ISOUtil.hexString(key.getKeyCheckValue());
            byte[] cv = this.generateKeyCheckValue(key);
            String cvStr = ISOUtil.hexString(cv);
            if (!cvStr.equals(keyCV.substring(0,cvStr.length()))) {
                log.info("key checkvalue:" + keyCV + ", gen checkvalue:" + cvStr);
                throw new SMException("Parity not adjusted");
            }
            key.setKeyCheckValue(ISOUtil.trim(cv, 4));
        }
        return key;
    }

    /**
     * A8: key export<br>
     * 请求参数:<br>
     *
     * <pre>
     * 源密钥16位zmk-idx scheme-00  keyunderlmk-0a+keyunderlmk
     * 目标密钥方案为0Xzak scheme-0a keyunderlmk0Xzak
     * </pre>
     *
     * cmd: A8 008Z0A+keyunderlmk 0X0A +keyunderlmk0X;<br>
     * response:A9 errorcode 0X+keyunderlmk;<br>
     */
    protected byte[] exportKeyImpl(SecureDESKey key, SecureDESKey kek) throws SMException {
        // The kek scheme is read once and used in both supported branches.
        String scheme = kek.getScheme().name();
        String cmd = null;
        if ("ZMK".equals(kek.getKeyType())) {
            // ZMK branch: A8, the key's type code, kek scheme and kek, key scheme and key, then
            // the key scheme again, with no semicolon.
            StringBuilder cmdBuilder = new StringBuilder("A8");
            cmdBuilder.append(KEY_MAP.get(key.getKeyType()));
            cmdBuilder.append(scheme).append(ISOUtil.hexString(kek.getKeyBytes()));
            cmdBuilder.append(key.getScheme().name()).append(ISOUtil.hexString(key.getKeyBytes()));
            cmdBuilder.append(key.getScheme().name());
            // Parsed by getHSMKeyByte using the exported key's length, so a failing status returns
            // null rather than throwing.
            return getHSMKeyByte(hsm.sendCmd(cmdBuilder.toString()), key.getKeyLength());
        } else if ("TMK".equals(kek.getKeyType())) {
            if ("TAK".equals(key.getKeyType())) {
                cmd = "AG";
            } else if ("TPK".equals(key.getKeyType())) {
                cmd = "AE";
            } else {
                throw new SMException("unsupport this method");
            }
            // TMK branch: AG for a TAK or AE for a TPK, kek scheme and kek, key scheme and key,
            // then a semicolon, key scheme, kek scheme and 0.
            StringBuilder cmdBuilder = new StringBuilder(cmd);
            cmdBuilder.append(scheme).append(ISOUtil.hexString(kek.getKeyBytes()));
            // key
            cmdBuilder.append(key.getScheme().name()).append(ISOUtil.hexString(key.getKeyBytes()));
            cmdBuilder.append(";").append(key.getScheme().name()).append(scheme).append("0");
            return getHSMKeyByte(hsm.sendCmd(cmdBuilder.toString()), key.getKeyLength());
        } else {
            throw new SMException("Operation not supported in: " + this.getClass().getName());
        }
    }

    /**
     * Encrypt PIN<br>
     * BA + clear pin  12位M+卡號:<br>
     * Response: BB 00 encrypt-pin<br>
     */
    protected EncryptedPIN encryptPINImpl(String pin, String accountNumber) throws SMException {
        StringBuilder cmdBuilder = new StringBuilder("BA");
        //需要加入padding为7位，否则生成的pinblock认为PIN是小于7位的
        cmdBuilder.append(StringUtils.rightPad(pin, HSM_PIN_LEN,"F")).append(accountNumber);
        // For example, PIN 1234 is sent as 1234FFF followed by the account.
        String r = hsm.sendCmd(cmdBuilder.toString());
        if (r.substring(2, 4).equals("00")) { // PIN encrypted successfully
            // The HSM_PIN_LEN characters after the status are the PIN under the LMK, stored as
            // format 1 with the account as given; a failing status returns null.
            r = r.substring(4,4+HSM_PIN_LEN);
            log.info("encrypt pin", r);
            return new EncryptedPIN(r, (byte) 1, accountNumber, false);
        }
        return null;
    }

    /**
     * NG 12位M+卡號 07位PIN 块:<br>
     * Response: NH 00 000 0000000000000000;<br>
     */
    protected String decryptPINImpl(EncryptedPIN pinUnderLmk) throws SMException {
        StringBuilder cmdBuilder = new StringBuilder("NG");
        String accountNumber = pinUnderLmk.getAccountNumber();
        // Longer account numbers are cut to their 12-digit part; shorter ones are sent as they
        // are.
        if (accountNumber.length() > 12) {
            accountNumber = EncryptedPIN.extractAccountNumberPart(accountNumber);
        }
        String pinBlock = ISOUtil.hexString(pinUnderLmk.getPINBlock());
        // Dropping the extra leading digit brings the block back to HSM_PIN_LEN digits, so
        // rightPad only fills a shorter block.
        if(HSM_PIN_LEN % 2 != 0){
            pinBlock = pinBlock.substring(1);
        }
        cmdBuilder.append(accountNumber).append(StringUtils.rightPad(pinBlock, HSM_PIN_LEN,"F"));
        String r = hsm.sendCmd(cmdBuilder.toString());
        //如果pin = 7位，但是最后一位不是f，认为是pin的最后一位，避免出现9999的pin，最后变成了999
        if (r.substring(2, 4).equals("00"))
            return r.substring(4,4+HSM_PIN_LEN).replaceAll("F", "");
        return null;
    }

    /**
     * JE 1 Z zpk 00 12位M+卡號 07位PIN 块:<br>
     * JC 1 Z tpk-zmkidx 0 12位M+卡號 07位PIN 块 ;<br>
     */
    protected EncryptedPIN importPINImpl(EncryptedPIN pinUnderKd1, SecureDESKey kd1) throws SMException {
        EncryptedPIN pinUnderLmk = null;
        String cmd = null;
        // ZPK uses JE and TPK uses JC; any other key type throws.
        if ("ZPK".equals(kd1.getKeyType())) {
            cmd = "JE";
        } else if ("TPK".equals(kd1.getKeyType())) {
            cmd = "JC";
        } else {
            throw new SMException("unsupport this method");
        }
        StringBuilder cmdBuilder = new StringBuilder(cmd);
        cmdBuilder.append(kd1.getScheme().name());
        cmdBuilder.append(ISOUtil.hexString(kd1.getKeyBytes()));
        cmdBuilder.append(ISOUtil.hexString(pinUnderKd1.getPINBlock()));
        // The format byte is written as two hex digits, so format 1 becomes 01.
        cmdBuilder.append(ISOUtil.hexString(new byte[]{pinUnderKd1.getPINBlockFormat()}));
        // The HSM field holds 12 account digits, so a longer number is sent as its 12-digit part.
        // The result marks the number for extraction only when it is longer than 12.
        String accountNumber = pinUnderKd1.getAccountNumber();
        if (accountNumber.length() > 12) {
            accountNumber = EncryptedPIN.extractAccountNumberPart(accountNumber);
        }
        cmdBuilder.append(accountNumber);
        String r = hsm.sendCmd(cmdBuilder.toString());
        if (r.substring(2, 4).equals("00")) { // PIN encrypted successfully
            // Everything after the status is taken as the block under the LMK; a failing status
            // leaves the result null.
            r = r.substring(4);
            pinUnderLmk = new EncryptedPIN(r, pinUnderKd1.getPINBlockFormat(), pinUnderKd1.getAccountNumber(),
                    pinUnderKd1.getAccountNumber().length() > 12);
        }
        return pinUnderLmk;
    }

    /**
     * Export PIN<br>
     * CMD: JG 1 Z zpk 0 12位s+卡號 07位PIN 块 ;<br>
     * CMD: BL 1 Z tpk-zmkidx 0 12位s+卡號 07位PIN 块 12位M+卡號 ;<br>
     */
    protected EncryptedPIN exportPINImpl(EncryptedPIN pinUnderLmk, SecureDESKey kd2, byte destinationPINBlockFormat) throws SMException {
        EncryptedPIN exportedPIN = null;
        // The 12-digit account goes into the command and also into the returned EncryptedPIN in
        // both branches.
        String accountNumber = pinUnderLmk.getAccountNumber();
        if (accountNumber.length() > 12) {
            accountNumber = EncryptedPIN.extractAccountNumberPart(accountNumber);
        }
        if ("ZPK".equals(kd2.getKeyType())) {
            String pinBlock = ISOUtil.hexString(pinUnderLmk.getPINBlock());
            if(HSM_PIN_LEN % 2 != 0){
                pinBlock = pinBlock.substring(1);
            }
            // Format 0 is changed to 1 for both the command and the label on the result.
            if(destinationPINBlockFormat == 0){
                destinationPINBlockFormat = 1;
            }
            StringBuilder cmdBuilder = new StringBuilder("JG");
            cmdBuilder.append(kd2.getScheme().name());
            cmdBuilder.append(ISOUtil.hexString(kd2.getKeyBytes()));
            cmdBuilder.append(ISOUtil.hexString(new byte[]{destinationPINBlockFormat}));
            // Order here is format, account, then block, unlike importPINImpl, where the block
            // comes before the format and account.
            cmdBuilder.append(accountNumber).append(pinBlock);
            String str_resp = hsm.sendCmd(cmdBuilder.toString());
            if (str_resp.substring(2, 4).equals("00")) {
                String r = str_resp.substring(4);
                exportedPIN = new EncryptedPIN(r, destinationPINBlockFormat, accountNumber, false);
            }
            return exportedPIN;
        } else if ("TPK".equals(kd2.getKeyType())) {
            // The TPK branch recovers the clear PIN through decryptPIN, which is a separate HSM
            // round trip, and then encrypts it again with BL.
            String clearPin = this.decryptPIN(pinUnderLmk);
            StringBuilder cmdBuilder = new StringBuilder("BL");
            cmdBuilder.append(kd2.getScheme().name());
            cmdBuilder.append(ISOUtil.hexString(kd2.getKeyBytes()));
            // The stored PIN's own format is sent here, while the result is labelled with
            // destinationPINBlockFormat exactly as the caller passed it.
            cmdBuilder.append(ISOUtil.hexString(new byte[]{pinUnderLmk.getPINBlockFormat()}));
            //补位7位pin
            cmdBuilder.append(StringUtils.rightPad(clearPin, HSM_PIN_LEN,"F"));
            cmdBuilder.append(accountNumber);
            String str_resp = hsm.sendCmd(cmdBuilder.toString());
            if (str_resp.substring(2, 4).equals("00")) {
                String r = str_resp.substring(4);
                exportedPIN = new EncryptedPIN(r, destinationPINBlockFormat, accountNumber, false);
            }
            return exportedPIN;
        } else {
            throw new SMException("unsupport this method");
        }
    }

    /**
     * 请求参数:<br>
     * 源密钥参数分两部分。第一部分是 LMK 加密的源密钥 1 （ 16H/32H/48H ），第二部分是以 LMK 对（ 14,15 ）下加密的源密钥 2 。<br>
     * 目的密钥参数也分两部分。第一部分是源密钥 1 scheme-加密方案（ Z/X/Y ），第二部分是源密钥 2 keyunderlmk-源密钥 1<br>
     * zpkunderkek2 fromformat toformat 加密方案（ Z/X/Y ）目的密钥 2 keyunderlmk-源密钥 1 encrypted-PIN-Block 12位M+卡號<br>
     * cmd:    CC Zzpkunderkek1 scheme-Zzpkunderkek2 12nim8l0elec0E30644E35M;<br>
     * response:CD 00  encrypted-PIN-Block；<br>
     * cmd: CA Zzmkunderkek1 scheme-Ztpkunderkek2 1X30644E35M;<br>
     * response:CB 01  encrypted-PIN-Block;<br>
     * <br>
     * Error code for command<br>
     * 00 no error<br>
     * 10 source PIN block format not 01<br>
     * 11 destination PIN block format not 00 or 01<br>
     * 12 PIN block format not 01<br>
     * 13 Invalid account number<br>
     * 14 PIN invalid<br>
     * 15 Incoming key flag invalid<br>
     * 20 Incoming key invalid<br>
     * 25 Incoming key parity error<br>
     * 26 Preferred key parity error<br>
     * 27 Outgoing key invalid<br>
     */
    protected EncryptedPIN translatePINImpl(EncryptedPIN pinUnderKd1, SecureDESKey kd1, SecureDESKey kd2,
                                            byte destinationPINBlockFormat) throws SMException {
        // Only ZPK to ZPK (CC) and TPK to ZPK (CA) are supported; any other pair leaves command
        // null and throws.
        String command = null;
        if ("ZPK".equals(kd1.getKeyType())) {
            if ("ZPK".equals(kd2.getKeyType())) {
                command = "CC";
            }
        } else if ("TPK".equals(kd1.getKeyType())) {
            if ("ZPK".equals(kd2.getKeyType())) {
                command = "CA";
            }
        }
        if (command == null) {
            throw new SMException("unsupport this method");
        }
        String accountNumber = pinUnderKd1.getAccountNumber();
        if (accountNumber.length() > 12) {
            accountNumber = EncryptedPIN.extractAccountNumberPart(accountNumber);
        }
        if(destinationPINBlockFormat == 0){
            destinationPINBlockFormat = 1;
        }
        StringBuilder cmdBuilder = new StringBuilder(command);
        cmdBuilder.append(kd1.getScheme().name()).append(ISOUtil.hexString(kd1.getKeyBytes()));
        cmdBuilder.append(kd2.getScheme().name()).append(ISOUtil.hexString(kd2.getKeyBytes()));
        // A fixed 12, the source block in hex, the source and destination formats as two hex
        // digits each, then the 12-digit account.
        cmdBuilder.append("12").append(ISOUtil.hexString(pinUnderKd1.getPINBlock()));
        cmdBuilder.append(ISOUtil.hexString(new byte[]{pinUnderKd1.getPINBlockFormat()}));
        cmdBuilder.append(ISOUtil.hexString(new byte[]{destinationPINBlockFormat}));
        cmdBuilder.append(accountNumber);
        String r = hsm.sendCmd(cmdBuilder.toString());
        if (r.substring(2, 4).equals("00")) { // translate PIN successfully
            r = r.substring(4);
            // Two payload characters are skipped, then 16 hex digits are read, or 40 when the
            // destination format is 9.
            int pindata_len = 16;
            if(destinationPINBlockFormat == 9){
                pindata_len = 40;
            }
            String pindata = r.substring(2, 2+pindata_len);
            return new EncryptedPIN(pindata, destinationPINBlockFormat, accountNumber, false);
        }
        return null;
    }

    /**
     * Both DUKPT overloads throw without sending anything.
     */
    protected EncryptedPIN importPINImpl(EncryptedPIN pinUnderDuk, KeySerialNumber ksn, SecureDESKey bdk) throws SMException {
        throw new SMException("Operation not supported in: " + this.getClass().getName());
    }

    protected EncryptedPIN translatePINImpl(EncryptedPIN pinUnderDuk, KeySerialNumber ksn, SecureDESKey bdk,
                                            SecureDESKey kd2, byte destinationPINBlockFormat) throws SMException {
        throw new SMException("Operation not supported in: " + this.getClass().getName());
    }

    protected EncryptedPIN generatePINImpl(String accountNumber, int pinLen, List<String> excludes) throws SMException {
        if (excludes == null) {
            // A null exclusion list is treated as empty.
            excludes = Arrays.asList();
        }
        String pin;
        Random rd = new SecureRandom();
        // nextInt takes an int, so a PIN longer than 9 digits is drawn in two parts. For pinLen
        // 12, a value below 10^9 is multiplied by 1000 and a value below 1000 is added, then
        // zero-padded to 12 digits. For pinLen 4, a single value below 10000 is drawn, so 42
        // becomes 0042.
        int max = (int) Math.pow(10, Math.min(pinLen, 9));
        int max2 = (int) Math.pow(10, Math.max(pinLen - 9, 0));
        do {
            long pinl = rd.nextInt(max);
            if (pinLen > 9) {
                pinl *= max2;
                pinl += rd.nextInt(max2);
            }
            pin = ISOUtil.zeropad(pinl, pinLen);
        } while (excludes.contains(pin));
        // The clear PIN is handed to encryptPIN.
        return encryptPIN(pin, accountNumber);
    }

    /**
     * From here through translatePINGenerateSM_MACImpl, every operation throws SMException naming
     * this class and sends no command.
     */
    protected String calculatePVVImpl(EncryptedPIN pinUnderLMK, SecureDESKey pvkA, SecureDESKey pvkB, int pvkIdx,
                                      List<String> excludes) throws SMException {
        throw new SMException("Operation not supported in: " + this.getClass().getName());
    }

    protected String calculatePVVImpl(EncryptedPIN pinUnderKd1, SecureDESKey kd1, SecureDESKey pvkA,
                                      SecureDESKey pvkB, int pvkIdx, List<String> excludes) throws SMException {
        throw new SMException("Operation not supported in: " + this.getClass().getName());
    }

    protected boolean verifyPVVImpl(EncryptedPIN pinUnderKd, SecureDESKey kd, SecureDESKey pvkA, SecureDESKey pvkB,
                                    int pvki, String pvv) throws SMException {
        throw new SMException("Operation not supported in: " + this.getClass().getName());
    }

    protected String calculateIBMPINOffsetImpl(EncryptedPIN pinUnderLmk, SecureDESKey pvk, String decTab,
                                               String pinValData, int minPinLen, List<String> excludes) throws SMException {
        throw new SMException("Operation not supported in: " + this.getClass().getName());
    }

    protected String calculateIBMPINOffsetImpl(EncryptedPIN pinUnderKd1, SecureDESKey kd1, SecureDESKey pvk,
                                               String decTab, String pinValData, int minPinLen, List<String> excludes) throws SMException {
        throw new SMException("Operation not supported in: " + this.getClass().getName());
    }

    protected boolean verifyIBMPINOffsetImpl(EncryptedPIN pinUnderKd, SecureDESKey kd, SecureDESKey pvk, String offset,
                                             String decTab, String pinValData, int minPinLen) throws SMException {
        throw new SMException("Operation not supported in: " + this.getClass().getName());
    }

    protected EncryptedPIN deriveIBMPINImpl(String accountNo, SecureDESKey pvk, String decTab, String pinValData,
                                            int minPinLen, String offset) throws SMException {
        throw new SMException("Operation not supported in: " + this.getClass().getName());
    }

    protected String calculateCVVImpl(String accountNo, SecureDESKey cvkA, SecureDESKey cvkB, Date expDate,
                                      String serviceCode) throws SMException {
        throw new SMException("Operation not supported in: " + this.getClass().getName());
    }

    protected boolean verifyCVVImpl(String accountNo, SecureDESKey cvkA, SecureDESKey cvkB, String cvv, Date expDate,
                                    String serviceCode) throws SMException {
        throw new SMException("Operation not supported in: " + this.getClass().getName());
    }

    protected boolean verifydCVVImpl(String accountNo, SecureDESKey imkac, String dcvv, Date expDate,
                                     String serviceCode, byte[] atc, MKDMethod mkdm) throws SMException {
        throw new SMException("Operation not supported in: " + this.getClass().getName());
    }

    protected boolean verifyCVC3Impl(SecureDESKey imkcvc3, String accountNo, String acctSeqNo, byte[] atc, byte[] upn,
                                     byte[] data, MKDMethod mkdm, String cvc3) throws SMException {
        throw new SMException("Operation not supported in: " + this.getClass().getName());
    }

    protected boolean verifyARQCImpl(MKDMethod mkdm, SKDMethod skdm, SecureDESKey imkac, String accountNo,
                                     String acctSeqNo, byte[] arqc, byte[] atc, byte[] upn, byte[] transData) throws SMException {
        throw new SMException("Operation not supported in: " + this.getClass().getName());
    }

    protected byte[] generateARPCImpl(MKDMethod mkdm, SKDMethod skdm, SecureDESKey imkac, String accountNo,
                                      String acctSeqNo, byte[] arqc, byte[] atc, byte[] upn, ARPCMethod arpcMethod, byte[] arc, byte[] propAuthData)
            throws SMException {
        throw new SMException("Operation not supported in: " + this.getClass().getName());
    }

    protected byte[] verifyARQCGenerateARPCImpl(MKDMethod mkdm, SKDMethod skdm, SecureDESKey imkac, String accountNo,
                                                String acctSeqNo, byte[] arqc, byte[] atc, byte[] upn, byte[] transData, ARPCMethod arpcMethod, byte[] arc,
                                                byte[] propAuthData) throws SMException {
        throw new SMException("Operation not supported in: " + this.getClass().getName());
    }

    @Override
    protected byte[] generateSM_MACImpl(MKDMethod mkdm, SKDMethod skdm, SecureDESKey imksmi, String accountNo,
                                        String acctSeqNo, byte[] atc, byte[] arqc, byte[] data) throws SMException {
        throw new SMException("Operation not supported in: " + this.getClass().getName());
    }

    protected Pair<EncryptedPIN, byte[]> translatePINGenerateSM_MACImpl(MKDMethod mkdm, SKDMethod skdm,
                                                                        PaddingMethod padm, SecureDESKey imksmi, String accountNo, String acctSeqNo, byte[] atc, byte[] arqc,
                                                                        byte[] data, EncryptedPIN currentPIN, EncryptedPIN newPIN, SecureDESKey kd1, SecureDESKey imksmc,
                                                                        SecureDESKey imkac, byte destinationPINBlockFormat) throws SMException {
        throw new SMException("Operation not supported in: " + this.getClass().getName());
    }

    protected byte[] generateCBC_MACImpl(byte[] data, SecureDESKey kd) throws SMException {
        byte[] mac = null;
        // M1 2, then 0 for a TAK or 1 for a ZAK; any other key type throws.
        StringBuilder cmdBuilder = new StringBuilder("M1 2");
        if ("TAK".equals(kd.getKeyType())) {
            cmdBuilder.append("0");
        } else if ("ZAK".equals(kd.getKeyType())) {
            cmdBuilder.append("1");
        } else {
            throw new SMException("unsupport this method");
        }
        cmdBuilder.append(kd.getScheme().name()).append(ISOUtil.hexString(kd.getKeyBytes()));
        // The length field is the count of hex digits written as 4 decimal digits, so 8 bytes give
        // 0016.
        cmdBuilder.append(StringUtils.leftPad(Integer.toString(data.length*2), 4, "0"));
        cmdBuilder.append(ISOUtil.hexString(data));
        String r = hsm.sendCmd(cmdBuilder.toString());
        if (r.substring(2, 4).equals("00")) {
            r = r.substring(4);
            // Everything after the status is the MAC; a failing status returns null.
            mac = ISOUtil.hex2byte(r);
        }
        return mac;
    }

    @Override
    protected byte[] generateEDE_MACImpl(byte[] data, SecureDESKey kd) throws SMException {
        // EDE MAC is not supported and always throws.
        throw new SMException("Operation not supported in: " + this.getClass().getName());
    }

    public byte[] generateANSIX99_MAC(byte[] data, SecureDESKey kd) throws SMException {
        // This function calculates ANSI X9.9 MAC to generate MAC for financial
        // messages exchanged between financial institutions.
        byte[] mac = null;
        // After MS 0 come the key-type digit, a length digit (0 for 64-bit keys, 1 otherwise) and
        // a fixed 1.
        StringBuilder cmdBuilder = new StringBuilder("MS 0");
        if ("TAK".equals(kd.getKeyType())) {
            cmdBuilder.append("0");
        } else if ("ZAK".equals(kd.getKeyType())) {
            cmdBuilder.append("1");
        } else {
            throw new SMException("unsupport this method");
        }
        if (kd.getKeyLength()==64) {
            cmdBuilder.append("0");
        } else {
            cmdBuilder.append("1");
        }
        cmdBuilder.append("1");
        cmdBuilder.append(kd.getScheme().name()).append(ISOUtil.hexString(kd.getKeyBytes()));
        // Here the length is the byte count as 4 hex digits, so 20 bytes give 0014, unlike M1
        // (decimal hex-digit count) and 8R (hex-digit count in hex).
        cmdBuilder.append(hexLen(data.length,4));
        cmdBuilder.append(ISOUtil.hexString(data));
        String r = hsm.sendCmd(cmdBuilder.toString());
        if (r.substring(2, 4).equals("00")) {
            // The MAC is the 16 hex digits (8 bytes) right after the status.
            r = r.substring(4,20);
            mac = ISOUtil.hex2byte(r);
        }
        return mac;
    }

    public byte[] generateUnpayV1_MACImpl(byte[] data, SecureDESKey kd) throws SMException {
        byte[] mac = null;
        // MA has no key-type digit and no length field, and the whole payload after the status is
        // taken as the MAC.
        StringBuilder cmdBuilder = new StringBuilder("MA");
        cmdBuilder.append(kd.getScheme().name()).append(ISOUtil.hexString(kd.getKeyBytes()));
        cmdBuilder.append(ISOUtil.hexString(data));
        String r = hsm.sendCmd(cmdBuilder.toString());
        if (r.substring(2, 4).equals("00")) {
            r = r.substring(4);
            mac = ISOUtil.hex2byte(r);
        }
        return mac;
    }

    public byte[] generate8R_MAC(byte[] data, SecureDESKey kd) throws SMException {
        byte[] mac = null;
        StringBuilder cmdBuilder = new StringBuilder("8R 0 ");
        if ("TAK".equals(kd.getKeyType())) {
            cmdBuilder.append("0");
        } else if ("ZAK".equals(kd.getKeyType())) {
            cmdBuilder.append("1");
        } else {
            throw new SMException("unsupport this method");
        }
        cmdBuilder.append(kd.getScheme().name()).append(ISOUtil.hexString(kd.getKeyBytes()));
        // The count of hex digits goes in as 3 hex digits, so 20 bytes give 40 and then 028.
        cmdBuilder.append(hexLen(data.length*2, 3));
        cmdBuilder.append(ISOUtil.hexString(data));
        String r = hsm.sendCmd(cmdBuilder.toString());
        if (r.substring(2, 4).equals("00")) {
            r = r.substring(4);
            mac = ISOUtil.hex2byte(r);
        }
        return mac;
    }

    /**
     * Left-pads the uppercase hex of len with zeros to count digits and never cuts a longer value;
     * for example, hexLen(255,3) gives 0FF and hexLen(4096,3) gives 1000.
     */
    private String hexLen(int len, int count){
        String lenStr = Integer.toHexString(len);
        int diff = count - lenStr.length();
        StringBuilder sb = new StringBuilder();
        if(diff > 0){
            for(int i = 0; i < diff; i++){
                sb.append("0");
            }
        }
        sb.append(lenStr.toUpperCase());
        return sb.toString();
    }
}
