package eu.galriro.check.util.clang.misra;

import eu.galriro.check.util.clang.ClangUtils;
import eu.galriro.clang.CXCursor;
import eu.galriro.clang.CXSourceLocation;
import eu.galriro.clang.CXToken;
import eu.galriro.clang.CXType;
import eu.galriro.clang.Clang;
import eu.galriro.clang.SWIGTYPE_p_CXTranslationUnitImpl;

import java.util.List;
import java.util.Optional;
import java.util.Set;

/**
 * The essential types of MISRA C:2012: the categories boolean, character, signed, unsigned, enum and floating, the
 * signed, unsigned and floating types ordered by their width.
 */
public enum EEssentialType {

	/** Essentially boolean. */
	BOOLEAN(ECategory.BOOLEAN, 0),

	/** Essentially character (plain {@code char}). */
	CHARACTER(ECategory.CHARACTER, 0),

	/** {@code signed char}. */
	SIGNED_CHAR(ECategory.SIGNED, 1),

	/** {@code signed short}. */
	SIGNED_SHORT(ECategory.SIGNED, 2),

	/** {@code signed int}. */
	SIGNED_INT(ECategory.SIGNED, 3),

	/** {@code signed long}. */
	SIGNED_LONG(ECategory.SIGNED, 4),

	/** {@code signed long long}. */
	SIGNED_LONG_LONG(ECategory.SIGNED, 5),

	/** {@code unsigned char}. */
	UNSIGNED_CHAR(ECategory.UNSIGNED, 1),

	/** {@code unsigned short}. */
	UNSIGNED_SHORT(ECategory.UNSIGNED, 2),

	/** {@code unsigned int}. */
	UNSIGNED_INT(ECategory.UNSIGNED, 3),

	/** {@code unsigned long}. */
	UNSIGNED_LONG(ECategory.UNSIGNED, 4),

	/** {@code unsigned long long}. */
	UNSIGNED_LONG_LONG(ECategory.UNSIGNED, 5),

	/** Essentially enum. */
	ENUM(ECategory.ENUM, 0),

	/** {@code float}. */
	FLOAT(ECategory.FLOATING, 1),

	/** {@code double}. */
	DOUBLE(ECategory.FLOATING, 2),

	/** {@code long double}. */
	LONG_DOUBLE(ECategory.FLOATING, 3);

	/** The essential type categories. */
	private enum ECategory {
		BOOLEAN, CHARACTER, SIGNED, UNSIGNED, ENUM, FLOATING
	}

	/** The operators whose result is essentially boolean. */
	private static final Set<String> BOOLEAN_OPERATORS = Set.of("==", "!=", "<", ">", "<=", ">=", "&&", "||", "!");

	/**
	 * The binary operators whose result, for operands of one signed, unsigned or floating category, has the wider
	 * essential type of the two (no integer promotion).
	 */
	private static final Set<String> ARITHMETIC_OPERATORS = Set.of("+", "-", "*", "/", "%", "&", "|", "^");

	/** The shift operators, whose result has the essential type of their left operand. */
	private static final Set<String> SHIFT_OPERATORS = Set.of("<<", ">>");

	/** The unary operators whose result has the essential type of their operand. */
	private static final Set<String> UNARY_ARITHMETIC_OPERATORS = Set.of("+", "-", "~");

	/** The category. */
	private final ECategory category;

	/** The width within the category. */
	private final int width;

	EEssentialType(ECategory category, int width) {
		this.category = category;
		this.width = width;
	}

	/** Returns whether this type is of the same category as the other and wider. */
	public boolean isWiderThan(EEssentialType other) {
		return category == other.category && width > other.width;
	}

	/** Returns the essential type of the given clang type whose typedefs are resolved, empty for another type. */
	public static Optional<EEssentialType> fromClangResolvedType(CXType type) {
		switch (type.getKind()) {
		case CXType_Bool:
			return Optional.of(BOOLEAN);
		case CXType_Char_S:
		case CXType_Char_U:
			return Optional.of(CHARACTER);
		case CXType_SChar:
			return Optional.of(SIGNED_CHAR);
		case CXType_Short:
			return Optional.of(SIGNED_SHORT);
		case CXType_Int:
			return Optional.of(SIGNED_INT);
		case CXType_Long:
			return Optional.of(SIGNED_LONG);
		case CXType_LongLong:
			return Optional.of(SIGNED_LONG_LONG);
		case CXType_UChar:
			return Optional.of(UNSIGNED_CHAR);
		case CXType_UShort:
			return Optional.of(UNSIGNED_SHORT);
		case CXType_UInt:
			return Optional.of(UNSIGNED_INT);
		case CXType_ULong:
			return Optional.of(UNSIGNED_LONG);
		case CXType_ULongLong:
			return Optional.of(UNSIGNED_LONG_LONG);
		case CXType_Enum:
			return Optional.of(ENUM);
		case CXType_Float:
			return Optional.of(FLOAT);
		case CXType_Double:
			return Optional.of(DOUBLE);
		case CXType_LongDouble:
			return Optional.of(LONG_DOUBLE);
		default:
			return Optional.empty();
		}
	}

	/**
	 * Returns the essential type of the expression of the given cursor: implicit conversions and parentheses keep the
	 * essential type of their operand, comparisons and logical operators are essentially boolean, arithmetic, bitwise
	 * and shift operators take the essential types of their operands; other expressions (constants included) have the
	 * essential type of their clang type. Empty for a type without essential type, e.g. a pointer.
	 */
	public static Optional<EEssentialType> getEssentialTypeOfCursor(CXCursor cursor) {
		List<CXCursor> operands = ClangUtils.getDirectChildren(cursor);
		Optional<EEssentialType> operatorType = Optional.empty();
		switch (Clang.clang_getCursorKind(cursor)) {
		case CXCursor_FirstExpr:
		case CXCursor_ParenExpr:
			if (operands.size() == 1) {
				return getEssentialTypeOfCursor(operands.get(0));
			}
			break;
		case CXCursor_UnaryOperator:
			if (operands.size() == 1) {
				operatorType = getEssentialTypeOfOperation(getTokenText(cursor, Clang.clang_getCursorLocation(cursor)),
						operands.get(0), null);
			}
			break;
		case CXCursor_BinaryOperator:
			if (operands.size() == 2) {
				// the operator is the token after the left operand
				operatorType = getEssentialTypeOfOperation(getTokenText(cursor,
						Clang.clang_getRangeEnd(Clang.clang_getCursorExtent(operands.get(0)))), operands.get(0),
						operands.get(1));
			}
			break;
		default:
			break;
		}
		if (operatorType.isPresent()) {
			return operatorType;
		}
		return fromClangResolvedType(ClangUtils.resolveTypedefs(Clang.clang_getCursorType(cursor)));
	}

	/**
	 * Returns the essential type of the operation with the given operator and operands (the right one null for a
	 * unary operator), empty if it is not determined by its operands.
	 */
	private static Optional<EEssentialType> getEssentialTypeOfOperation(String operator, CXCursor left,
			CXCursor right) {
		if (BOOLEAN_OPERATORS.contains(operator)) {
			return Optional.of(BOOLEAN);
		}
		if (right == null) {
			if (UNARY_ARITHMETIC_OPERATORS.contains(operator)) {
				return getEssentialTypeOfCursor(left);
			}
			return Optional.empty();
		}
		if (SHIFT_OPERATORS.contains(operator)) {
			return getEssentialTypeOfCursor(left);
		}
		if (!ARITHMETIC_OPERATORS.contains(operator)) {
			return Optional.empty();
		}
		Optional<EEssentialType> leftType = getEssentialTypeOfCursor(left);
		Optional<EEssentialType> rightType = getEssentialTypeOfCursor(right);
		if (!leftType.isPresent() || !rightType.isPresent() || leftType.get().category != rightType.get().category
				|| leftType.get().width == 0) {
			return Optional.empty();
		}
		if (leftType.get().isWiderThan(rightType.get())) {
			return leftType;
		}
		return rightType;
	}

	/** Returns the text of the token at the given location in the translation unit of the cursor, empty if none. */
	private static String getTokenText(CXCursor cursor, CXSourceLocation location) {
		SWIGTYPE_p_CXTranslationUnitImpl translationUnit = Clang.clang_Cursor_getTranslationUnit(cursor);
		CXToken token = Clang.clang_getToken(translationUnit, location);
		if (token == null) {
			return "";
		}
		return Clang.clang_getCString(Clang.clang_getTokenSpelling(translationUnit, token));
	}
}
