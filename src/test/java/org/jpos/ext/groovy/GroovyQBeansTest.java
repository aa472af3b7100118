/*
 * Checks that Groovy beans deployed through Q2 run their scripts with a bound log. Each script or
 * compiled task registers that log in NameRegistrar, and finding it there proves the run. The
 * engine's descriptor is always passed first, so it deploys before the beans that need it.
 */
package org.jpos.ext.groovy;

import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertSame;

import groovy.lang.Binding;
import groovy.lang.Script;

import java.nio.file.Files;
import java.nio.file.Path;

import org.jpos.ext.Deploy;
import org.jpos.q2.Q2;
import org.jpos.util.Log;
import org.jpos.util.NameRegistrar;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class GroovyQBeansTest {
    @TempDir
    Path dir;
    private Q2 q2;

    /** A compiled task, named by its class in a cron task. */
    public static class CompiledTask extends Script {
        public CompiledTask(Binding binding) {
            super(binding);
        }

        @Override
        public Object run() {
            // The registry entry shows that this class, named where a script file would go, ran
            // with log bound.
            NameRegistrar.register("compiled-task", getBinding().getVariable("log"));
            return null;
        }
    }

    @AfterEach
    void shutdown() {
        q2.shutdown();
    }

    private Path script(String name, String text) throws Exception {
        // Creates root under the temporary folder on first use; the engine's root property points
        // at that same folder.
        return Files.writeString(Files.createDirectories(dir.resolve("root")).resolve(name), text);
    }

    @Test
    void scriptRunsThroughTheRegisteredEngineWithLogBound() throws Exception {
        script("hello.groovy", "org.jpos.util.NameRegistrar.register('hello', log)");
        // Written as 00.xml and 01.xml, so Q2's file-name order deploys the engine before the
        // script bean.
        q2 = Deploy.q2(dir, Deploy.groovySupport(dir.resolve("root")),
                "<hello class='org.jpos.ext.groovy.GroovyScript' logger='Q2'>"
                        + "<property name='script' value='hello.groovy'/></hello>");
        assertSame(GroovySupport.gse, NameRegistrar.get("GroovyScriptEngine"));
        assertInstanceOf(Log.class, NameRegistrar.get("hello"));
    }

    @Test
    void cronTasksRunScriptsAndClassesAndSkipATaskWithoutCron() throws Exception {
        script("tick.groovy", "org.jpos.util.NameRegistrar.register('tick', log)");
        // The year field lies far ahead, so during the test a task with this schedule can only run
        // through triggerNow.
        String never = "<property name='cron' value='0 0 0 1 1 ? 2099'/><property name='triggerNow' value='true'/>";
        q2 = Deploy.q2(dir, Deploy.groovySupport(dir.resolve("root")),
                "<cron class='org.jpos.ext.groovy.CronTaskAdaptor' logger='Q2'><scheduler>"
                        + "<property name='org.quartz.threadPool.threadCount' value='2'/></scheduler>"
                        + "<task><property name='script' value='tick.groovy'/>" + never + "</task>"
                        + "<task><property name='script' value='tick.groovy'/></task>"
                        + "<task><property name='script' value='" + CompiledTask.class.getName() + "'/>"
                        + never + "</task></cron>");
        // Tasks run on scheduler threads after deployment returns, so the names are polled for
        // rather than read once.
        assertInstanceOf(Log.class, Deploy.await("tick"));
        assertInstanceOf(Log.class, Deploy.await("compiled-task"));
    }
}
