/*
 * Converts String entities to and from JSON text using JsonUtils, and passes "json" to the
 * WriterBase constructor. It is the String counterpart that JsonSerializer leaves out.
 */
package org.solmerio.engine.service.api.writer;

import javax.ws.rs.Consumes;
import javax.ws.rs.Produces;
import javax.ws.rs.ext.Provider;

import org.solmerio.engine.commons.util.JsonUtils;
import org.solmerio.engine.core.core.SolmeRioException;

/**
 * A serializer for {@link String} values using JSON.
 */
@Provider
@Produces({ "application/*", "text/json" })
@Consumes({ "application/*", "text/json" })
public class JsonStringSerializer extends WriterBase<String> {

    /** Ctor */
    public JsonStringSerializer() {
        super("json");
    }

    /** {@inheritDoc} */
    @Override
    protected String serializeToString(String t) {
        // The raw String is turned into JSON text rather than written as it stands.
        return JsonUtils.serializeToJSON(t);
    }

    /** {@inheritDoc} */
    @Override
    protected String deserializeFromString(Class<String> type, String string) throws SolmeRioException {
        // Parse failures are raised as SolmeRioException, which this method declares.
        return JsonUtils.deserializeFromJson(string, type);
    }

}
