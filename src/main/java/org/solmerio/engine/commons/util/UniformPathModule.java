/*
 * Turns strings into UniformPath objects during Jackson deserialization, both for map keys and for
 * plain values. For each registered class, a key deserializer parses the text with
 * UniformPath.parse and checks that the result is an instance of that class. A value deserializer
 * reads the current token as a string and passes it to that same key deserializer. Sealed classes
 * are handled recursively, so each permitted subclass gets its own checked pair.
 */
package org.solmerio.engine.commons.util;

import org.solmerio.lib.commons.uniformpath.IUniformPath;
import org.solmerio.lib.commons.uniformpath.UniformPath;

import tools.jackson.core.JsonParser;
import tools.jackson.databind.DatabindException;
import tools.jackson.databind.DeserializationContext;
import tools.jackson.databind.KeyDeserializer;
import tools.jackson.databind.ValueDeserializer;
import tools.jackson.databind.module.SimpleModule;

/**
 * Jackson module enabling automatic deserialization of {@link UniformPath}s.
 *
 * Automatically registers the deserializers for the permitted subclasses of sealed types.
 */
public class UniformPathModule extends SimpleModule {

	private static final long serialVersionUID = 1L;

	public UniformPathModule() {
		addDeserializer(UniformPath.class);
		addDeserializer(IUniformPath.class);
	}

	private <T> void addDeserializer(Class<T> clazz) {
		UniformPathKeyDeserializer<T> keyDeserializer = new UniformPathKeyDeserializer<>(clazz);
		addKeyDeserializer(clazz, keyDeserializer);
		addDeserializer(clazz, new UniformPathDeserializer<>(keyDeserializer));
		// Recursion goes down the sealed hierarchy until it reaches classes that are not sealed.
		if (clazz.isSealed()) {
			// Register the permitted subclasses as well
			for (Class<?> subclass : clazz.getPermittedSubclasses()) {
				addDeserializer(subclass);
			}
		}
	}

	private static class UniformPathKeyDeserializer<U> extends KeyDeserializer {

		private final Class<U> targetType;

		public UniformPathKeyDeserializer(Class<U> targetType) {
			this.targetType = targetType;
		}

		@Override
		public U deserializeKey(String key, DeserializationContext ctxt) throws DatabindException {
			UniformPath parsed = UniformPath.parse(key);
			// Parse picks the concrete subclass from the text, so a path whose parsed class
			// differs from the requested target fails here with a DatabindException.
			if (!targetType.isInstance(parsed)) {
				throw DatabindException.from(ctxt, "Expected \"%s\" to be of type %s but was %s".formatted(key, targetType.getSimpleName(),
						parsed.getClass().getSimpleName()));
			}
			return targetType.cast(parsed);
		}

	}

	private static class UniformPathDeserializer<U> extends ValueDeserializer<U> {
		private final UniformPathKeyDeserializer<U> delegate;

		public UniformPathDeserializer(UniformPathKeyDeserializer<U> delegate) {
			this.delegate = delegate;
		}

		@Override
		public U deserialize(JsonParser p, DeserializationContext ctxt) {
			// Values follow exactly the same parsing and type check as map keys.
			return delegate.deserializeKey(p.getValueAsString(), ctxt);
		}
	}
}
