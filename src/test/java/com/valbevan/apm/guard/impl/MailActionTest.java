/*
 * Tests the 'mail' segment from configuration to delivery. Before each test HostActivator starts
 * on the framework's context and GreenMail starts listening; mailRule builds each rule. The tests
 * cover recipients and replacements, an inhibitor gate, configure's full error list and a refused
 * connection.
 */
package com.valbevan.apm.guard.impl;

import static org.hamcrest.CoreMatchers.containsString;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThat;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.verify;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;
import com.valbevan.apm.guard.api.GuardRule;
import com.valbevan.apm.guard.api.ex.GuardSegmentConfigurationException;
import com.valbevan.apm.guard.api.segments.IAction;
import com.valbevan.apm.guard.api.shared.TimePeriodExecutionInhibitor;
import com.valbevan.fusionreactor.mailer.MailException;
import com.valbevan.fusionreactor.standin.HostActivator;

import java.net.ServerSocket;

import javax.mail.Message;
import javax.mail.internet.MimeMessage;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.osgi.service.log.LogService;

/**
 * The mail segment as the host supplies it, sent through GuardComponent.runNow to GreenMail.
 */
public class MailActionTest extends GuardFrameworkTest {

    /**
     * Port 0 takes a free port; server() reads the bound one after start.
     */
    private final GreenMail smtp = new GreenMail(new ServerSetup(0, "127.0.0.1", "smtp"));

    @Before
    public void startHostAndSmtp() throws Exception {
        new HostActivator().start(context);
        smtp.start();
    }

    @After
    public void stopSmtp() {
        smtp.stop();
    }

    /**
     * A configuration error propagates out of getRuleSegment here, which assertErrors relies on.
     */
    private GuardRule mailRule(Object... settings) throws Exception {
        GuardRule rule = new GuardRule("mail", "a mail rule");
        guard.generateRuleExecutionContext(rule);
        rule.getRuleSegments().add(guard.getRuleSegment(rule, "mail", IAction.class, settings));
        return rule;
    }

    private GuardRule mailRule(String server, Object... more) throws Exception {
        Object[] settings = {"server=" + server, "from=guard@example.com", "to=ops@example.com; dev@example.com", "subject=Guard alert", "text=Heap is low"};
        Object[] all = new Object[settings.length + more.length];
        System.arraycopy(settings, 0, all, 0, settings.length);
        System.arraycopy(more, 0, all, settings.length, more.length);
        return mailRule(all);
    }

    private String server() {
        return "127.0.0.1:" + smtp.getSmtp().getPort();
    }

    @Test
    public void runNowSendsTheTextToEveryRecipientAndReplacementsOverridePayloadValues() throws Exception {
        // Four messages: GreenMail keeps a copy for each of ops, dev, cc and bcc.
        guard.runNow(mailRule(server(), "cc=cc@example.com", "bcc=bcc@example.com"));
        assertTrue(smtp.waitForIncomingEmail(5000, 4));
        MimeMessage[] messages = smtp.getReceivedMessages();
        assertEquals(4, messages.length);
        assertEquals("cc@example.com", GreenMailUtil.getAddressList(messages[0].getRecipients(Message.RecipientType.CC)));
        assertEquals("Guard alert", messages[0].getSubject());
        assertArrayEquals(new Object[]{"ops@example.com", "dev@example.com"}, GreenMailUtil.getAddressList(messages[0].getRecipients(Message.RecipientType.TO)).split(", "));
        assertThat(GreenMailUtil.getBody(messages[0]), containsString("<p>Heap is low</p>"));
        // Purged so the next wait counts only the second rule's two messages.
        smtp.purgeEmailFromAllMailboxes();
        // replacements=text:Heap is fine overrides the text setting, so the body carries the
        // replacement text.
        guard.runNow(mailRule(server(), "replacements=text:Heap is fine"));
        assertTrue(smtp.waitForIncomingEmail(5000, 2));
        assertThat(GreenMailUtil.getBody(smtp.getReceivedMessages()[0]), containsString("<p>Heap is fine</p>"));
    }

    @Test
    public void anInhibitorLetsOneMailThroughPerPeriod() throws Exception {
        // With a 500 ms period the first run passes, the second within it is inhibited and logged,
        // and the third, after the period, passes.
        TimePeriodExecutionInhibitor inhibitor = new TimePeriodExecutionInhibitor(500);
        GuardRule rule = mailRule(server(), "to=ops@example.com", inhibitor);
        guard.runNow(rule);
        long nextAt = inhibitor.inhibitUntil().getTime();
        guard.runNow(rule);
        assertTrue(inhibitor.isInhibited());
        verify(log).log(LogService.LOG_DEBUG, "MailAction -> Send action inhibited by mail action gate.");
        // nextAt was read after the first run; Math.max keeps the sleep non-negative, since
        // Thread.sleep throws on a negative time.
        Thread.sleep(Math.max(0, nextAt - System.currentTimeMillis() + 50));
        assertFalse(inhibitor.isInhibited());
        guard.runNow(rule);
        // Two messages, from the first and third runs; the first mail states when the next may go.
        assertTrue(smtp.waitForIncomingEmail(5000, 2));
        assertEquals(2, smtp.getReceivedMessages().length);
        assertThat(GreenMailUtil.getBody(smtp.getReceivedMessages()[0]), containsString("Next mail not before"));
    }

    @Test
    public void configureReportsEveryError() throws Exception {
        // Only cc is set, so configure reports every missing field and the bad cc address in one
        // exception, in this order.
        assertErrors(new Object[]{"cc=nobody"}, "A subject must be supplied.", "A list of 'to' addresses must be supplied.",
                "The 'text' field must be supplied.", "A 'from' address must be supplied.", "An SMTP server must be set.", "Email address 'nobody' is not valid.");
        // isUsingFR=true drops the server and from errors, and 'nobody@' after the comma is the
        // only fault left.
        assertErrors(new Object[]{"isUsingFR=true", "subject=s", "text=t", "to=ops@example.com,nobody@"}, "Email address 'nobody@' is not valid.");
    }

    private void assertErrors(Object[] settings, String... errors) throws Exception {
        try {
            mailRule(settings);
            fail("configured with errors");
        } catch (GuardSegmentConfigurationException e) {
            // Order and count both matter, so reordering configure's checks breaks these tests.
            assertArrayEquals(errors, e.getErrors());
        }
    }

    @Test
    public void aFailedSendIsLoggedThroughTheCallback() throws Exception {
        // Binding then closing a socket yields a port with no listener, so the connection is
        // refused.
        ServerSocket socket = new ServerSocket(0);
        socket.close();
        guard.runNow(mailRule("127.0.0.1:" + socket.getLocalPort()));
        // The failure is expected at LOG_ERROR through the mail callback, not as an exception out
        // of runNow.
        verify(log).log(eq(LogService.LOG_ERROR), eq("Failed to send mail"), any(MailException.class));
    }
}
