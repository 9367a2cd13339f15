package org.solmerio.engine.service.api.provider;

import java.lang.annotation.Annotation;
import java.lang.reflect.Type;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import javax.ws.rs.BadRequestException;
import javax.ws.rs.ext.ParamConverter;
import javax.ws.rs.ext.ParamConverterProvider;
import javax.ws.rs.ext.Provider;

/**
 * Converter provider that compiles a string request parameter into a {@link Pattern}, with the flags given by a
 * {@link RegExFlags} annotation on the parameter (none otherwise). An invalid expression is answered with 400.
 */
@Provider
public class PatternConverterProvider implements ParamConverterProvider {

	@SuppressWarnings("unchecked")
	@Override
	public <T> ParamConverter<T> getConverter(Class<T> rawType, Type genericType, Annotation[] annotations) {
		if (rawType != Pattern.class) {
			return null;
		}
		int flags = 0;
		for (Annotation annotation : annotations) {
			if (annotation instanceof RegExFlags regExFlags) {
				flags = regExFlags.value();
			}
		}
		return (ParamConverter<T>) new PatternConverter(flags);
	}

	/** Compiles the parameter with fixed flags. */
	private static class PatternConverter implements ParamConverter<Pattern> {

		/** The flags to compile with. */
		private final int flags;

		private PatternConverter(int flags) {
			this.flags = flags;
		}

		@Override
		public Pattern fromString(String value) {
			if (value == null) {
				return null;
			}
			try {
				return Pattern.compile(value, flags);
			} catch (PatternSyntaxException e) {
				throw new BadRequestException("Invalid regular expression: " + e.getMessage(), e);
			}
		}

		@Override
		public String toString(Pattern pattern) {
			return pattern.pattern();
		}
	}
}
