/*
 * Tests GuardComponent as GuardFrameworkTest activates it, with Mockito mocks for the segment, the
 * factories and the log. The tests cover hook publication and shutdown, factory tracking,
 * getRuleSegment's checks, rule installation and the executor, runNow, RuleRunner's disposal
 * codes, transaction timeouts and main. A fresh framework and component per test keep services
 * registered in one test out of the next.
 */
package com.valbevan.apm.guard.impl;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.mockito.Mockito.inOrder;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.timeout;
import static org.mockito.Mockito.times;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import com.valbevan.apm.guard.api.ETransactionGuardStatus;
import com.valbevan.apm.guard.api.GuardRule;
import com.valbevan.apm.guard.api.IGuardRuleSegmentFactory;
import com.valbevan.apm.guard.api.RuleExecutionContext;
import com.valbevan.apm.guard.api.ex.GuardSegmentCastException;
import com.valbevan.apm.guard.api.ex.GuardSegmentUnknownException;
import com.valbevan.apm.guard.api.hook.AgentImplementationHook;
import com.valbevan.apm.guard.api.segments.IAction;
import com.valbevan.apm.guard.api.segments.ITimeAspect;
import com.valbevan.apm.guard.rules.api_internal.RuleRunner;
import com.valbevan.apm.transit.txn.BaseTransaction;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.mockito.InOrder;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.log.LogService;

public class GuardComponentTest extends GuardFrameworkTest {

    private final GuardRule rule = new GuardRule("rule", "a test rule");
    /**
     * The one segment every factory built here supplies, so assertSame can recognise it.
     */
    private final IAction action = mock(IAction.class);

    /**
     * The mock lists id and 'refused'; supply gives action for id and throws for 'refused', while
     * any other id is neither listed nor stubbed.
     */
    private IGuardRuleSegmentFactory factory(String id) throws Exception {
        IGuardRuleSegmentFactory factory = mock(IGuardRuleSegmentFactory.class);
        when(factory.suppliedIdentifiers()).thenReturn(asList(id, "refused"));
        when(factory.supply(id)).thenReturn(action);
        when(factory.supply("refused")).thenThrow(new GuardSegmentUnknownException("refused"));
        return factory;
    }

    @Test
    public void activatePublishesTheGuardAndDeactivateStopsTrackerAndExecutor() throws Exception {
        assertSame(guard, AgentImplementationHook.getGuard());
        verify(log).log(LogService.LOG_DEBUG, "GuardComponent - activated");
        // timeout(2000) waits up to 2 s, allowing the executor to log from another thread.
        verify(log, timeout(2000)).log(LogService.LOG_INFO, "GuardRuleExecutor -> Starting.");
        guard.deactivate(null);
        verify(log, timeout(2000)).log(LogService.LOG_INFO, "GuardRuleExecutor -> Stopping ");
        // Registered after deactivate, the factory is not tracked any more, so the lookup gives
        // null.
        context.registerService(IGuardRuleSegmentFactory.class.getName(), factory("foo"), null);
        assertNull(guard.getRuleSegment(rule, "foo", IAction.class));
    }

    @Test
    public void segmentFactoriesAreTrackedAsServices() throws Exception {
        ServiceRegistration registration = context.registerService(IGuardRuleSegmentFactory.class.getName(), factory("foo"), null);
        assertSame(action, guard.getRuleSegment(rule, "foo", IAction.class));
        registration.unregister();
        assertNull(guard.getRuleSegment(rule, "foo", IAction.class));
    }

    @Test
    public void getRuleSegmentChecksTypeThenSetsRuleThenConfigures() throws Exception {
        context.registerService(IGuardRuleSegmentFactory.class.getName(), factory("foo"), null);
        // An id no factory lists and one whose factory throws GuardSegmentUnknownException both
        // give null, not an exception.
        assertNull(guard.getRuleSegment(rule, "unknown", IAction.class));
        assertNull(guard.getRuleSegment(rule, "refused", IAction.class));
        try {
            // action mocks IAction, not ITimeAspect, so the type check fails before setRule is
            // reached.
            guard.getRuleSegment(rule, "foo", ITimeAspect.class);
            fail("a segment of the wrong type was handed out");
        } catch (GuardSegmentCastException expected) {
            verify(action, never()).setRule(rule);
        }
        // Arguments after the class reach configure unchanged, and only after setRule, as the
        // InOrder check proves.
        assertSame(action, guard.getRuleSegment(rule, "foo", IAction.class, "a=b"));
        InOrder order = inOrder(action);
        order.verify(action).setRule(rule);
        order.verify(action).configure("a=b");
    }

    @Test
    public void installedRulesAreKeptOnceAndRunByTheExecutor() {
        guard.generateRuleExecutionContext(rule);
        rule.getRuleSegments().add(action);
        guard.addRule(rule);
        guard.addRule(rule);
        List<GuardRule> rules = guard.getRules();
        assertEquals(asList(rule), rules);
        // getRules hands out a copy: clearing it leaves the installed rule in place.
        rules.clear();
        assertEquals(1, guard.getRules().size());
        // No runNow here: the executor runs installed rules itself, within 3 s.
        verify(action, timeout(3000)).execute();
        assertTrue(guard.removeRule(rule));
        assertFalse(guard.removeRule(rule));
        assertTrue(guard.getRules().isEmpty());
    }

    @Test
    public void runNowRunsSegmentsInOrderUntilOneReturnsFalseThenResetsTheContext() {
        RuleExecutionContext ruleContext = guard.generateRuleExecutionContext(rule);
        assertSame(ruleContext, rule.getRuleExecutionContext());
        assertSame(context, ruleContext.getBundleContext());
        assertSame(log, ruleContext.getOsgiLogger());
        IAction last = mock(IAction.class);
        // true while the payload has no "seen" yet: the second run of action sees the first's value
        when(action.execute()).then(invocation -> ruleContext.getPayload().put("seen", true) == null);
        // Trace: the first action call puts 'seen', put returns null, execute returns true; the
        // second finds it and returns false, so last never runs.
        rule.getRuleSegments().addAll(asList(action, action, last));
        guard.runNow(rule);
        verify(action, times(2)).execute();
        verify(last, never()).execute();
        // runNow resets the context after the pass, so the payload is empty again.
        assertTrue(ruleContext.getPayload().isEmpty());
    }

    @Test
    public void timeAspectsDecideTheDisposal() {
        guard.generateRuleExecutionContext(rule);
        ITimeAspect aspect = mock(ITimeAspect.class);
        rule.getRuleSegments().addAll(asList(aspect, action));
        // RuleRunner is driven directly; 'test' prefixes its log lines, as the checks below show.
        RuleRunner runner = new RuleRunner(log, "test");
        // The unstubbed mock reports status 0, which yields 10, that is 2 (continue) plus 8
        // (retain), and the action runs.
        assertEquals(10, runner.execute(rule));
        when(aspect.getStatus()).thenReturn((short) 4);
        assertEquals(4, runner.execute(rule));
        verify(action, times(2)).execute();
        when(aspect.getStatus()).thenReturn((short) 5);
        // 5 is 1 (stop) plus 4 (delete): it comes back as is, and stop skips the action, so its
        // count stays 2.
        assertEquals(5, runner.execute(rule));
        verify(action, times(2)).execute();

        when(aspect.getStatus()).thenReturn((short) 1);
        List<GuardRule> rules = new ArrayList<GuardRule>(asList(rule));
        // With stop, runRules logs the rule as stopped and keeps it in the list.
        runner.runRules(rules);
        verify(log).log(LogService.LOG_DEBUG, "test  ->   Rule stopped; disposal: STOP_RULE");
        assertEquals(asList(rule), rules);
        when(aspect.getStatus()).thenReturn((short) 4);
        // With delete, runRules removes the rule from the list it was given.
        runner.runRules(rules);
        verify(log).log(LogService.LOG_DEBUG, "test  ->   Rule complete; disposal: DELETE_RULE");
        assertTrue(rules.isEmpty());

        ITimeAspect stopper = mock(ITimeAspect.class);
        when(stopper.getStatus()).thenReturn((short) 1);
        // Segments are now aspect (4), stopper (1), action, and the result 5 is 4 plus 1: the
        // statuses of several time aspects combine.
        rule.getRuleSegments().add(1, stopper);
        assertEquals(5, runner.execute(rule));
    }

    @Test
    public void transactionStatusFollowsTheTimeout() {
        BaseTransaction txn = new BaseTransaction();
        assertEquals(ETransactionGuardStatus.UNGUARDED, guard.getGuardStatus(txn));
        // Stored as a Long under /_Guard/APITimout, the property ETransactionGuardStatus tests for
        // null.
        guard.setTimeFilterTimeout(txn, 500);
        assertEquals(500L, txn.getProperty("/_Guard/APITimout"));
        assertEquals(ETransactionGuardStatus.TIMEOUT_SET, guard.getGuardStatus(txn));
    }

    @Test
    public void mainResolvesTheSegmentOfItsOwnFactory() throws Exception {
        PrintStream err = System.err;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // System.err is captured and restored in finally so later tests print normally; main must
        // name TestSegment there.
        System.setErr(new PrintStream(out, true));
        try {
            GuardComponent.main(new String[0]);
        } finally {
            System.setErr(err);
        }
        assertTrue(out.toString(), out.toString().contains(GuardComponent.TestSegment.class.getName()));
    }
}
