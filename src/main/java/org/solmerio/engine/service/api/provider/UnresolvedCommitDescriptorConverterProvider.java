/*
 * Lets JAX-RS build UnresolvedCommitDescriptor parameters from their string form and turn them
 * back into strings. getConverter returns the private converter only for compatible types, and the
 * converter delegates parsing to UnresolvedCommitDescriptorUtils.
 */
package org.solmerio.engine.service.api.provider;

import java.lang.annotation.Annotation;
import java.lang.reflect.Type;

import javax.ws.rs.ext.ParamConverter;
import javax.ws.rs.ext.ParamConverterProvider;
import javax.ws.rs.ext.Provider;

import org.solmerio.engine.index.shared.UnresolvedCommitDescriptor;
import org.solmerio.engine.service.api.util.UnresolvedCommitDescriptorUtils;

/**
 * Converter provider that converts string query param into an UnresolvedCommitDescriptor.
 */
@Provider
public class UnresolvedCommitDescriptorConverterProvider implements ParamConverterProvider {

    /**
     * The unchecked cast is correct because a converter is only returned when rawType accepts an
     * UnresolvedCommitDescriptor.
     */
    @SuppressWarnings("unchecked")
    @Override
    public <T> ParamConverter<T> getConverter(Class<T> rawType, Type genericType, Annotation[] annotations) {
        // True when rawType is UnresolvedCommitDescriptor or any supertype of it, so an
        // Object-typed parameter would also use this converter.
        if (rawType.isAssignableFrom(UnresolvedCommitDescriptor.class)) {
            return (ParamConverter<T>) new UnresolvedCommitDescriptorConverter();
        }
        // Null leaves the type to other registered converter providers.
        return null;
    }

    /**
     * A converter which simply interprets the given string as a
     * UnresolvedCommitDescriptor.
     */
    private static class UnresolvedCommitDescriptorConverter implements ParamConverter<UnresolvedCommitDescriptor> {

        @Override
        public UnresolvedCommitDescriptor fromString(String commitString) {
            // Parsing and its handling of malformed input are delegated to
            // UnresolvedCommitDescriptorUtils.parseCommit.
            return UnresolvedCommitDescriptorUtils.parseCommit(commitString);
        }

        @Override
        public String toString(UnresolvedCommitDescriptor unresolvedCommitDescriptor) {
            // The descriptor's own toString gives the string form when it is written back as a
            // parameter.
            return unresolvedCommitDescriptor.toString();
        }
    }
}
