package org.solmerio.engine.service.api.doc.model;

import com.fasterxml.jackson.databind.type.SimpleType;

import io.swagger.v3.core.converter.AnnotatedType;
import io.swagger.v3.core.converter.ModelConverter;
import io.swagger.v3.core.converter.ModelConverterContext;
import io.swagger.v3.core.jackson.ModelResolver;
import io.swagger.v3.oas.models.media.Schema;
import io.swagger.v3.oas.models.media.StringSchema;

import java.awt.Color;
import java.util.Iterator;

import org.solmerio.engine.commons.util.JsonUtils;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/**
 * Overrides code construction with default methods inside {@link ModelResolver}. This is used to
 * resolve special types that would normally not be resolvable by the default model resolving.
 * Those types would instead have to be marked with <code>@JsonIgnore</code> which is undesired but
 * less inconvenient than providing the documentation for a widely used data object.
 */
public class CustomModelConverter extends ModelResolver {

	/**
	 * Models are resolved with the mapper from JsonUtils rather than a default one.
	 */
	public CustomModelConverter() {
		super(JsonUtils.getObjectMapper());
	}

	@Override
	public Schema resolve(AnnotatedType type, ModelConverterContext context, Iterator<ModelConverter> chain) {
		// Only simple, non-container Jackson types are checked. Everything else goes straight to
		// default resolution.
		if (type.getType() != null && type.getType() instanceof SimpleType) {
			// The raw class is the class at type erasure (removes type parameters and replaces them by their upper bounds)
			Class<?> cls = ((SimpleType) type.getType()).getRawClass();
			// The classes must match exactly, so subclasses are resolved normally. Both types are
			// documented as plain strings without properties.
			if (UniformPath.class == cls || Color.class == cls) {
				return new StringSchema();
			}
		}
		// Delegating with the chain lets the default resolution handle every other type.
		return super.resolve(type, context, chain);
	}
}
