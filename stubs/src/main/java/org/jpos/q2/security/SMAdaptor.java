/*
 * Stand-in for the jPOS type of this name: jPOS itself is not used here. It holds only the
 * members that this project and the stand-in Q2 call.
 */
package org.jpos.q2.security;

import org.jpos.q2.Q2;
import org.jpos.q2.QBeanSupport;
import org.jpos.util.NameRegistrar;

/** Deploys the security module adapter its property impl names, registered as "s-m-adapter." plus the bean's name. */
public class SMAdaptor extends QBeanSupport {
    @Override
    protected void initService() throws Exception {
        NameRegistrar.register("s-m-adapter." + getName(),
                Q2.newInstance(getConfiguration().get("impl"), getLogger(), getRealm(), getConfiguration()));
    }
}
