// Stand-in for the mailer service's API, which can't be had here (see README).
package com.valbevan.fusionreactor.mailer;

/**
 * An inline image, referred to from the HTML as cid:id.
 */
public class EmailAttachment {

    final String id;
    final byte[] data;
    final String mime;

    public EmailAttachment(String id, byte[] data, String mime) {
        this.id = id;
        this.data = data;
        this.mime = mime;
    }
}
