// Stand-in for the host's template library, which can't be had here (see README).
package com.valbevan.fusionreactor.falsemustache;

public class TemplateException extends Exception {

    public TemplateException(String message, Throwable cause) {
        super(message, cause);
    }
}
