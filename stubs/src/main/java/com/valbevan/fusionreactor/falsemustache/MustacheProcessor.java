// Stand-in for the host's template library, which can't be had here (see README): renders with jmustache.
package com.valbevan.fusionreactor.falsemustache;

import com.samskivert.mustache.Mustache;
import com.samskivert.mustache.MustacheException;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Map;

/**
 * Renders a classpath resource with a model; a missing value renders empty.
 */
public class MustacheProcessor {

    private final String resource;
    private final Map<String, Object> model;

    public MustacheProcessor(String resource, Map<String, Object> model) {
        this.resource = resource;
        this.model = model;
    }

    public String process() throws TemplateException {
        InputStream in = MustacheProcessor.class.getResourceAsStream(resource);
        if (in == null) {
            throw new TemplateException("No template " + resource, null);
        }
        try {
            return Mustache.compiler().defaultValue("").compile(new InputStreamReader(in, "UTF-8")).execute(model);
        } catch (IOException e) {
            throw new TemplateException("Can't read template " + resource, e);
        } catch (MustacheException e) {
            throw new TemplateException("Bad template " + resource + ": " + e.getMessage(), e);
        }
    }
}
