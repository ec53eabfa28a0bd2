// Stand-in for the mailer service's API, which can't be had here (see README).
package com.valbevan.fusionreactor.mailer;

public class MailException extends Exception {

    public MailException(String message, Throwable cause) {
        super(message, cause);
    }
}
