/*
 * Stand-in for the jPOS type of this name: jPOS itself is not used here. It holds only the
 * members that this project and the stand-in Q2 call.
 */
package org.jpos.security;

import org.jpos.iso.ISOUtil;

public class EncryptedPIN {
    private final byte[] pinBlock;
    private final byte pinBlockFormat;
    private final String accountNumber;

    /** With extract set, only the account number's 12-digit part is kept. */
    public EncryptedPIN(String pinBlockHexString, byte pinBlockFormat, String accountNumber, boolean extract) {
        this.pinBlock = ISOUtil.hex2byte(pinBlockHexString);
        this.pinBlockFormat = pinBlockFormat;
        this.accountNumber = extract ? extractAccountNumberPart(accountNumber) : accountNumber;
    }

    public byte[] getPINBlock() {
        return pinBlock;
    }

    public byte getPINBlockFormat() {
        return pinBlockFormat;
    }

    public String getAccountNumber() {
        return accountNumber;
    }

    /** @return the 12 right-most digits without the check digit */
    public static String extractAccountNumberPart(String accountNumber) {
        int end = accountNumber.length() - 1;
        return accountNumber.substring(end - 12, end);
    }
}
