package com.melnevo.index.quality_report.slides;

import com.fasterxml.jackson.annotation.JacksonAnnotationsInside;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Annotation that describes a slide parameter, to e.g. display it in the front-end with a nice name, a hint in the input form, deriving type and so on.
 */
@Retention(RetentionPolicy.RUNTIME)
@JacksonAnnotationsInside
@JsonProperty
public @interface SlideParameter {

    /**
     * This describes a user-friendly name of the slide parameter.<br>
     * For example "Slide Comments" instead of "slideComments". This is not the title of the slide, but how the input is displayed in the front-ends input form.<br>
     *
     * @return the user-friendly name for the slide parameter.
     */
    String formattedName();

    /**
     * This is a hint that can be displayed alongside an input option to e.g. give an example on how the input text is formatted.
     *
     */
    String inputHint() default "";

    /**
     * This describes the type of the parameter that is used to create the respective input option in the input form.
     *
     */
    ESlideOptionType type();
}
