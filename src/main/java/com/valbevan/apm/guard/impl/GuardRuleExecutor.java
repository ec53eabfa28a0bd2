/*
 * Runs the installed rules on a loop: each pass fetches a fresh rule list from the guard, hands it
 * to one shared RuleRunner, then sleeps for the configured delay. A Throwable from a pass is
 * printed and the loop goes on; the loop ends only after halt() sets the volatile flag.
 */
package com.valbevan.apm.guard.impl;

import com.valbevan.apm.guard.api.GuardRule;
import com.valbevan.apm.guard.api.IGuard;
import com.valbevan.apm.guard.rules.api_internal.RuleRunner;

import java.util.List;

import org.osgi.service.log.LogService;

public class GuardRuleExecutor extends Thread {

    private static final String LOGPREFIX = "GuardRuleExecutor";

    private LogService log;
    private IGuard guard;
    private long delay;
    /**
     * Set by run() to the thread running it so halt() can interrupt and join it; it stays null if
     * halt() comes before run() begins, and the flag alone then stops the loop.
     */
    private volatile Thread thread;
    private RuleRunner ruleRunner;
    private volatile boolean halt = false;

    public GuardRuleExecutor(LogService log, IGuard guardComponent, long delay) {
        this.log = log;
        this.guard = guardComponent;
        this.delay = delay;
        this.ruleRunner = new RuleRunner(log, LOGPREFIX);
    }

    @Override
    public void run() {
        thread = Thread.currentThread();
        thread.setName("Intergral APM - Crash Protection - Rule Executor");
        log.log(LogService.LOG_INFO, LOGPREFIX + " -> Starting.");
        while (!halt) {

            try {
                List<GuardRule> rules = guard.getRules();
                ruleRunner.runRules(rules);
                try {
                    // Because halt() sets the flag before interrupting, a cut-short sleep leads
                    // straight to the loop check and exit without another pass.
                    Thread.sleep(delay);
                } catch (InterruptedException ex) {
                    // ignore
                }
            } catch (Throwable t) {
                System.err.println("GuardRuleExecutor -> WARNING: thread is recycling due to next exception.");
                t.printStackTrace();
            }


        }
        log.log(LogService.LOG_INFO, LOGPREFIX + " -> Stopping ");
    }

    public void halt() {
        this.halt = true;
        if (thread != null) {
            thread.interrupt();
            try {
                // Waits at most 2000 ms; halt() returns then even if a pass is still running.
                thread.join(2000);
            } catch (InterruptedException e) {
                // ignore
            }
        }
    }
}
