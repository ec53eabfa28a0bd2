// Stand-in for the mailer service's API, which can't be had here (see README).
package com.valbevan.fusionreactor.mailer;

import com.valbevan.fusionreactor.osgi.IHTMLProvider;
import com.valbevan.fusionreactor.plugin.template.helper.Formatter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * An HTML mail with a plain-text alternative and inline images. Without a server, the mailer uses
 * the host in the system property mail.smtp.host.
 */
public class HTMLEMail {

    final String subject;
    final String[] to;
    final String[] cc;
    final String[] bcc;
    final String from;
    final String server;
    final String text;
    final String html;
    final List<EmailAttachment> attachments;
    final ICallback callback;

    public HTMLEMail(String subject, String[] to, String[] cc, String[] bcc, String from, String server, String text, String html, List<EmailAttachment> attachments, ICallback callback) {
        this.subject = subject;
        this.to = to;
        this.cc = cc;
        this.bcc = bcc;
        this.from = from;
        this.server = server;
        this.text = text;
        this.html = html;
        this.attachments = attachments;
        this.callback = callback;
    }

    public static String[] splitEmailAddresses(String addresses) {
        return addresses == null ? new String[0] : addresses.trim().split("\\s*[,;]\\s*");
    }

    public static String getPngMime() {
        return "image/png";
    }

    public static String formatDate(Date date) {
        return date == null ? "" : Formatter.getFullDateTimeFormat().format(date);
    }

    /**
     * Reads each path from the provider as an attachment under its id; no provider gives none.
     */
    public static List<EmailAttachment> getFilesAsEmailAttachments(IHTMLProvider provider, Map<String, String> files, String mime) throws IOException {
        List<EmailAttachment> attachments = new ArrayList<EmailAttachment>();
        if (provider != null) {
            for (Map.Entry<String, String> file : files.entrySet()) {
                attachments.add(new EmailAttachment(file.getKey(), provider.getResource(file.getValue()), mime));
            }
        }
        return attachments;
    }
}
