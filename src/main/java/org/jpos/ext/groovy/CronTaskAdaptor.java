/*
 * Schedules Groovy scripts on Quartz cron triggers from the bean's persisted XML: the "scheduler"
 * element's properties configure a StdSchedulerFactory, and each "task" element becomes a job plus
 * cron trigger. Each firing runs CronJob, which reads the script name and a Log from the job data
 * and runs the script either through the shared GroovySupport engine or as a compiled Script
 * class. initService builds and schedules everything, startService starts firing, stopService
 * pauses it, and destroyService removes all jobs and shuts the scheduler down.
 */
package org.jpos.ext.groovy;

import groovy.lang.Binding;
import groovy.lang.Script;

import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import org.apache.commons.lang.StringUtils;
import org.jdom.Element;
import org.jpos.iso.ISODate;
import org.jpos.q2.QBeanSupport;
import org.jpos.util.Log;
import org.quartz.CronScheduleBuilder;
import org.quartz.Job;
import org.quartz.JobBuilder;
import org.quartz.JobDataMap;
import org.quartz.JobDetail;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.quartz.Scheduler;
import org.quartz.Trigger;
import org.quartz.TriggerBuilder;
import org.quartz.impl.StdSchedulerFactory;

/** 
 * jpos跑groovy腳本的定時任務
 */
public class CronTaskAdaptor extends QBeanSupport {
	private Scheduler scheduler;

	@Override
	protected void initService() throws Exception {
		//当前 CronScheduler 配置
		Element e = getPersist();
		//获取scheduler的参数配置
		Properties schedulerConfig = getConfigProp(e.getChild("scheduler"));
		// The property map comes only from the scheduler element's "property" children, so Quartz
		// falls back to its own defaults for anything not listed.
		scheduler = new StdSchedulerFactory(schedulerConfig).getScheduler();
		//初始化定时任务
		initTasks(e.getChildren("task"));
	}

	/**
	 * 初始化 cron 表达式的任务
	 * @param tasks
	 */
	private void initTasks(List<Element> tasks) throws Exception {
		log.info("task count:" + tasks.size());
		for (Element task : tasks) {
			Properties prop = getConfigProp(task);
			String script = prop.getProperty("script");
			String cron = prop.getProperty("cron");
			// 是否立即执行
			String triggerNow = prop.getProperty("triggerNow", "false");
			// A task without both script and cron is logged and skipped rather than failing the
			// whole bean.
			if (StringUtils.isEmpty(script) || StringUtils.isEmpty(cron)) {
				log.error(task);
				continue;
			}
			// job params
			JobDataMap jobDataMap = new JobDataMap();
			// Each task can log to its own logger and realm through attributes, falling back to
			// the bean's own.
			jobDataMap.put("log", 
					Log.getLog(task.getAttributeValue("logger", getLogger()),
							task.getAttributeValue("realm", getRealm())));
			jobDataMap.put("script", script);
			// job
			JobDetail jobDetail = JobBuilder.newJob(CronJob.class)
					.usingJobData(jobDataMap).build();
			//根据 cron 表达式构建一个 trigger
			Trigger trigger = TriggerBuilder.newTrigger()
					.withSchedule(CronScheduleBuilder.cronSchedule(cron))
					.startNow().build();
			// The returned date is the trigger's first fire time, which is what gets logged as the
			// next trigger time.
			Date date = scheduler.scheduleJob(jobDetail, trigger);
			//打印任务
			log.info("script: " + script + "   cron: " + cron, 
					"next trigger time: " 
					+ ISODate.formatDate(date, "yyyy-MM-dd HH:mm:ss"));
			// Only "true" (any case) enables this; it adds one extra immediate firing on top of
			// the cron schedule, not instead of it.
			if (Boolean.parseBoolean(triggerNow)) {
				scheduler.triggerJob(jobDetail.getKey());
			}
		}
	}

	/**
	 * Turns "property" children into Properties; entries missing a name or value are dropped, and
	 * a repeated name keeps the last value.
	 */
	private Properties getConfigProp(Element e) {
		Properties props = new Properties();
		Iterator iter = e.getChildren("property").iterator();
		while (iter.hasNext()) {
			Element property = (Element) iter.next();
			String name = property.getAttributeValue("name");
			String value = property.getAttributeValue("value");
			if (name != null && value != null)
				props.put(name, value);
		}
		return props;
	}

	@Override
	protected void startService() throws Exception {
		scheduler.start();
	}

	@Override
	protected void stopService() throws Exception {
		// Standby only pauses firing, so a later startService resumes the same scheduled jobs.
		scheduler.standby();
	}

	@Override
	protected void destroyService() throws Exception {
		// Clearing removes all jobs and triggers first; shutdown(true) then waits for jobs already
		// running to finish.
		scheduler.clear();
		scheduler.shutdown(true);
	}

	/**
	 * Quartz creates a new instance for each firing, so all per-task state travels in the
	 * JobDataMap.
	 */
	public static class CronJob implements Job {

		public void execute(JobExecutionContext context)
				throws JobExecutionException {
			JobDataMap jobDataMap = context.getMergedJobDataMap();
			Log log = (Log) jobDataMap.get("log");
			try {
				Binding binding = new Binding();
				binding.setVariable("log", log);
				//the script
				String script = (String) jobDataMap.get("script");
				// Names ending in "groovy" are resolved by the engine against its script root; any
				// other name must be a compiled Script subclass with a Binding constructor.
				if (script.endsWith("groovy")) {
					GroovySupport.gse.run(script, binding);
				} else {
					@SuppressWarnings("unchecked")
					Class<Script> c = (Class<Script>) Class.forName(script);
					Script sc = c.getConstructor(Binding.class).newInstance(
							binding);
					sc.run();
				}
			} catch (Throwable e) {
				// The error is not rethrown, so Quartz treats the run as completed and the
				// schedule continues.
				e.printStackTrace();
			}
		}

	}

}
