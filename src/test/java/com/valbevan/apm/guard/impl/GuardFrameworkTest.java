package com.valbevan.apm.guard.impl;

import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import java.util.HashMap;
import java.util.Map;

import org.apache.felix.framework.FrameworkFactory;
import org.junit.After;
import org.junit.Before;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.launch.Framework;
import org.osgi.service.component.ComponentContext;
import org.osgi.service.log.LogService;

/**
 * Each test gets an embedded Felix framework and a GuardComponent activated as Declarative
 * Services activates it, with the framework's bundle context.
 */
public abstract class GuardFrameworkTest {

    protected final LogService log = mock(LogService.class);
    protected Framework framework;
    protected BundleContext context;
    protected GuardComponent guard = new GuardComponent();

    @Before
    public void activate() throws Exception {
        framework = startFramework("target/felix-test-cache");
        context = framework.getBundleContext();
        ComponentContext componentContext = mock(ComponentContext.class);
        when(componentContext.getBundleContext()).thenReturn(context);
        guard.bindLog(log);
        guard.activate(componentContext);
    }

    /**
     * An embedded Felix framework, started, with a cache in storage that is cleaned on start.
     */
    public static Framework startFramework(String storage) throws Exception {
        Map<String, String> config = new HashMap<String, String>();
        config.put(Constants.FRAMEWORK_STORAGE, storage);
        config.put(Constants.FRAMEWORK_STORAGE_CLEAN, Constants.FRAMEWORK_STORAGE_CLEAN_ONFIRSTINIT);
        Framework framework = new FrameworkFactory().newFramework(config);
        framework.start();
        return framework;
    }

    @After
    public void deactivate() throws Exception {
        guard.deactivate(null);
        framework.stop();
        framework.waitForStop(5000);
    }
}
