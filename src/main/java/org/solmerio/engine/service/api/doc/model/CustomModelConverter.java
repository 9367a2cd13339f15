package org.solmerio.engine.service.api.doc.model;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.PropertyAccessor;
import com.fasterxml.jackson.databind.type.SimpleType;

import io.swagger.v3.core.converter.AnnotatedType;
import io.swagger.v3.core.converter.ModelConverter;
import io.swagger.v3.core.converter.ModelConverterContext;
import io.swagger.v3.core.jackson.ModelResolver;
import io.swagger.v3.core.util.Json;
import io.swagger.v3.oas.models.media.Schema;
import io.swagger.v3.oas.models.media.StringSchema;

import java.awt.Color;
import java.util.Iterator;

import org.solmerio.engine.index.shared.UnresolvedCommitDescriptor;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/**
 * Custom model converter (using the settings of {@code JsonUtils}) that needs to be attached to the configuration because
 * the out of the box {@link io.swagger.v3.core.converter.ModelConverters} doesn't know how to handle some specific
 * input parameter types used in Melnevo API.
 */
public class CustomModelConverter extends ModelResolver {

	/** Constructor. */
	public CustomModelConverter() {
		// A mapper with the settings of the application's own object mapper (see JsonUtils: only
		// annotated members, no null values) keeps the generated schemas in line with how the API
		// actually serializes.
		super(Json.mapper().copy().setVisibility(PropertyAccessor.ALL, JsonAutoDetect.Visibility.NONE)
				.setSerializationInclusion(JsonInclude.Include.NON_NULL));
	}

	@Override
	public Schema resolve(AnnotatedType type, ModelConverterContext context, Iterator<ModelConverter> chain) {
		// Only Jackson simple types are inspected, so collections or maps of these classes still
		// go through the default resolution.
		if (type.getType() != null && type.getType() instanceof SimpleType) {
			Class<?> cls = ((SimpleType) type.getType()).getRawClass();

			// These types are serialized as plain strings, so the documentation describes them as
			// string schemas instead of their bean structure.
			if (UniformPath.class == cls || Color.class == cls || UnresolvedCommitDescriptor.class == cls) {
				return new StringSchema();
			}
		}
		// Every other type, and any type that is null or not a SimpleType, falls through to the
		// default resolver and the rest of the chain.
		return super.resolve(type, context, chain);
	}
}
