package eu.galriro.clang;

/** libclang's {@code CXCursorKind}, with the kinds that the checks tell apart. */
public enum CXCursorKind {

	/** The first expression kind, also libclang's {@code CXCursor_UnexposedExpr} (e.g. an implicit conversion). */
	CXCursor_FirstExpr(100),

	/** A reference to a declaration, e.g. a variable or function name. */
	CXCursor_DeclRefExpr(101),

	/** A function call. */
	CXCursor_CallExpr(103),

	/** A parenthesized expression. */
	CXCursor_ParenExpr(111),

	/** A unary operator. */
	CXCursor_UnaryOperator(112),

	/** A binary operator, simple assignment included. */
	CXCursor_BinaryOperator(114),

	/** Any kind this binding does not list. */
	CXCursor_Unlisted(-1);

	/** The value in libclang. */
	private final int swigValue;

	CXCursorKind(int swigValue) {
		this.swigValue = swigValue;
	}

	/** Returns the value in libclang. */
	public int swigValue() {
		return swigValue;
	}

	/** Returns the kind with the given value in libclang, {@link #CXCursor_Unlisted} for one not listed. */
	public static CXCursorKind swigToEnum(int swigValue) {
		for (CXCursorKind kind : values()) {
			if (kind.swigValue == swigValue) {
				return kind;
			}
		}
		return CXCursor_Unlisted;
	}
}
