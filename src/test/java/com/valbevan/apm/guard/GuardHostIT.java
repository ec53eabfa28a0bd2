/*
 * Checks the packaged guard bundle in a real Felix host: every bundle is installed before any
 * starts, and the IGuard service must appear within 10 seconds. That service must be the guard the
 * bundle's hook publishes, and it must resolve 'mail' as MailAction. All access to guard types
 * goes through reflection and the bundle's class loader.
 */
package com.valbevan.apm.guard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

import com.valbevan.apm.guard.impl.GuardFrameworkTest;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.launch.Framework;
import org.osgi.util.tracker.ServiceTracker;

/**
 * Boots the packaged bundles of target/felix (all but the Gogo shell) in Felix: Declarative
 * Services must activate the guard once the stand-in host's services are there.
 */
public class GuardHostIT {

    @Test
    public void declarativeServicesActivatesTheGuard() throws Exception {
        // A storage folder apart from the unit tests' one, cleaned on first init.
        Framework framework = GuardFrameworkTest.startFramework("target/felix-it-cache");
        try {
            BundleContext context = framework.getBundleContext();
            List<Bundle> bundles = new ArrayList<Bundle>();
            // felix.dir must name a folder with a bundle subfolder, else listFiles returns null
            // and this loop throws.
            for (File jar : new File(System.getProperty("felix.dir"), "bundle").listFiles()) {
                if (!jar.getName().startsWith("org.apache.felix.gogo")) {
                    bundles.add(context.installBundle(jar.toURI().toString()));
                }
            }
            Bundle guardBundle = null;
            // Starting only after all are installed lets each bundle resolve against the rest.
            for (Bundle bundle : bundles) {
                bundle.start();
                if ("com.valbevan.apm.guard".equals(bundle.getSymbolicName())) {
                    guardBundle = bundle;
                }
            }
            ServiceTracker tracker = new ServiceTracker(context, "com.valbevan.apm.guard.api.IGuard", null);
            // all services: the test's own copies of the guard classes are not the bundle's
            tracker.open(true);
            Object guard = tracker.waitForService(10000);
            assertNotNull("IGuard is not registered", guard);
            // The hook is loaded from the bundle, since the test's own copy has a separate static
            // field the bundle never sets.
            assertSame(guard, guardBundle.loadClass("com.valbevan.apm.guard.api.hook.AgentImplementationHook").getMethod("getGuard").invoke(null));

            Class<?> ruleClass = guardBundle.loadClass("com.valbevan.apm.guard.api.GuardRule");
            Object rule = ruleClass.getConstructor(String.class, String.class).newInstance("rule", "in the host");
            guard.getClass().getMethod("generateRuleExecutionContext", ruleClass).invoke(guard, rule);
            // With isUsingFR=true no server or from is required, as configureReportsEveryError
            // shows.
            Object[] settings = {"isUsingFR=true", "subject=s", "to=ops@example.com", "text=t"};
            Object mail = guard.getClass().getMethod("getRuleSegment", ruleClass, String.class, Class.class, Object[].class)
                    .invoke(guard, rule, "mail", guardBundle.loadClass("com.valbevan.apm.guard.api.segments.IAction"), settings);
            // Compared by name because MailAction comes from the bundle's class loader.
            assertEquals("com.valbevan.apm.guard.rules.api_internal.segments.std.MailAction", mail.getClass().getName());
        } finally {
            framework.stop();
            framework.waitForStop(5000);
        }
    }
}
