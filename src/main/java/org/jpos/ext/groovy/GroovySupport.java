/*
 * Creates the static GroovyScriptEngine that the other script runners share, rooted at the
 * configured directory. It can recompile changed sources, and it is registered in NameRegistrar
 * under the bean's name attribute. It can also replace System.out and System.err with a stream
 * that logs each write under the "Stdout" realm. Scripts run through the engine need this bean
 * configured first, or gse is still null.
 */
package org.jpos.ext.groovy;

import groovy.util.GroovyScriptEngine;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.jpos.core.Configuration;
import org.jpos.core.ConfigurationException;
import org.jpos.q2.QBeanSupport;
import org.jpos.util.Log;
import org.jpos.util.NameRegistrar;

/**
 * Groovy Support
 *
 */
public class GroovySupport extends QBeanSupport {

	private final String DEFAULT_GSE_KEY = "GroovyScriptEngine";
	static GroovyScriptEngine gse;

	@Override
	public void setConfiguration(Configuration cfg)
			throws ConfigurationException {
		//名称
		String name = getPersist().getAttributeValue("name", DEFAULT_GSE_KEY);
		//脚本存放目录
		String root = cfg.get("root", "script");
		//是否动态重新加载
		boolean reloadable = cfg.getBoolean("reloadable", true);
		boolean redirectStdout = cfg.getBoolean("redirectStdout", true);
		log.info("script root:" + root);
		log.info("reloadable:" + reloadable);
		try {
			// Using this class's loader lets scripts see jPOS and the application's classes.
			gse = new GroovyScriptEngine(root, this.getClass().getClassLoader());
			gse.getConfig().setRecompileGroovySource(reloadable);
			//注册服务
			NameRegistrar.register(name, gse);
			if (!redirectStdout) {
				return;
			}
			final Log stdout = new Log(log.getLogger(), "Stdout");
			PrintStream stdps = new PrintStream(
					new ByteArrayOutputStream() {
						@Override
						public synchronized void write(byte [] b, int off, int len) {
							// Each write call becomes one trimmed log entry, and whitespace-only
							// writes such as a bare line separator are dropped; the inherited
							// buffer is never filled.
							if (len <= 0)
								return;

							String msg = new String (b, off, len).trim();
							if (msg.length() == 0)
								return;

							stdout.info(msg);
						}
					}
				);
			System.setOut(stdps);
			System.setErr(stdps); 
		} catch (Exception e) {
			// On failure the error is only printed, and gse stays unassigned.
			e.printStackTrace();
		}
	}

}
