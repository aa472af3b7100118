/*
 * Runs one configured Groovy script once when the bean starts, through the shared engine, with
 * "log" bound. Without a "script" setting it does nothing.
 */
package org.jpos.ext.groovy;

import groovy.lang.Binding;

import org.jpos.q2.QBeanSupport;

/**
 * 运行groovy脚本
 */
public class GroovyScript extends QBeanSupport {

	private String script;

	@Override
	protected void initService() throws Exception {
		//获得配置参数
		script = getConfiguration().get("script", null);
	}

	@Override
	protected void startService() throws Exception {
		if (script != null) {
			Binding binding = new Binding();
			//传递给groovy的变量
			binding.setVariable("log", log);
			GroovySupport.gse.run(script, binding);
		}
	}

}
