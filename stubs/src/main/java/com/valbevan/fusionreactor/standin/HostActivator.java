// Stand-in for the host program, which is not rebuilt here (see README): registers the services the guard binds.
package com.valbevan.fusionreactor.standin;

import com.valbevan.apm.guard.api.IGuardRuleSegmentFactory;
import com.valbevan.apm.guard.api.ex.GuardSegmentUnknownException;
import com.valbevan.apm.guard.api.segments.IGuardRuleSegment;
import com.valbevan.apm.guard.rules.api_internal.segments.std.MailAction;
import com.valbevan.fusionreactor.mailer.IMailer;
import com.valbevan.fusionreactor.mailer.SmtpMailer;
import com.valbevan.fusionreactor.osgi.IHTMLProvider;
import com.valbevan.fusionreactor.osgi.ResourceHTMLProvider;

import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

public class HostActivator implements BundleActivator {

    @Override
    public void start(BundleContext context) {
        context.registerService(IMailer.class.getName(), new SmtpMailer(), null);
        context.registerService(IHTMLProvider.class.getName(), new ResourceHTMLProvider(), null);
        register(context, "metro", new SegmentFactory("mail"));
        register(context, "transit", new SegmentFactory());
    }

    private static void register(BundleContext context, String provider, SegmentFactory factory) {
        Hashtable<String, Object> properties = new Hashtable<String, Object>();
        properties.put("provider", provider);
        context.registerService(IGuardRuleSegmentFactory.class.getName(), factory, properties);
    }

    @Override
    public void stop(BundleContext context) {
        // the framework unregisters the services
    }

    /**
     * Supplies a new MailAction under each of its ids.
     */
    private static class SegmentFactory implements IGuardRuleSegmentFactory {

        private final List<String> ids;

        SegmentFactory(String... ids) {
            this.ids = Arrays.asList(ids);
        }

        @Override
        public IGuardRuleSegment supply(String identifier) throws GuardSegmentUnknownException {
            if (!ids.contains(identifier)) {
                throw new GuardSegmentUnknownException("No segment " + identifier);
            }
            return new MailAction();
        }

        @Override
        public List<String> suppliedIdentifiers() {
            return ids;
        }
    }
}
