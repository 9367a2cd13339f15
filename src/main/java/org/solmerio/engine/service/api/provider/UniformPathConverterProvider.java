/*
 * Lets JAX-RS build UniformPath parameters from their string form and turn them back into strings.
 * The runtime asks getConverter for each parameter type, and a private converter does the string
 * work.
 */
package org.solmerio.engine.service.api.provider;

import java.lang.annotation.Annotation;
import java.lang.reflect.Type;

import javax.ws.rs.ext.ParamConverter;
import javax.ws.rs.ext.ParamConverterProvider;
import javax.ws.rs.ext.Provider;

import org.solmerio.lib.commons.uniformpath.UniformPath;
import org.solmerio.lib.commons.uniformpath.UniformPathCompatibilityUtil;

/**
 * Converter provider that converts string query param into an UniformPath.
 */
@Provider
public class UniformPathConverterProvider implements ParamConverterProvider {

    /**
     * The unchecked cast is correct because a converter is only returned when rawType accepts a
     * UniformPath.
     */
    @SuppressWarnings("unchecked")
    @Override
    public <T> ParamConverter<T> getConverter(Class<T> rawType, Type genericType, Annotation[] annotations) {
        // True when rawType is UniformPath or any supertype of it. For example, a parameter
        // declared as Object also gets this converter.
        if (rawType.isAssignableFrom(UniformPath.class)) {
            return (ParamConverter<T>) new UniformPathConverter();
        }
        // Null tells the runtime that this provider does not handle the type, so other converters
        // can be tried.
        return null;
    }

    /**
     * A converter which simply interprets the given string as a
     * UniformPath.
     */
    private static class UniformPathConverter implements ParamConverter<UniformPath> {

        @Override
        public UniformPath fromString(String uniformPath) {
            // Parsing is delegated to UniformPathCompatibilityUtil.convert.
            return UniformPathCompatibilityUtil.convert(uniformPath);
        }

        @Override
        public String toString(UniformPath uniformPath) {
            // Produces the string form used when a UniformPath must be written back as a
            // parameter.
            return uniformPath.toString();
        }
    }
}
