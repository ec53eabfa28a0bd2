// Stand-in for the host's web resources, which can't be had here (see README): the images are blank placeholders.
package com.valbevan.fusionreactor.osgi;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Hands out the resources under this bundle's root by path.
 */
public class ResourceHTMLProvider implements IHTMLProvider {

    @Override
    public byte[] getResource(String path) throws IOException {
        InputStream in = ResourceHTMLProvider.class.getResourceAsStream("/" + path);
        if (in == null) {
            throw new IOException("No web resource " + path);
        }
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        } finally {
            in.close();
        }
    }
}
