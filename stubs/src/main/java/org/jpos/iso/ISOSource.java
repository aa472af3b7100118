/*
 * Stand-in for the jPOS type of this name: jPOS itself is not used here. It holds only the
 * members that this project and the stand-in Q2 call.
 */
package org.jpos.iso;

import java.io.IOException;

public interface ISOSource {
    void send(ISOMsg m) throws IOException;
}
