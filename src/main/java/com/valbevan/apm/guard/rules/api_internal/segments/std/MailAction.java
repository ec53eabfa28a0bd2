/*
 * Sends a rule's notification email, with the body rendered from the rule's payload through the
 * "/cp-mail.html" Mustache template. configure() first looks up the IMailer OSGi service, then
 * parses name=value strings plus optional inhibitor and payload-populator objects, then validates
 * everything and throws one exception listing every problem. execute() passes the optional
 * time-period gate, fills the shared payload, renders the body and hands the message to the
 * mailer, whose failures come back through MailCallbackSink. setRule must run before configure or
 * execute, because both reach the bundle context, payload and logger through the rule's execution
 * context.
 */
package com.valbevan.apm.guard.rules.api_internal.segments.std;

import com.valbevan.apm.guard.api.GuardRule;
import com.valbevan.apm.guard.api.RuleExecutionContext;
import com.valbevan.apm.guard.api.ex.GuardSegmentConfigurationException;
import com.valbevan.apm.guard.api.segments.INotificationAction;
import com.valbevan.apm.guard.api.shared.IPayloadPopulator;
import com.valbevan.apm.guard.api.shared.TimePeriodExecutionInhibitor;
import com.valbevan.fusionreactor.falsemustache.MustacheProcessor;
import com.valbevan.fusionreactor.falsemustache.TemplateException;
import com.valbevan.fusionreactor.mailer.EmailAttachment;
import com.valbevan.fusionreactor.mailer.HTMLEMail;
import com.valbevan.fusionreactor.mailer.ICallback;
import com.valbevan.fusionreactor.mailer.IMailer;
import com.valbevan.fusionreactor.mailer.MailException;
import com.valbevan.fusionreactor.osgi.IHTMLProvider;
import com.valbevan.fusionreactor.plugin.template.helper.Formatter;
import com.valbevan.fusionreactor.plugin.toolkit.services.OSGIServiceFinder;

import java.io.IOException;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicLong;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.service.log.LogService;

/**
 * Implements the default email action segment for rules. A mail action must have as a minimum:
 * <p>
 * - a target list of recipients - a TO address - a text to send (and a subject)
 * <p>
 * Unless FR is used for sending, an SMTP server and a from address are also required. Optional fields
 * include CC, BCC, the HTML flag, an execution inhibitor and replacements.
 * <p>
 * <p>
 * The following shows the parameters (name=value pairs) in action;
 * <p>
 * isUsingFR = true/false, server = the SMTP server, server-ssl = true/false, from = the sender address,
 * to = the recipients, cc, bcc, subject, html = true/false, text = the text of the mail,
 * replacements (optional) = val:111,key:value
 *
 * @see IMailer
 *
 */
public class MailAction implements INotificationAction {


    public static final AtomicLong SHARED_LAST_SEND_RECORDING = new AtomicLong(0);
    /**
     * Payload key under which execute stores the gate's next-allowed Date, next to its formatted
     * copy under "nextAt".
     */
    private static final String PAYLOAD_GATE_INHIBIT_UNTIL = "IMailActionGate_InhibitedUntil";


    public MailAction() {

    }

    /**
     * Copies references, not contents, so a copy and its source share the same replacements map
     * and inhibitor. Each instance still gets its own MailCallbackSink, which logs through that
     * instance's rule.
     */
    protected MailAction(MailAction toCopy) {

        this.server = toCopy.server;
        this.credentials = toCopy.credentials;
        this.subject = toCopy.subject;
        this.tolist = toCopy.tolist;
        this.cclist = toCopy.cclist;
        this.bcclist = toCopy.bcclist;
        this.from = toCopy.from;
        this.text = toCopy.text;
        this.replacements = toCopy.replacements;
        this.isUsingFR = toCopy.isUsingFR;
        this.isHtml = toCopy.isHtml;
        this.isSsl = toCopy.isSsl;

        this.mailer = toCopy.mailer;
        this.payloadPopulator = toCopy.payloadPopulator;
        this.executionInhibitor = toCopy.executionInhibitor;

        this.rule = toCopy.rule;
    }

    /**
     * clone method for {@link MailAction}
     */
    @Override
    public MailAction clone() {
        // Builds the copy through the copy constructor instead of Object.clone, so no Cloneable
        // contract is involved.
        return new MailAction(this);
    }

    protected boolean isUsingFR = false;

    protected String server;
    protected String credentials;
    protected String subject;
    protected String tolist;
    protected String cclist;
    protected String bcclist;
    protected String from;

    protected String text;

    /**
     * Entries are merged into the payload at render time and override payload values that have the
     * same key.
     */
    protected Map<String, Object> replacements = new HashMap<String, Object>();

    protected boolean isHtml = false;

    protected boolean isSsl = false;

    protected IMailer mailer;
    protected IPayloadPopulator payloadPopulator;
    protected TimePeriodExecutionInhibitor executionInhibitor;

    /**
     * Stays null until setRule, and every execution-context access dereferences it.
     */
    private GuardRule rule;

    public RuleExecutionContext getRuleExecutionContext() {
        return rule.getRuleExecutionContext();
    }

    @Override
    public void setRule(GuardRule rule) {
        this.rule = rule;
    }

    @Override
    public boolean execute() {
        // When the gate refuses, the send is skipped but true is still returned, so the action
        // counts as handled.
        if (executionInhibitor != null) {
            if (!executionInhibitor.tryAcquire()) {
                LogService os = (LogService) getRuleExecutionContext().getOsgiLogger();
                os.log(LogService.LOG_DEBUG, "MailAction -> Send action inhibited by mail action gate.");
                return true;
            }
            // Only reached after a successful acquire; the raw Date and a display string are both
            // put into the payload so the template can show when the next alert may go out.
            Date nextAlertTime = executionInhibitor.inhibitUntil();
            getRuleExecutionContext().getPayload().put(PAYLOAD_GATE_INHIBIT_UNTIL, nextAlertTime);
            getRuleExecutionContext().getPayload().put("nextAt", Formatter.getFullDateTimeFormat().format(nextAlertTime));
        }
        if (payloadPopulator != null) {
            payloadPopulator.populateIfNotPopulated(getRuleExecutionContext());
        }
        // A null result means template rendering failed, and the action then ends without sending.
        String mailText = this.processReplacements();
        if (mailText == null) {
            System.err.println("Unable to process mail for Crash Protection action.");
            return true;
        }
        try {
            // Maps logical names to image paths that are read through the IHTMLProvider and
            // attached as PNG files.
            Map<String, String> resources = new HashMap<String, String>();
            resources.put("logo", "img/email/frlogo.png");
            resources.put("help", "img/email/question-circle_ffffff_16.png");

            List<EmailAttachment> attachments = HTMLEMail.getFilesAsEmailAttachments(getProvider(), resources, HTMLEMail.getPngMime());
            this.mailer.sendEmail(new HTMLEMail(this.subject, HTMLEMail.splitEmailAddresses(this.tolist), HTMLEMail.splitEmailAddresses(this.cclist), HTMLEMail.splitEmailAddresses(this.bcclist), this.from, this.server, "Not Supported!", mailText, attachments, mailCallbackSink));
        } catch (IOException ioe) {
            ioe.printStackTrace();
        } catch (MailException e) {
            e.printStackTrace();
        }

        return true;
    }

    /**
     * The service is looked up again on every send rather than cached.
     */
    private IHTMLProvider getProvider() {
        return (IHTMLProvider) OSGIServiceFinder.findService(IHTMLProvider.class);
    }


    @Override
    public void configure(Object... args) throws GuardSegmentConfigurationException {
        // The mailer is looked up before validation so that validateSettings can report it as
        // missing.
        getMailerDependency();
        Vector<String> argErrors = setConfigurationFromArguments(args);

        Vector<String> errors = this.validateSettings();
        // Argument errors come first, followed by validation errors. For example, args "foo" with
        // no subject give "Argument foo was not a name=value pair." and then "A subject must be
        // supplied.".
        if (argErrors != null) {
            if (errors != null) {
                argErrors.addAll(errors);
            }
            errors = argErrors;
        }
        if (errors != null) {
            throw new GuardSegmentConfigurationException("Couldn't configure a Mail Action rule segment. (isUsingFR=" + String.valueOf(this.isUsingFR) + ")", errors.toArray(new String[]{}));
        }
    }

    /**
     * Returns null when every check passes, which configure relies on.
     */
    private Vector<String> validateSettings() {
        Vector<String> errors = new Vector<String>();
        if (this.mailer == null) {
            errors.add("IMailer service not present in OSGi (usually supplied by bundle 'fr-mailer-service').");
        }
        checkConfigItem(this.subject, "A subject must be supplied.", errors);
        checkConfigItem(this.tolist, "A list of 'to' addresses must be supplied.", errors);
        checkConfigItem(this.text, "The 'text' field must be supplied.", errors);

        // When FR sends the mail, neither a sender nor an SMTP server is needed, so they are not
        // checked.
        if (!this.isUsingFR) {
            checkConfigItem(this.from, "A 'from' address must be supplied.", errors);
            checkConfigItem(this.server, "An SMTP server must be set.", errors);
            checkEmail(this.from, errors);
        }

        checkEmail(this.tolist, errors);
        checkEmail(this.cclist, errors);
        checkEmail(this.bcclist, errors);

        return (errors.size() == 0) ? null : errors;
    }

    /**
     * Only null and "" count as missing; a value of spaces passes here.
     */
    protected static final void checkConfigItem(String item, String errorString, Vector<String> errors) {
        if (item == null || item.equals("")) {
            errors.add(errorString);
        }
    }

    protected static final void checkEmail(String item, Vector<String> errors) {
        if (item == null) {
            // don't bother to check mails if they aren't required.
            return;
        } else if (item.contains(",") || item.contains(";")) {
            for (String split : item.split(",|;")) {
                checkEmailSingle(split, errors);
            }
        } else {
            checkEmailSingle(item, errors);
        }
    }

    protected static void checkEmailSingle(String address, Vector<String> errors) {
        if (!isValid(address)) {
            errors.add("Email address '" + address + "' is not valid.");
        }
    }

    private static boolean isValid(String email) {
        return email.trim().matches("(?i).+@.+\\.[a-z]+");
    }

    /**
     * When no IMailer is registered the field is left as it was, which is null on a fresh
     * instance.
     */
    private void getMailerDependency() {
        ServiceReference ref = ((BundleContext) getRuleExecutionContext().getBundleContext()).getServiceReference(IMailer.class.getName());

        if (ref == null) {
            return;
        }

        this.mailer = (IMailer) ((BundleContext) getRuleExecutionContext().getBundleContext()).getService(ref);
    }

    /**
     * Later duplicates overwrite earlier ones, unknown keys and other object types are ignored,
     * and only "server" is matched case-insensitively.
     */
    private Vector<String> setConfigurationFromArguments(Object... args) throws GuardSegmentConfigurationException {
        Vector<String> argErrors = new Vector<String>();

        for (Object arg : args) {
            if (arg instanceof String) {
                String fullArg = (String) arg;
                if (!fullArg.contains("=")) {
                    argErrors.add("Argument " + arg.toString() + " was not a name=value pair.");
                } else {
                    // Splitting at the first '=' keeps later '=' in the value, so "text=a=b" sets
                    // text to "a=b".
                    int loc = fullArg.indexOf('=');
                    String key = fullArg.substring(0, loc);
                    String value = fullArg.substring(loc + 1, fullArg.length());
                    if (key.equalsIgnoreCase("server")) {
                        this.server = value;
                    } else if (key.equals("server-ssl")) {
                        this.isSsl = value.equalsIgnoreCase("true");
                    } else if (key.equals("subject")) {
                        this.subject = value;
                    } else if (key.equals("to")) {
                        this.tolist = value;
                    } else if (key.equals("cc")) {
                        this.cclist = value;
                    } else if (key.equals("bcc")) {
                        this.bcclist = value;
                    } else if (key.equals("from")) {
                        this.from = value;
                    } else if (key.equals("text")) {
                        this.text = value;
                    } else if ("isUsingFR".equals(key)) {
                        this.isUsingFR = value.equalsIgnoreCase("true");
                    } else if (key.equals("html")) {
                        this.isHtml = value.equalsIgnoreCase("true");
                    } else if (key.equals("replacements")) {
                        // Pairs are split on commas, so a replacement value cannot contain a
                        // comma. "k:" yields only ["k"], because split drops the trailing empty
                        // string, and is reported as malformed.
                        String[] nvps = value.split(",");
                        for (String nvp : nvps) {
                            String[] bothSides = nvp.split(":");
                            if (bothSides.length < 2) {
                                argErrors.add("The replacement pair '" + nvp + "' must be of the form key:value.");
                            } else if (bothSides.length > 2) {
                                // The value itself contains ':', so join the remaining parts back together.
                                String replkey = bothSides[0];
                                String replval = "";
                                for (int i = 1; i < bothSides.length; i++) {
                                    replval += bothSides[i] + ":";
                                }
                                replval = replval.substring(0, replval.length() - 1);
                                this.replacements.put(replkey, replval);
                            } else {
                                this.replacements.put(bothSides[0], bothSides[1]);
                            }
                        }
                    }
                }
            } else if (arg instanceof TimePeriodExecutionInhibitor) {
                this.executionInhibitor = (TimePeriodExecutionInhibitor) arg;
            } else if (arg instanceof IPayloadPopulator) {
                this.payloadPopulator = (IPayloadPopulator) arg;
            }

        }
        // Null signals no errors, matching validateSettings.
        return (argErrors.size() == 0) ? null : argErrors;
    }

    /**
     * Mutates the shared payload instead of a copy. Because "text" is written first and the
     * replacements are merged after it, a replacement keyed "text" wins over the configured text.
     */
    private String processReplacements() {
        Map<String, Object> payload = getRuleExecutionContext().getPayload();
        payload.put("text", this.text);
        payload.putAll(this.replacements);
        try {
            // Replaces the payload's "datetime" entry with its formatted string before rendering.
            payload.put("datetime", HTMLEMail.formatDate((Date) payload.get("datetime")));
            MustacheProcessor templateProcessor = new MustacheProcessor("/cp-mail.html", payload);
            return templateProcessor.process();
        } catch (TemplateException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * The gate's own state is asked only after the address and server checks pass. For example, a
     * null tolist returns true even when no inhibitor is set.
     */
    public boolean isInhibited() {
        // Missing to counts as inhibited; missing from or server only when FR is not used for sending.
        if (this.tolist == null || (!this.isUsingFR && (this.from == null || this.server == null))) {
            return true;
        }
        if (executionInhibitor != null) {
            return executionInhibitor.isInhibited();
        }
        return false;
    }

    /**
     * Receives the mailer's asynchronous outcome; a success needs no action.
     */
    private class MailCallbackSink implements ICallback {
        @Override
        public void success() {
            /* no-op */
        }

        @Override
        public void fail(MailException e) {
            // Any throwable from logging is swallowed so that a failure in the callback does not
            // propagate back into the mailer.
            try {
                LogService os = (LogService) getRuleExecutionContext().getOsgiLogger();
                os.log(LogService.LOG_ERROR, "Failed to send mail", e);
            } catch (Throwable t1) {
            }
        }
    }

    /**
     * Created once per instance and passed with every email this instance sends.
     */
    private final MailCallbackSink mailCallbackSink = new MailCallbackSink();

}
