/*
 * Keeps a map from segment id to the factory that supplies it and creates segments on request. An
 * OSGi service tracker feeds the map: each factory service that appears is registered under every
 * id it lists, and each one that goes away is removed from the ids it still holds. Without
 * start(), as when no component context exists, the map changes only through direct addSegment
 * calls.
 */
package com.valbevan.apm.guard.impl;

import com.valbevan.apm.guard.api.IGuardRuleSegmentFactory;
import com.valbevan.apm.guard.api.ex.GuardSegmentUnknownException;
import com.valbevan.apm.guard.api.segments.IGuardRuleSegment;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.osgi.framework.ServiceReference;
import org.osgi.service.component.ComponentContext;
import org.osgi.service.log.LogService;
import org.osgi.util.tracker.ServiceTracker;
import org.osgi.util.tracker.ServiceTrackerCustomizer;

public class GuardServiceTracker implements ServiceTrackerCustomizer {

    private final ComponentContext ctxt;
    private ServiceTracker tracker;

    /*
     * Maps id values to the GuardRuleSegmentFactory that can supply that rule segment
     */
    private Map<String, IGuardRuleSegmentFactory> factories;


    public GuardServiceTracker(ComponentContext ctxt, LogService log) {
        this.factories = new HashMap<String, IGuardRuleSegmentFactory>();
        this.ctxt = ctxt;
        this.log = log;
    }

    public void start() {
        // Tracks services by the IGuardRuleSegmentFactory interface name with this object as
        // customizer, so addingService and removedService keep the map current.
        this.tracker = new ServiceTracker(ctxt.getBundleContext(), IGuardRuleSegmentFactory.class.getName(), this);
        tracker.open();
    }

    public void stop() {
        tracker.close();
    }

    public synchronized IGuardRuleSegment get(String id) {
        IGuardRuleSegmentFactory factory = factories.get(id);
        if (factory == null) {
            return null;
        }
        try {
            // Each call asks the factory anew, so whether callers share a segment instance is up
            // to the factory; a GuardSegmentUnknownException is printed and reported as null, the
            // same as an unknown id.
            return factory.supply(id);
        } catch (GuardSegmentUnknownException ex) {
            ex.printStackTrace();
            return null;
        }
    }


    // ServiceTrackerCustomizer

    public synchronized Object addingService(ServiceReference reference) {
        IGuardRuleSegmentFactory factory = (IGuardRuleSegmentFactory) ctxt.getBundleContext().getService(reference);
        log.log(LogService.LOG_DEBUG, "Adding rule segment factory (" + factory.getClass().getName() + ") for ids: " + factory.suppliedIdentifiers());
        addSegment(factory);
        // Returning the factory makes the tracker keep it and pass it back as the service argument
        // of removedService.
        return factory;
    }

    public void modifiedService(ServiceReference reference, Object service) {
        // not supported
    }

    public synchronized void removedService(ServiceReference reference, Object service) {
        IGuardRuleSegmentFactory factory = (IGuardRuleSegmentFactory) service;
        removeSegment(factory);
        ctxt.getBundleContext().ungetService(reference);
    }

    // Logging ---------------------------------------------------
    //

    private LogService log;

    // Private --------------------------------------------------
    //

    void removeSegment(IGuardRuleSegmentFactory factory) {
        if (factory != null) {
            Iterator<String> iterator = factories.keySet().iterator();
            while (iterator.hasNext()) {
                // Compares by identity, so an id since claimed by another factory keeps that newer
                // mapping.
                if (factories.get(iterator.next()) == factory) {
                    iterator.remove();
                }
            }
        }
    }

    void addSegment(IGuardRuleSegmentFactory factory) {
        if (factory != null) {
            for (String id : factory.suppliedIdentifiers()) {
                // A later factory listing the same id replaces the earlier one for that id.
                factories.put(id, factory);
            }
        }
    }

}
