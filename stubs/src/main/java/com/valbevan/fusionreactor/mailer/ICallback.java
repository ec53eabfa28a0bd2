// Stand-in for the mailer service's API, which can't be had here (see README).
package com.valbevan.fusionreactor.mailer;

public interface ICallback {

    void success();

    void fail(MailException e);
}
