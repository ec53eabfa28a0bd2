/*
 * Runs rules segment by segment and turns each run into a disposal code of bit flags: 1 stop, 2
 * continue, 4 delete, 8 retain. execute walks a rule's segments in order, where time aspects only
 * report a status and other segments run until one returns false, and it resets the rule's
 * execution context on every way out. runRules executes each rule in a list, logs its disposal as
 * text, and removes rules flagged for deletion from that list.
 */
package com.valbevan.apm.guard.rules.api_internal;

import com.valbevan.apm.guard.api.GuardRule;
import com.valbevan.apm.guard.api.segments.IGuardRuleSegment;
import com.valbevan.apm.guard.api.segments.ITimeAspect;

import java.util.Iterator;
import java.util.List;

import org.osgi.service.log.LogService;

public class RuleRunner {

    private LogService log;
    private String logPrefix;

    public RuleRunner(LogService log, String logPrefix) {
        this.log = log;
        this.logPrefix = logPrefix;
    }

    public void runRules(List<GuardRule> rules) {
        Iterator<GuardRule> iterator = rules.iterator();
        while (iterator.hasNext()) {
            GuardRule rule = iterator.next();
            log.log(LogService.LOG_DEBUG, logPrefix + " -> running rule " + rule.toString());
            short disposal = execute(rule);
            String dstring = "";
            // disposal bits: 1 = stop, 2 = continue, 4 = delete, 8 = retain
            if (disposal == 0) {
                // A zero code carries no flags and is logged as continue and retain.
                dstring = "CONTINUE_RULE RETAIN_RULE";
            } else {
                if ((disposal & 2) > 0) {
                    dstring += "CONTINUE_RULE ";
                }
                if ((disposal & 1) > 0) {
                    dstring += "STOP_RULE ";
                }
                if ((disposal & 8) > 0) {
                    dstring += "RETAIN_RULE ";
                }
                if ((disposal & 4) > 0) {
                    dstring += "DELETE_RULE ";
                }
                // Drops the trailing space, e.g. 5 = 1|4 builds "STOP_RULE DELETE_RULE " and logs
                // "STOP_RULE DELETE_RULE".
                dstring = dstring.substring(0, dstring.length() - 1);
            }

            if ((disposal & 4) > 0) {
                // Removes only from the list passed in; delete takes precedence over stop, so a
                // stopped rule flagged for deletion is removed without the stopped message.
                iterator.remove();
            } else if ((disposal & 1) > 0) {
                log.log(LogService.LOG_DEBUG, logPrefix + "  ->   Rule stopped; disposal: " + dstring);
            }

            log.log(LogService.LOG_DEBUG, logPrefix + "  ->   Rule complete; disposal: " + dstring);


        }
    }

    public short execute(GuardRule rule) {

        boolean delete = false;

        for (IGuardRuleSegment segment : rule.getRuleSegments()) {
            if (segment instanceof ITimeAspect) {

                // handle time aspect
                short disposal = ((ITimeAspect) segment).getStatus();

                // The delete flag is remembered across later segments and added to whatever code
                // execute returns.
                if ((disposal & 4) > 0) {
                    delete = true;
                }

                if ((disposal & 1) > 0) {
                    rule.getRuleExecutionContext().reset();
                    // The context is reset on this early exit as well as the normal one, so the
                    // next run starts fresh. A delete remembered from an earlier aspect is kept.
                    return delete ? (short) (disposal | 4) : disposal;
                }
            } else {
                // A false return ends the loop but still falls through to the reset and the normal
                // return code.
                boolean cntinue = segment.execute();
                if (!cntinue) {
                    break;
                }
            }
        }

        rule.getRuleExecutionContext().reset();

        // 10 is 2|8, continue and retain; once any time aspect has flagged delete, only 4 is
        // returned.
        return delete ? (short) 4 : (short) 10;
    }
}
