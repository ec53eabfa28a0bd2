// Stand-in for the host's web resource API, which can't be had here (see README).
package com.valbevan.fusionreactor.osgi;

import java.io.IOException;

public interface IHTMLProvider {

    byte[] getResource(String path) throws IOException;
}
