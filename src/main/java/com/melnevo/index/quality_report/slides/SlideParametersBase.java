/*
 * Root type for slide parameter objects: Jackson writes the concrete class name into the JSON and
 * has the listed subclasses registered. When an instance is constructed, it reflects over its own
 * class hierarchy and turns each field annotated with SlideParameter into a descriptor. The
 * descriptors are written out as a read-only JSON property, so a client can learn each parameter's
 * name, label, type and hint without knowing the concrete class. Each subclass supplies the
 * projects its values refer to.
 */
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
 * Base class for all slide parameter classes.
 */
@ExportToJavaScript
@JsonTypeInfo(use = JsonTypeInfo.Id.CLASS)
@JsonSubTypes({
		@JsonSubTypes.Type(TitleSlide.TitleSlideParameters.class),
		@JsonSubTypes.Type(MetricBarChartSlide.MetricBarChartSlideParameters.class),
		@JsonSubTypes.Type(CustomSlide.CustomSlideParameters.class),
		@JsonSubTypes.Type(FindingDetailSlide.FindingDetailSlideParameters.class),
		@JsonSubTypes.Type(MetricTrendChartSlide.MetricTrendChartSlideParameters.class),
		@JsonSubTypes.Type(AssessmentTrendChartSlide.AssessmentTrendChartSlideParameters.class)
})
public abstract class SlideParametersBase implements Serializable {

	private static final long serialVersionUID = 1L;

	/** Fields with {@link SlideParameter} annotations. */
	@JsonProperty(value = "parameterDescriptors", access = JsonProperty.Access.READ_ONLY)
	private final List<SlideParameterDescriptor> parameterDescriptors = collectAnnotatedParameters();

	/** Needed for serialization. */
	@SuppressWarnings("unused")
	protected SlideParametersBase() {
		// needed for serialization
	}

	// Runs from the base class field initializer, before any subclass field is assigned, so it
	// reads only annotations through reflection and never subclass values. this.getClass() already
	// returns the concrete subclass, so subclass fields are included.
	private UnmodifiableList<SlideParameterDescriptor> collectAnnotatedParameters() {
		List<SlideParameterDescriptor> parameterDescriptors = new ArrayList<>();
		// set is needed to check that names of annotated fields don't occur twice in the class hierarchy
		Set<String> namesOfAnnotatedFields = new HashSet<>();
		ReflectionUtils.getAllFields(this.getClass()).forEach(field -> {
			SlideParameter slideParameter = field.getAnnotation(SlideParameter.class);
			if (slideParameter == null) {
				return;
			}
			// If two annotated fields in the class hierarchy share a name, for example a subclass
			// field shadowing a superclass field, the exception is thrown. Construction then fails
			// for every instance of that class, including those created during deserialization.
			if (!namesOfAnnotatedFields.add(field.getName())) {
				throw new UnsupportedOperationException(
						"Field " + field.getName() + " is already present for parameter class " + this.getClass().getSimpleName());
			}
			// Descriptors follow the iteration order of ReflectionUtils.getAllFields; the
			// annotation's own values are copied so the descriptor can be serialized without the
			// annotation.
			parameterDescriptors.add(new SlideParameterDescriptor(field.getName(), slideParameter.formattedName(),
					slideParameter.type(), slideParameter.inputHint()));
		});
		// The list is wrapped as unmodifiable, so callers of getParameterDescriptors cannot add or
		// remove descriptors.
		return CollectionUtils.asUnmodifiable(parameterDescriptors);
	}

	/**
	 * Get projects referenced in this parameters object.
	 */
	public abstract List<String> getReferencedProjects();

	public List<SlideParameterDescriptor> getParameterDescriptors() {
		return parameterDescriptors;
	}

	// Plain serializable copy of one SlideParameter annotation plus the field name. It implements
	// the annotation interface, so it offers the same accessors as the annotation it was built
	// from.
	@ExportToJavaScript
	private static class SlideParameterDescriptor implements SlideParameter, Serializable {

		private static final long serialVersionUID = 1L;

		/** Name of field. */
		@JsonProperty("name")
		private final String name;

		/** value of formattedName field. */
		@JsonProperty("formattedName")
		private final String formattedName;

		/** value of type field. */
		@JsonProperty("type")
		private final ESlideOptionType type;

		/** Hint for user underneath input field. */
		@JsonProperty("inputHint")
		private final String inputHint;

		@JsonCreator
		private SlideParameterDescriptor(@JsonProperty("name") String name, @JsonProperty("formattedName") String formattedName,
				@JsonProperty("type") ESlideOptionType type, @JsonProperty("inputHint") String inputHint) {
			this.name = name;
			this.formattedName = formattedName;
			this.type = type;
			this.inputHint = inputHint;
		}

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

		/**
		 * The descriptor is not a real annotation instance, so no annotation type is reported.
		 */
		@Override
		public Class<? extends Annotation> annotationType() {
			return null;
		}
	}
}
