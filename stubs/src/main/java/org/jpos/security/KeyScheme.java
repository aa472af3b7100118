/*
 * Stand-in for the jPOS type of this name: jPOS itself is not used here. It holds only the
 * members that this project and the stand-in Q2 call.
 */
package org.jpos.security;

/** Z for 64-bit, X for 128-bit and Y for 192-bit keys, as the SJL22 writes them. */
public enum KeyScheme {
    Z, X, Y
}
