/*
 * Describes a configuration field of enum type: the constructor reads the constants of the field's
 * declared type once, and parseValue maps an option string onto one of them.
 */
package org.solmerio.engine.index.configuration.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;

import org.solmerio.lib.commons.assertion.CCSMAssert;

/**
 * Descriptor for enum-based configuration properties.
 */
public class EnumOptionDescriptor extends ConfigOptionDescriptorBase {

    /** All enum constants that are parseable. */
    @JsonProperty("enumConstants")
    private List<Enum<?>> enumConstants;

    /** Constructor. */
    public EnumOptionDescriptor(ConfigExposed annotation, Field field) {
        super(annotation, field, field.getType().getSimpleName());
        CCSMAssert.isTrue(Enum.class.isAssignableFrom(field.getType()),
                "This descriptor can only be used with enums");

        // The cast holds only because the assertion above has confirmed the field type is an enum;
        // the constants arrive in declaration order.
        this.enumConstants = Arrays.asList((Enum<?>[]) field.getType()
                .getEnumConstants());
    }

    /** {@inheritDoc} */
    @Override
    protected Object parseValue(String optionValue) {
        for (Enum<?> constant : enumConstants) {
            // Matching ignores case, so "basic" and "BASIC" select the same constant; a null
            // option matches nothing and reaches the exception below.
            if (constant.name().equalsIgnoreCase(optionValue)) {
                return constant;
            }
        }
        throw new IllegalArgumentException("Unknown enum: " + optionValue);
    }

}
