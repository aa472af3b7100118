/*
 * Stand-in for the jPOS type of this name: jPOS itself is not used here. It holds only the
 * members that this project and the stand-in Q2 call.
 */
package org.jpos.q2;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.jpos.core.Configurable;
import org.jpos.core.Configuration;
import org.jpos.util.Log;
import org.jpos.util.LogSource;
import org.jpos.util.Logger;

/**
 * Deploys each *.xml of a folder (deploy/ by default) in file-name order: the root element's
 * class is instantiated and given server, name, logger, realm, persist and configuration, then
 * init and start. At shutdown the beans are stopped and destroyed in reverse order.
 */
public class Q2 {
    private static final String VERSION = "stand-in 1.0";
    private final long startTime = System.currentTimeMillis();
    private final File deployDir;
    private final List<QBeanSupport> beans = new ArrayList<>();
    private final Log log = Log.getLog("Q2", "Q2");

    public Q2(String deployDir) {
        this.deployDir = new File(deployDir);
    }

    public static String getVersion() {
        return VERSION;
    }

    public long getUptime() {
        return System.currentTimeMillis() - startTime;
    }

    /** Deploys the folder; a failing descriptor is logged and the rest go on. */
    public void start() {
        // Deploys in the calling thread, so beans are up when start returns; jPOS Q2 deploys from
        // a thread of its own.
        File[] files = deployDir.listFiles((dir, name) -> name.endsWith(".xml"));
        Arrays.sort(files);
        for (File f : files) {
            try {
                Element e = new SAXBuilder().build(f).getRootElement();
                // Only QBeanSupport subclasses deploy here; jPOS Q2 accepts any QBean.
                QBeanSupport bean = (QBeanSupport) Class.forName(e.getAttributeValue("class"))
                        .getDeclaredConstructor().newInstance();
                bean.setServer(this);
                bean.setName(e.getAttributeValue("name", e.getName()));
                bean.setLogger(e.getAttributeValue("logger"));
                bean.setRealm(e.getAttributeValue("realm", bean.getName()));
                bean.setPersist(e);
                bean.setConfiguration(new Configuration(e));
                bean.init();
                bean.start();
                beans.add(bean);
                log.info("deployed", f.getName());
            } catch (Exception ex) {
                log.error(f.getName() + ": " + ex);
            }
        }
    }

    public void shutdown() {
        for (int i = beans.size() - 1; i >= 0; i--) {
            try {
                beans.get(i).stop();
                beans.get(i).destroy();
            } catch (Exception ex) {
                log.error(beans.get(i).getName() + ": " + ex);
            }
        }
        beans.clear();
    }

    /** Builds a plug-in as the hosting beans do: setLogger, then setConfiguration. */
    public static Object newInstance(String clazz, String logger, String realm, Configuration cfg)
            throws Exception {
        Object o = Class.forName(clazz).getDeclaredConstructor().newInstance();
        if (o instanceof LogSource) {
            ((LogSource) o).setLogger(Logger.getLogger(logger), realm);
        }
        if (o instanceof Configurable) {
            ((Configurable) o).setConfiguration(cfg);
        }
        return o;
    }

    public static void main(String[] args) throws InterruptedException {
        Q2 q2 = new Q2(args.length > 0 ? args[0] : "deploy");
        Runtime.getRuntime().addShutdownHook(new Thread(q2::shutdown, "q2-shutdown"));
        q2.start();
        Thread.currentThread().join();
    }
}
