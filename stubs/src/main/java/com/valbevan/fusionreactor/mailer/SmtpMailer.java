// Stand-in for the mailer service, which can't be had here (see README): sends over SMTP with javax.mail.
package com.valbevan.fusionreactor.mailer;

import java.util.Properties;

import javax.activation.DataHandler;
import javax.mail.MessagingException;
import javax.mail.Part;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.util.ByteArrayDataSource;

public class SmtpMailer implements IMailer {

    @Override
    public void sendEmail(HTMLEMail mail) throws MailException {
        // host[:port] of the mail, else of the system property mail.smtp.host
        String server = mail.server != null ? mail.server : System.getProperty("mail.smtp.host", "localhost");
        int colon = server.indexOf(':');
        Properties properties = new Properties();
        properties.put("mail.smtp.host", colon < 0 ? server : server.substring(0, colon));
        if (colon >= 0) {
            properties.put("mail.smtp.port", server.substring(colon + 1));
        }
        MimeMessage message = new MimeMessage(Session.getInstance(properties));
        try {
            if (mail.from != null) {
                message.setFrom(new InternetAddress(mail.from));
            } else {
                message.setFrom();
            }
            for (String to : mail.to) {
                message.addRecipient(MimeMessage.RecipientType.TO, new InternetAddress(to));
            }
            for (String cc : mail.cc) {
                message.addRecipient(MimeMessage.RecipientType.CC, new InternetAddress(cc));
            }
            for (String bcc : mail.bcc) {
                message.addRecipient(MimeMessage.RecipientType.BCC, new InternetAddress(bcc));
            }
            message.setSubject(mail.subject, "UTF-8");
            MimeMultipart alternative = new MimeMultipart("alternative");
            MimeBodyPart plain = new MimeBodyPart();
            plain.setText(mail.text, "UTF-8");
            alternative.addBodyPart(plain);
            MimeBodyPart html = new MimeBodyPart();
            html.setText(mail.html, "UTF-8", "html");
            alternative.addBodyPart(html);
            MimeBodyPart body = new MimeBodyPart();
            body.setContent(alternative);
            MimeMultipart related = new MimeMultipart("related");
            related.addBodyPart(body);
            for (EmailAttachment attachment : mail.attachments) {
                MimeBodyPart image = new MimeBodyPart();
                image.setDataHandler(new DataHandler(new ByteArrayDataSource(attachment.data, attachment.mime)));
                image.setContentID("<" + attachment.id + ">");
                image.setDisposition(Part.INLINE);
                related.addBodyPart(image);
            }
            message.setContent(related);
        } catch (MessagingException e) {
            throw new MailException("Can't build the mail: " + e.getMessage(), e);
        }
        // javax.mail finds its content handlers through the context class loader
        ClassLoader previous = Thread.currentThread().getContextClassLoader();
        Thread.currentThread().setContextClassLoader(Session.class.getClassLoader());
        try {
            Transport.send(message);
        } catch (MessagingException e) {
            mail.callback.fail(new MailException("Can't send the mail to " + server + ": " + e.getMessage(), e));
            return;
        } finally {
            Thread.currentThread().setContextClassLoader(previous);
        }
        mail.callback.success();
    }
}
