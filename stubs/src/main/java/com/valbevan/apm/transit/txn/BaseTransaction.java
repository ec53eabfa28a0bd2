// Stand-in for the agent's transaction, which can't be had here (see README).
package com.valbevan.apm.transit.txn;

import java.util.HashMap;
import java.util.Map;

/**
 * A transaction's properties, kept by absolute path.
 */
public class BaseTransaction {

    private final Map<String, Object> properties = new HashMap<String, Object>();

    public void setProperty(String path, Object value) throws PathException {
        if (!path.startsWith("/")) {
            throw new PathException("Not an absolute path: " + path);
        }
        properties.put(path, value);
    }

    public Object getProperty(String path) {
        return properties.get(path);
    }

    public static class PathException extends Exception {

        public PathException(String message) {
            super(message);
        }
    }
}
