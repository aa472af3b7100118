/*
 * Stand-in for the jPOS type of this name: jPOS itself is not used here. It holds only the
 * members that this project and the stand-in Q2 call.
 */
package org.jpos.iso;

public interface ISORequestListener {
    /** @return true when the request was handled and no further listener is asked */
    boolean process(ISOSource source, ISOMsg m);
}
