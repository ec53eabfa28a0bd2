// Stand-in for the host's template helper, which can't be had here (see README).
package com.valbevan.fusionreactor.plugin.template.helper;

import java.text.DateFormat;

public class Formatter {

    public static DateFormat getFullDateTimeFormat() {
        return DateFormat.getDateTimeInstance(DateFormat.FULL, DateFormat.FULL);
    }
}
