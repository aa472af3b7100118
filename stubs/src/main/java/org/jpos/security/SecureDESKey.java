/*
 * Stand-in for the jPOS type of this name: jPOS itself is not used here. It holds only the
 * members that this project and the stand-in Q2 call.
 */
package org.jpos.security;

/** A DES key as the security module holds it: encrypted under its LMK. */
public class SecureDESKey implements SecureKey {
    private short keyLength;
    private String keyType;
    private byte[] keyBytes;
    private byte[] keyCheckValue;

    /** Used by SimpleDBKeyStore, which instantiates the stored class name. */
    public SecureDESKey() {
    }

    public SecureDESKey(short keyLength, String keyType, byte[] keyBytes, byte[] keyCheckValue) {
        this.keyLength = keyLength;
        this.keyType = keyType;
        this.keyBytes = keyBytes;
        this.keyCheckValue = keyCheckValue;
    }

    @Override
    public byte[] getKeyBytes() {
        return keyBytes;
    }

    @Override
    public short getKeyLength() {
        return keyLength;
    }

    @Override
    public String getKeyType() {
        return keyType;
    }

    public byte[] getKeyCheckValue() {
        return keyCheckValue;
    }

    public void setKeyCheckValue(byte[] keyCheckValue) {
        this.keyCheckValue = keyCheckValue;
    }

    public KeyScheme getScheme() {
        return keyLength == 128 ? KeyScheme.X : keyLength == 192 ? KeyScheme.Y : KeyScheme.Z;
    }
}
