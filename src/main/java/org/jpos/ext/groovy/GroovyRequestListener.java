/*
 * Hands each incoming ISO message to a configured script, binding the "source", "req" and "log"
 * variables. A Boolean returned by the script becomes the listener's result. Any other result, or
 * an exception, yields true. The Log is built in setConfiguration from whatever logger and realm
 * were set by then.
 */
package org.jpos.ext.groovy;

import groovy.lang.Binding;
import groovy.lang.Script;

import org.jpos.core.Configurable;
import org.jpos.core.Configuration;
import org.jpos.core.ConfigurationException;
import org.jpos.iso.ISOMsg;
import org.jpos.iso.ISORequestListener;
import org.jpos.iso.ISOSource;
import org.jpos.util.Log;
import org.jpos.util.LogSource;
import org.jpos.util.Logger;

public class GroovyRequestListener implements ISORequestListener, Configurable, LogSource {

	private String script;
	private Log log;
	private Logger logger = null;
    private String realm = null;

	@Override
	public boolean process(ISOSource source, ISOMsg m) {
		try {
			Binding binding = new Binding();
			binding.setVariable("source", source);
			binding.setVariable("req", m);
			binding.setVariable("log", log);
			Object r = null;
			// Same dispatch as the cron job: a name ending in "groovy" goes to the shared engine,
			// anything else is loaded as a Script class.
			if (script.endsWith("groovy")) {
				r = GroovySupport.gse.run(script, binding);
			} else {
				@SuppressWarnings("unchecked")
				Class<Script> c = (Class<Script>) Class.forName(script);
				Script sc = c.getConstructor(Binding.class)
						.newInstance(binding);
				r = sc.run();
			}
			// A Boolean result is returned as the handled flag; a null or any other type falls
			// through to true.
			if (r != null && (r instanceof Boolean)) {
				return (Boolean) r;
			}
		} catch (Exception e) {
			log.error(e);
		}
		return true;
	}

    @Override
    public void setConfiguration (Configuration cfg) 
        throws ConfigurationException 
    {
        // Without a "script" setting, "RequestListener.groovy" under the engine's root is used.
        script = cfg.get("script", "RequestListener.groovy");
        // The Log captures the logger and realm once here, so a later setLogger call does not
        // change where scripts log.
        log = new Log(getLogger(), getRealm());
    }

    @Override
    public void setLogger (Logger logger, String realm) {
        this.logger = logger;
        this.realm = realm;
    }
    
    @Override
    public String getRealm () {
        return realm;
    }
    
    @Override
    public Logger getLogger () {
        return logger;
    }

}
