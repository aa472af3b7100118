/*
 * Stand-in for the jPOS type of this name: jPOS itself is not used here. It holds only the
 * members that this project and the stand-in Q2 call.
 */
package org.jpos.security;

/** Named in SJL22Adapter's signatures only. */
public class MKDMethod {
}
