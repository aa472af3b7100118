/*
 * Stand-in for the jPOS type of this name: jPOS itself is not used here. It holds only the
 * members that this project and the stand-in Q2 call.
 */
package org.jpos.security;

import java.util.Map;

public interface SecureKeyStore {
    class SecureKeyStoreException extends Exception {
        public SecureKeyStoreException(String detail) {
            super(detail);
        }

        public SecureKeyStoreException(Throwable nested) {
            super(nested);
        }
    }

    /** @return the key, or null for an unknown alias */
    SecureKey getKey(String alias) throws SecureKeyStoreException;

    void setKey(String alias, SecureKey key) throws SecureKeyStoreException;

    Map<String, SecureKey> getKeys() throws SecureKeyStoreException;
}
