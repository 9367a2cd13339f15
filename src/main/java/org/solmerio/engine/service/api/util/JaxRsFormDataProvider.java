/*
 * Reads one named form parameter from the request body, handling url-encoded and multipart
 * entities and returning empty for any other body. The constructor records the request media type
 * once. getParameter picks the url-encoded or the multipart path, and both go through
 * extractEntity. extractEntity buffers the whole entity in memory, lets the registered JAX-RS
 * message body reader parse it, then rewinds the buffer and installs it as the request's entity
 * stream. Each call therefore parses the full body again, and later readers still see the original
 * bytes; I/O failures become an HTTP 500.
 */
package org.solmerio.engine.service.api.util;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.annotation.Annotation;
import java.util.List;
import java.util.Optional;

import javax.ws.rs.InternalServerErrorException;
import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.core.Form;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.ext.Providers;

import org.solmerio.lib.commons.filesystem.FileSystemUtils;
import org.glassfish.jersey.internal.util.collection.ImmutableMultivaluedMap;
import org.glassfish.jersey.media.multipart.FormDataBodyPart;
import org.glassfish.jersey.media.multipart.FormDataMultiPart;
import org.glassfish.jersey.message.internal.MediaTypes;

/**
 * Implementation of IMultiPartFormDataProvider that reads parameters from url-encoded or multipart request
 * entities via the registered JAX-RS message body readers, leaving the entity stream readable afterwards.
 */
public class JaxRsFormDataProvider implements IMultiPartFormDataProvider {

    private final ContainerRequestContext requestContext;
    private final Providers providers;
    private final MediaType requestMediaType;
    private final boolean isSupportedMediaType;

    public JaxRsFormDataProvider(ContainerRequestContext requestContext, Providers providers) {
        this.requestContext = requestContext;
        this.providers = providers;
        this.requestMediaType = requestContext.getMediaType();
        // typeEqual compares only type and subtype, so parameters such as a multipart boundary or
        // a charset don't prevent a match.
        this.isSupportedMediaType = MediaTypes.typeEqual(MediaType.APPLICATION_FORM_URLENCODED_TYPE, requestMediaType)
                || MediaTypes.typeEqual(MediaType.MULTIPART_FORM_DATA_TYPE, requestMediaType);
    }

    @Override
    public Optional<String> getParameter(String parameterName) {
        // A request with no body or another content type gets empty, and its entity stream is
        // never touched.
        if (!(requestContext.hasEntity() && isSupportedMediaType)) {
            return Optional.empty();
        }

        try {
            if (MediaTypes.typeEqual(MediaType.APPLICATION_FORM_URLENCODED_TYPE, requestMediaType)) {
                return getForFromEntity(parameterName);
            } else if (MediaTypes.typeEqual(MediaType.MULTIPART_FORM_DATA_TYPE, requestMediaType)) {
                return getForMultiPartEntity(parameterName);
            }
        } catch (IOException e) {
            // Any IOException from buffering or parsing the body becomes a 500 response rather
            // than a checked exception.
            throw new InternalServerErrorException(e);
        }

        return Optional.empty();
    }

    private Optional<String> getForFromEntity(String name) throws IOException {
        Form form = extractEntity(Form.class);
        // asMap groups values by field name; an absent name gives null, and for a repeated name
        // only the first value is returned.
        List<String> values = form.asMap().get(name);
        if (values == null) {
            return Optional.empty();
        }
        return values.stream().findFirst();
    }

    private Optional<String> getForMultiPartEntity(String name) throws IOException {
        FormDataMultiPart form = extractEntity(FormDataMultiPart.class);
        // A missing part maps to empty; otherwise the part's value is returned as a string.
        return Optional.ofNullable(form.getField(name)).map(FormDataBodyPart::getValue);
    }

    private <T> T extractEntity(Class<T> entityType) throws IOException {
        // The original stream is consumed here, which is why the buffered copy must be put back
        // afterwards.
        ByteArrayInputStream resettableIS = toResettableStream(requestContext.getEntityStream());

        // No annotations or headers are passed, so the reader is chosen only by the entity class
        // and the request media type.
        T form = providers.getMessageBodyReader(entityType, entityType, new Annotation[0], requestMediaType)
                .readFrom(entityType, entityType, new Annotation[0], requestMediaType, ImmutableMultivaluedMap.empty(),
                        resettableIS);

        // Put the buffered entity back so that later readers can still consume it
        resettableIS.reset();
        // No mark was set, so the reset above returns to offset 0 and the installed stream replays
        // the body from its first byte.
        requestContext.setEntityStream(resettableIS);

        return form;
    }

    private static ByteArrayInputStream toResettableStream(InputStream entityStream) throws IOException {
        // ByteArrayInputStream supports reset, which the original entity stream may not.
        return new ByteArrayInputStream(FileSystemUtils.readStreamBinary(entityStream));
    }
}
