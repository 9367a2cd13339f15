package eu.galriro.clang;

/** libclang's {@code CXTypeKind}, with the kinds of the arithmetic and enum types. */
public enum CXTypeKind {

	/** {@code bool} or {@code _Bool}. */
	CXType_Bool(3),

	/** {@code char} where it is unsigned. */
	CXType_Char_U(4),

	/** {@code unsigned char}. */
	CXType_UChar(5),

	/** {@code unsigned short}. */
	CXType_UShort(8),

	/** {@code unsigned int}. */
	CXType_UInt(9),

	/** {@code unsigned long}. */
	CXType_ULong(10),

	/** {@code unsigned long long}. */
	CXType_ULongLong(11),

	/** {@code char} where it is signed. */
	CXType_Char_S(13),

	/** {@code signed char}. */
	CXType_SChar(14),

	/** {@code short}. */
	CXType_Short(16),

	/** {@code int}. */
	CXType_Int(17),

	/** {@code long}. */
	CXType_Long(18),

	/** {@code long long}. */
	CXType_LongLong(19),

	/** {@code float}. */
	CXType_Float(21),

	/** {@code double}. */
	CXType_Double(22),

	/** {@code long double}. */
	CXType_LongDouble(23),

	/** {@code __float128}. */
	CXType_Float128(30),

	/** {@code _Float16}. */
	CXType_Float16(32),

	/** An enum type. */
	CXType_Enum(106),

	/** Any kind this binding does not list. */
	CXType_Unlisted(-1);

	/** The value in libclang. */
	private final int swigValue;

	CXTypeKind(int swigValue) {
		this.swigValue = swigValue;
	}

	/** Returns the value in libclang. */
	public int swigValue() {
		return swigValue;
	}

	/** Returns the kind with the given value in libclang, {@link #CXType_Unlisted} for one not listed. */
	public static CXTypeKind swigToEnum(int swigValue) {
		for (CXTypeKind kind : values()) {
			if (kind.swigValue == swigValue) {
				return kind;
			}
		}
		return CXType_Unlisted;
	}
}
