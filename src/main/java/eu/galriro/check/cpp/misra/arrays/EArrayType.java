package eu.galriro.check.cpp.misra.arrays;

import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;

import java.util.EnumSet;
import java.util.List;
import java.util.Set;

/** The kinds of element types of arrays, which decide how their initializers are read. */
public enum EArrayType {

	/** A built-in scalar type (int, char, double, ...). */
	PRIMITIVE,

	/** A pointer type. */
	POINTER,

	/** A struct, union or class type. */
	STRUCT,

	/** A type given by a name whose definition is not known (e.g. a typedef). */
	UNKNOWN;

	/** The keywords of built-in scalar types. */
	private static final Set<ETokenType> PRIMITIVE_TYPES = EnumSet.of(ETokenType.BOOL, ETokenType.CHAR,
			ETokenType.CHAR16_T, ETokenType.CHAR32_T, ETokenType.WCHAR_T, ETokenType.SHORT, ETokenType.INT,
			ETokenType.LONG, ETokenType.FLOAT, ETokenType.DOUBLE, ETokenType.SIGNED, ETokenType.UNSIGNED);

	/** Returns the kind of the element type given by the tokens of a declaration before the array name. */
	public static EArrayType getType(List<IToken> typeTokens) {
		boolean primitive = false;
		for (IToken token : typeTokens) {
			ETokenType type = token.getType();
			if (type == ETokenType.STRUCT || type == ETokenType.UNION || type == ETokenType.CLASS) {
				return STRUCT;
			}
			if (type == ETokenType.MULT) {
				return POINTER;
			}
			if (PRIMITIVE_TYPES.contains(type)) {
				primitive = true;
			} else if (type == ETokenType.IDENTIFIER) {
				primitive = false;
			}
		}
		return primitive ? PRIMITIVE : UNKNOWN;
	}
}
