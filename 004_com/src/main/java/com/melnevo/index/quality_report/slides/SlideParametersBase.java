package com.melnevo.index.quality_report.slides;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

import java.io.Serializable;
import java.lang.annotation.Annotation;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.UnmodifiableList;
import org.solmerio.lib.commons.js_export.ExportToJavaScript;
import org.solmerio.lib.commons.reflect.ReflectionUtils;

/**
 * The base class for all report slide parameters classes
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.CLASS)
@JsonSubTypes({ @JsonSubTypes.Type(TitleSlide.TitleSlideParameters.class),
		@JsonSubTypes.Type(MetricBarChartSlide.MetricBarChartSlideParameters.class),
		@JsonSubTypes.Type(CustomSlide.CustomSlideParameters.class) })
@ExportToJavaScript
public abstract class SlideParametersBase implements Serializable {

	/**
	 * The metadata of all annotated parameters, if any
	 */
	@SuppressWarnings("unused")
	private final List<SlideParameterDescriptor> parameterDescriptors = collectAnnotatedParameters();

	/**
	 * Constructor
	 */
	protected SlideParametersBase() {
		super();
	}

	/**
	 * Processes the given slide parameters, by looking up the annotated fields.
	 * Returns a list of descriptors for the fields referencing the given slide
	 * parameters and the appropriate annotations. If the class extends multiple
	 * classes the result is build up by appending the results of all extended
	 * classes.
	 */
	private UnmodifiableList<SlideParameterDescriptor> collectAnnotatedParameters() {
		// This runs from a field initializer during base construction. getClass() is already the
		// concrete subclass, so its annotated fields are found. Their values are not yet assigned,
		// but only names and annotations are read here.
		List<SlideParameterDescriptor> descriptors = new ArrayList<>();
		Set<String> seenParameterNames = new HashSet<>();

		ReflectionUtils.getAllFields(getClass()).forEach(field -> {
			ASlideParameter annotation = field.getAnnotation(ASlideParameter.class);
			if (annotation == null) {
				return;
			}

			// Two annotated fields with the same name, for example a subclass field hiding a
			// superclass field, throw here and abort construction of the parameter object.
			if (!seenParameterNames.add(field.getName())) {
				throw new UnsupportedOperationException("Field " + field.getName()
						+ " is already present for parameter class " + this.getClass().getSimpleName());
			}
			// If the annotation does not set inputHint, its default, an empty string, is stored.
			descriptors.add(new SlideParameterDescriptor(field.getName(), annotation.formattedName(),
					annotation.type(), annotation.inputHint()));
		});

		// The result is unmodifiable and is empty when no field is annotated.
		return CollectionUtils.asUnmodifiable(descriptors);
	}

	/**
	 * Class to describe a slide parameter
	 */
	@ExportToJavaScript
	@SuppressWarnings("all")
	private static class SlideParameterDescriptor implements ASlideParameter, Serializable {

		/**
		 * This is the name of the parameter in java, used as the key in the parameter
		 * map.
		 */
		private final String name;
		/**
		 * This is a human-readable name of the parameter. Mostly used to display the
		 * option in the front-end's input form.
		 */
		private final String formattedName;
		/**
		 * This is a type of the parameter. Used for the front-end to decide which kind
		 * of input field should be displayed.
		 */
		private final ESlideOptionType type;
		/**
		 * This is a hint that can be displayed in the input form in the front-end. Only
		 * necessary for more complicated inputs.
		 */
		private final String inputHint;

		/**
		 * Constructor
		 */
		@JsonCreator
		private SlideParameterDescriptor(@JsonProperty("name") String name,
				@JsonProperty("formattedName") String formattedName, @JsonProperty("type") ESlideOptionType type,
				@JsonProperty("inputHint") String inputHint) {
			this.name = name;
			this.formattedName = formattedName;
			this.type = type;
			this.inputHint = inputHint;
		}

		/**
		 * The descriptor implements the annotation interface, so it answers the same three
		 * accessors as the annotation it was copied from.
		 */
		@Override
		public String formattedName() {
			return formattedName;
		}

		@Override
		public String inputHint() {
			return inputHint;
		}

		@Override
		public ESlideOptionType type() {
			return type;
		}

		@Override
		public Class<? extends Annotation> annotationType() {
			return null;
		}
	}
}
