/*
 * Maps each ABAP program subtype to a one-character code, with a space for NOT_ASSIGNED and '~'
 * for UNKNOWN_TYPE. getProgramTypeFromValue scans the constants linearly and returns UNKNOWN_TYPE
 * when no code matches.
 */
package com.melnevo.index.metadata.abap;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import org.solmerio.lib.commons.js_export.ExportToTypeScript;
import org.solmerio.lib.commons.test.IndexValueClass;

/**
 * Represents the subtype of an ABAP program.
 */
@ExportToTypeScript
@IndexValueClass
public enum EAbapProgramType {

	EXECUTABLE_PROGRAM('1'), INCLUDE_PROGRAM('I'), MODULE_POOL('M'), FUNCTION_GROUP('F'), SUBROUTINE_POOL('S'),
	INTERFACE_POOL('J'), CLASS_POOL('K'), TYPE_POOL('T'), XSLT_OR_ST_PROGRAM_TRANSFORMATION('X'),
	DATABASE_PROCEDURE_PROXY('Q'), NOT_ASSIGNED(' '), UNKNOWN_TYPE('~');

	private static final String TYPE_VALUE_PROPERTY = "typeValue";

	@JsonProperty(TYPE_VALUE_PROPERTY)
	private final char typeValue;

	@JsonCreator
	EAbapProgramType(@JsonProperty(TYPE_VALUE_PROPERTY) char typeValue) {
		this.typeValue = typeValue;
	}

	/** Returns the {@link EAbapProgramType} for the given value. */
	public static EAbapProgramType getProgramTypeFromValue(char typeValue) {
		for (EAbapProgramType programType : EAbapProgramType.values()) {
			// UNKNOWN_TYPE is skipped, so 'K' yields CLASS_POOL, while both '~' and 'Z' fall
			// through to UNKNOWN_TYPE.
			if (programType != UNKNOWN_TYPE && programType.typeValue == typeValue)
				return programType;
		}
		return UNKNOWN_TYPE;
	}

	public char getTypeValue() {
		return this.typeValue;
	}
}
