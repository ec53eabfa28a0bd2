// Stand-in for the host's service finder, which can't be had here (see README).
package com.valbevan.fusionreactor.plugin.toolkit.services;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.FrameworkUtil;
import org.osgi.framework.ServiceReference;

public class OSGIServiceFinder {

    /**
     * The service from the framework that loaded this class; null outside a framework.
     */
    public static Object findService(Class<?> type) {
        Bundle bundle = FrameworkUtil.getBundle(OSGIServiceFinder.class);
        BundleContext context = bundle == null ? null : bundle.getBundleContext();
        ServiceReference reference = context == null ? null : context.getServiceReference(type.getName());
        return reference == null ? null : context.getService(reference);
    }
}
