/*
 * Holds the Guard's rule list and hands out rule segments; under OSGi it is activated once its log
 * service and segment factories are bound. Activation registers the component with the agent hook,
 * starts a tracker that indexes segment factories by id, and starts a background executor that
 * polls getRules() and runs each rule. Rules are added and removed through one shared synchronized
 * list, which the executor sees only as fresh copies. getRuleSegment asks the tracker for a
 * segment, checks its type, and binds it to a rule before returning it.
 */
package com.valbevan.apm.guard.impl;

import com.valbevan.apm.guard.api.ETransactionGuardStatus;
import com.valbevan.apm.guard.api.GuardRule;
import com.valbevan.apm.guard.api.IGuard;
import com.valbevan.apm.guard.api.IGuardRuleSegmentFactory;
import com.valbevan.apm.guard.api.RuleExecutionContext;
import com.valbevan.apm.guard.api.ex.GuardSegmentCastException;
import com.valbevan.apm.guard.api.ex.GuardSegmentConfigurationException;
import com.valbevan.apm.guard.api.ex.GuardSegmentUnknownException;
import com.valbevan.apm.guard.api.hook.AgentImplementationHook;
import com.valbevan.apm.guard.api.segments.IAction;
import com.valbevan.apm.guard.api.segments.IGuardRuleSegment;
import com.valbevan.apm.guard.rules.api_internal.RuleRunner;
import com.valbevan.apm.transit.txn.BaseTransaction;
import com.valbevan.fusionreactor.mailer.IMailer;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.ConfigurationPolicy;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.ReferenceCardinality;
import org.apache.felix.scr.annotations.Service;
import org.osgi.service.component.ComponentContext;
import org.osgi.service.log.LogService;

@Component(immediate = true, policy = ConfigurationPolicy.IGNORE)
@Service
public class GuardComponent implements IGuard {

    @Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
    private LogService log;

    @Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
    private IMailer mailer;

    private GuardRuleExecutor executor;

    @Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY, target = "(provider=metro)")
    protected IGuardRuleSegmentFactory metroRSF;

    @Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY, target = "(provider=transit)")
    protected IGuardRuleSegmentFactory transitRSF;

    private ComponentContext componentContext;

    // OSGi component activation
    protected void activate(ComponentContext ctxt) {
        // The hook is set before the tracker and executor exist; log must already be bound,
        // because the tracker and executor receive it and activate ends by logging through it.
        AgentImplementationHook.setGuard(this);
        gst = new GuardServiceTracker(ctxt, log);
        if (ctxt != null) {
            this.componentContext = ctxt;
            // without a context (as in main) the service tracker is not started
            gst.start();
        }

        // Polls getRules() every 1000 ms on its own thread until deactivate calls halt().
        executor = new GuardRuleExecutor(log, this, 1000L);
        executor.start();

        log.log(LogService.LOG_DEBUG, "GuardComponent - activated");
    }

    protected void deactivate(ComponentContext ctxt) {
        // The tracker is closed before the executor is halted; halt() waits at most two seconds
        // for the polling thread to end.
        gst.stop();
        executor.halt();
    }

    // Implementation Factory side ------------------------------------------------
    //

    /**
     * Adds a rule for execution by the Guard model.
     *
     * @param rule - the rule to add.
     */
    public void addRule(GuardRule rule) {
        // Holding the list's lock across contains and add keeps two concurrent calls from both
        // adding an equal rule; equality is the rule's equals, and a duplicate returns without
        // logging.
        synchronized (rules) {
            if (rules.contains(rule)) {
                return;
            }
            log.log(LogService.LOG_DEBUG, "New rule committed: " + rule.toString());
            rules.add(rule);
        }
    }

    /**
     * Retrieves a list of installed rules available to the Guard model.
     *
     * @return - a List of rules.
     */
    @Override
    public List<GuardRule> getRules() {
        synchronized (rules) {
            // A copy is built under the list's lock, so the executor can iterate it while other
            // threads add or remove rules; changes to the returned list never reach the installed
            // rules.
            List<GuardRule> returnList = new ArrayList<GuardRule>(rules.size());
            returnList.addAll(rules);
            return returnList;
        }
    }

    /**
     * Removes a rule from execution.
     *
     * @param rule
     * @return - true/false indicating whether or not the rule was removed.
     */
    public boolean removeRule(GuardRule rule) {
        // Relies on the synchronized list for locking; returns false when no equal rule was
        // installed.
        return rules.remove(rule);
    }

    /**
     * Executes a rule immediately regardless of whether it has been
     * added to the execution model.
     *
     * @param rule
     */
    public void runNow(GuardRule rule) {
        // A fresh runner is made per call and the disposal code from execute is discarded, so the
        // rule is neither added to nor removed from the installed list.
        RuleRunner runner = new RuleRunner(log, "RuleRunner (Immediate): " + rule.getName());
        runner.execute(rule);
    }

    /**
     * Returns null when no factory claims the id; a segment of the wrong type throws before
     * setRule or configure touch it. On success the segment is bound to the rule and configured
     * with the varargs before the cast, e.g. main asks for "foo" as IAction and gets a
     * TestSegment.
     */
    public <T extends IGuardRuleSegment> T getRuleSegment(GuardRule rule, String id, Class<T> requiredClass, Object... configuration) throws GuardSegmentCastException, GuardSegmentConfigurationException {
        IGuardRuleSegment segment = gst.get(id);
        if (segment == null) {
            return null;
        }
        if (!requiredClass.isAssignableFrom(segment.getClass())) {
            throw new GuardSegmentCastException("Can't cast found type " + segment.getClass() + " to requested type " + requiredClass);
        }

        segment.setRule(rule);
        segment.configure(configuration);
        return requiredClass.cast(segment);
    }

    /**
     * Generates a rule execution context (facade) for a rule.
     *
     * @param rule
     * @return
     */
    public RuleExecutionContext generateRuleExecutionContext(GuardRule rule) {
        // Dereferences componentContext, so it needs an earlier activate with a non-null context;
        // after activate(null), as in main, it throws NullPointerException.
        return new RuleExecutionContext(componentContext.getBundleContext(), log, rule);
    }

    /**
     * Sets a timeout on a transaction.
     *
     * @param txn
     * @param timeout
     */
    public void setTimeFilterTimeout(BaseTransaction txn, long timeout) {
        try {
            // The timeout is stored as a property on the transaction itself; a PathException is
            // printed and swallowed, leaving the transaction without it.
            txn.setProperty("/_Guard/APITimout", timeout);
        } catch (BaseTransaction.PathException e) {
            e.printStackTrace();
        }
    }

    /**
     * Gets the execution status of a transaction.
     *
     * @param txn
     * @return - the transactions execution status
     */
    public ETransactionGuardStatus getGuardStatus(BaseTransaction txn) {
        return ETransactionGuardStatus.getTransactionStatus(txn);
    }

    // Private ------------------------
    //
    private List<GuardRule> rules = Collections.synchronizedList(new ArrayList<GuardRule>());
    private GuardServiceTracker gst;

    protected GuardServiceTracker getServiceTracker() {
        return gst;
    }

    // Experiments & Testing ---------------------------------------------
    //

    public static void main(String[] args) throws Exception {
        // Runs the component without a framework: a printing log is bound by hand, activation with
        // null skips the tracker start, and a factory for "foo" is added straight to the tracker.
        GuardComponent gc = new GuardComponent();

        GuardRule rule = new GuardRule("a rule", "a description");

        // Without a framework no LogService is bound, so one that prints the message is bound here.
        gc.bindLog((LogService) Proxy.newProxyInstance(LogService.class.getClassLoader(), new Class<?>[]{LogService.class}, (proxy, method, arguments) -> {
            System.err.println(arguments[1]);
            return null;
        }));
        gc.activate(null);
        gc.getServiceTracker().addSegment(new IGuardRuleSegmentFactory() {

            @Override
            public IGuardRuleSegment supply(String identifier) throws GuardSegmentUnknownException {
                return new TestSegment();
            }

            @Override
            public List<String> suppliedIdentifiers() {
                return new ArrayList<String>() {{
                    add("foo");
                }};
            }
        });
        // No configuration arguments are passed, so configure receives an empty array.
        IAction action = gc.getRuleSegment(rule, "foo", IAction.class);
        System.err.println(action.getClass().getName());
    }

    /**
     * A do-nothing action whose execute always returns true, so a rule running it never breaks out
     * of its segment loop; clone returns this same instance.
     */
    public static class TestSegment implements IAction {

        @Override
        public void configure(Object... args) {
        }

        @Override
        public boolean execute() {
            return true;
        }

        @Override
        public void setRule(GuardRule rule) {
        }

        @Override
        public TestSegment clone() {
            return this;
        }

        public void setRuleExecutionContext(RuleExecutionContext context) {
        }

        public RuleExecutionContext getRuleExecutionContext() {
            return null;
        }
    }

    // OSGi------------------------------------------------


    protected void bindLog(LogService log) {
        this.log = log;
    }

    /**
     * Clears the field only when the departing service is the one held, so an unbind arriving
     * after a newer bind leaves the newer service in place; the other unbind methods follow the
     * same rule.
     */
    protected void unbindLog(LogService service) {
        if (log == service) {
            log = null;
        }
    }

    protected void bindMailer(IMailer mailer) {
        this.mailer = mailer;

    }

    protected void unbindMailer(IMailer mailer) {
        if (this.mailer == mailer) {
            this.mailer = null;
        }
    }

    protected void bindMetroRSF(IGuardRuleSegmentFactory metroRSF) {
        this.metroRSF = metroRSF;

    }

    protected void unbindMetroRSF(IGuardRuleSegmentFactory factory) {
        if (metroRSF == factory) {
            metroRSF = null;
        }
    }

    protected void bindTransitRSF(IGuardRuleSegmentFactory transitRSF) {
        this.transitRSF = transitRSF;
    }

    protected void unbindTransitRSF(IGuardRuleSegmentFactory factory) {
        if (transitRSF == factory) {
            transitRSF = null;
        }
    }

}
