// Stand-in for the mailer service's API, which can't be had here (see README).
package com.valbevan.fusionreactor.mailer;

public interface IMailer {

    /**
     * Sends the mail; a mail that can't be built is thrown, a failed send goes to its callback.
     */
    void sendEmail(HTMLEMail mail) throws MailException;
}
