/*
 * Stand-in for the jPOS type of this name: jPOS itself is not used here. It holds only the
 * members that this project and the stand-in Q2 call.
 */
package org.jpos.security;

import java.util.List;

import org.jpos.core.Configurable;
import org.jpos.core.Configuration;
import org.jpos.core.ConfigurationException;
import org.jpos.util.LogSource;
import org.jpos.util.Logger;

/** A security module adapter: each public method hands on to the *Impl its subclass writes. */
public abstract class BaseSMAdapter implements Configurable, LogSource {
    protected Logger logger = null;
    protected String realm = null;

    public BaseSMAdapter() {
    }

    public BaseSMAdapter(Configuration cfg, Logger logger, String realm) throws ConfigurationException {
        setLogger(logger, realm);
        setConfiguration(cfg);
    }

    @Override
    public void setConfiguration(Configuration cfg) throws ConfigurationException {
        // nothing to read here: subclasses read their own properties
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

    /**
     * This hands straight on with no log event, unlike jPOS, where the public methods log each
     * security-module operation and its outcome.
     */
    public SecureDESKey generateKey(short keyLength, String keyType) throws SMException {
        return generateKeyImpl(keyLength, keyType);
    }

    public byte[] generateKeyCheckValue(SecureDESKey kd) throws SMException {
        return generateKeyCheckValueImpl(kd);
    }

    public SecureDESKey importKey(short keyLength, String keyType, byte[] encryptedKey, SecureDESKey kek,
                                  boolean checkParity) throws SMException {
        return importKeyImpl(keyLength, keyType, encryptedKey, kek, checkParity);
    }

    public byte[] exportKey(SecureDESKey key, SecureDESKey kek) throws SMException {
        return exportKeyImpl(key, kek);
    }

    /** A longer account number is handed on as its 12-digit part. */
    public EncryptedPIN encryptPIN(String pin, String accountNumber) throws SMException {
        if (accountNumber.length() > 12) {
            accountNumber = EncryptedPIN.extractAccountNumberPart(accountNumber);
        }
        return encryptPINImpl(pin, accountNumber);
    }

    public String decryptPIN(EncryptedPIN pinUnderLmk) throws SMException {
        return decryptPINImpl(pinUnderLmk);
    }

    public EncryptedPIN importPIN(EncryptedPIN pinUnderKd1, SecureDESKey kd1) throws SMException {
        return importPINImpl(pinUnderKd1, kd1);
    }

    public EncryptedPIN exportPIN(EncryptedPIN pinUnderLmk, SecureDESKey kd2, byte destinationPINBlockFormat)
            throws SMException {
        return exportPINImpl(pinUnderLmk, kd2, destinationPINBlockFormat);
    }

    public EncryptedPIN translatePIN(EncryptedPIN pinUnderKd1, SecureDESKey kd1, SecureDESKey kd2,
                                     byte destinationPINBlockFormat) throws SMException {
        return translatePINImpl(pinUnderKd1, kd1, kd2, destinationPINBlockFormat);
    }

    public EncryptedPIN generatePIN(String accountNumber, int pinLen, List<String> excludes) throws SMException {
        return generatePINImpl(accountNumber, pinLen, excludes);
    }

    public byte[] generateCBC_MAC(byte[] data, SecureDESKey kd) throws SMException {
        return generateCBC_MACImpl(data, kd);
    }

    /**
     * The *Impl methods are abstract here, so a subclass must write every one; in jPOS each has a
     * body that throws SMException as not supported.
     */
    protected abstract SecureDESKey generateKeyImpl(short keyLength, String keyType) throws SMException;

    protected abstract byte[] generateKeyCheckValueImpl(SecureDESKey kd) throws SMException;

    protected abstract SecureDESKey importKeyImpl(short keyLength, String keyType, byte[] encryptedKey,
                                                  SecureDESKey kek, boolean checkParity) throws SMException;

    protected abstract byte[] exportKeyImpl(SecureDESKey key, SecureDESKey kek) throws SMException;

    protected abstract EncryptedPIN encryptPINImpl(String pin, String accountNumber) throws SMException;

    protected abstract String decryptPINImpl(EncryptedPIN pinUnderLmk) throws SMException;

    protected abstract EncryptedPIN importPINImpl(EncryptedPIN pinUnderKd1, SecureDESKey kd1) throws SMException;

    protected abstract EncryptedPIN exportPINImpl(EncryptedPIN pinUnderLmk, SecureDESKey kd2,
                                                  byte destinationPINBlockFormat) throws SMException;

    protected abstract EncryptedPIN translatePINImpl(EncryptedPIN pinUnderKd1, SecureDESKey kd1, SecureDESKey kd2,
                                                     byte destinationPINBlockFormat) throws SMException;

    protected abstract EncryptedPIN generatePINImpl(String accountNumber, int pinLen, List<String> excludes)
            throws SMException;

    protected abstract byte[] generateCBC_MACImpl(byte[] data, SecureDESKey kd) throws SMException;

    protected abstract byte[] generateEDE_MACImpl(byte[] data, SecureDESKey kd) throws SMException;

    protected abstract byte[] generateSM_MACImpl(MKDMethod mkdm, SKDMethod skdm, SecureDESKey imksmi,
                                                 String accountNo, String acctSeqNo, byte[] atc, byte[] arqc,
                                                 byte[] data) throws SMException;
}
