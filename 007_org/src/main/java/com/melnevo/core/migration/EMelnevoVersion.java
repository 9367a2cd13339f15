package com.melnevo.core.migration;

/** Melnevo versions range. */
public enum EMelnevoVersion {

	/** Version 1.0.0. */
	VERSION_1_0_0(1, 0, 0),

	/** Version 1.1.0. */
	VERSION_1_1_0(1, 1, 0),

	/** Version 1.1.1. */
	VERSION_1_1_1(1, 1, 1),

	/** Version 1.2.0. */
	VERSION_1_2_0(1, 2, 0),

	/** Version 1.2.1. */
	VERSION_1_2_1(1, 2, 1),

	/** Version 1.3.0. */
	VERSION_1_3_0(1, 3, 0),

	/** Version 1.3.1. */
	VERSION_1_3_1(1, 3, 1),

	/** Version 1.3.2. */
	VERSION_1_3_2(1, 3, 2),

	/** Version 1.4.0. */
	VERSION_1_4_0(1, 4, 0),

	/** Version 1.5.0. */
	VERSION_1_5_0(1, 5, 0),

	/** Version 1.5.1. */
	VERSION_1_5_1(1, 5, 1),

	/** Version 1.6.0. */
	VERSION_1_6_0(1, 6, 0),

	/** Version 1.6.1. */
	VERSION_1_6_1(1, 6, 1),

	/** Version 1.6.2. */
	VERSION_1_6_2(1, 6, 2),

	/** Version 2.0.0. */
	VERSION_2_0_0(2, 0, 0),

	/** Version 2.0.1. */
	VERSION_2_0_1(2, 0, 1),

	/** Version 2.0.2. */
	VERSION_2_0_2(2, 0, 2),

	/** Version 2.0.3. */
	VERSION_2_0_3(2, 0, 3),

	/** Version 2.0.4. */
	VERSION_2_0_4(2, 0, 4),

	/** Version 2.0.5. */
	VERSION_2_0_5(2, 0, 5),

	/** Version 2.0.6. */
	VERSION_2_0_6(2, 0, 6),

	/** Version 3.0.0. */
	VERSION_3_0_0(3, 0, 0),

	/** Version 3.0.1. */
	VERSION_3_0_1(3, 0, 1),

	/** Version 3.0.2. */
	VERSION_3_0_2(3, 0, 2),

	/** Version 3.0.3. */
	VERSION_3_0_3(3, 0, 3),

	/** Version 3.1.0. */
	VERSION_3_1_0(3, 1, 0),

	/** Version 3.1.1. */
	VERSION_3_1_1(3, 1, 1),

	/** Version 3.1.2. */
	VERSION_3_1_2(3, 1, 2),

	/** Version 3.1.3. */
	VERSION_3_1_3(3, 1, 3),

	/** Version 3.1.4. */
	VERSION_3_1_4(3, 1, 4),

	/** Version 3.1.5. */
	VERSION_3_1_5(3, 1, 5),

	/** Version 3.2.0. */
	VERSION_3_2_0(3, 2, 0),

	/** Version 3.2.1. */
	VERSION_3_2_1(3, 2, 1),

	/** Version 3.2.2. */
	VERSION_3_2_2(3, 2, 2),

	/** Version 3.2.3. */
	VERSION_3_2_3(3, 2, 3),

	/** Version 3.2.4. */
	VERSION_3_2_4(3, 2, 4),

	/** Version 3.2.5. */
	VERSION_3_2_5(3, 2, 5),

	/** Version 3.2.6. */
	VERSION_3_2_6(3, 2, 6),

	/** Version 3.2.7. */
	VERSION_3_2_7(3, 2, 7),

	/** Version 3.3.0. */
	VERSION_3_3_0(3, 3, 0),

	/** Version 3.3.1. */
	VERSION_3_3_1(3, 3, 1),

	/** Version 3.3.2. */
	VERSION_3_3_2(3, 3, 2),

	/** Version 3.3.3. */
	VERSION_3_3_3(3, 3, 3),

	/** Version 3.3.4. */
	VERSION_3_3_4(3, 3, 4),

	/** Version 3.3.5. */
	VERSION_3_3_5(3, 3, 5),

	/** Version 3.4.0. */
	VERSION_3_4_0(3, 4, 0),

	/** Version 3.4.1. */
	VERSION_3_4_1(3, 4, 1),

	/** Version 3.4.2. */
	VERSION_3_4_2(3, 4, 2),

	/** Version 3.4.3. */
	VERSION_3_4_3(3, 4, 3),

	/** Version 3.4.4. */
	VERSION_3_4_4(3, 4, 4),

	/** Version 3.4.5. */
	VERSION_3_4_5(3, 4, 5),

	/** Version 3.4.6. */
	VERSION_3_4_6(3, 4, 6),

	/** Version 3.4.7. */
	VERSION_3_4_7(3, 4, 7),

	/** Version 3.4.8. */
	VERSION_3_4_8(3, 4, 8),

	/** Version 3.4.9. */
	VERSION_3_4_9(3, 4, 9),

	/** Version 3.4.10. */
	VERSION_3_4_10(3, 4, 10),

	/** Version 3.5.0. */
	VERSION_3_5_0(3, 5, 0),

	/** Version 3.5.1. */
	VERSION_3_5_1(3, 5, 1),

	/** Version 3.5.2. */
	VERSION_3_5_2(3, 5, 2),

	/** Version 3.5.3. */
	VERSION_3_5_3(3, 5, 3),

	/** Version 3.5.4. */
	VERSION_3_5_4(3, 5, 4),

	/** Version 3.5.5. */
	VERSION_3_5_5(3, 5, 5),

	/** Version 3.5.6. */
	VERSION_3_5_6(3, 5, 6),

	/** Version 3.6.0. */
	VERSION_3_6_0(3, 6, 0),

	/** Version 3.6.1. */
	VERSION_3_6_1(3, 6, 1),

	/** Version 3.6.2. */
	VERSION_3_6_2(3, 6, 2),

	/** Version 3.7.0. */
	VERSION_3_7_0(3, 7, 0),

	/** Version 3.7.1. */
	VERSION_3_7_1(3, 7, 1),

	/** Version 3.7.2. */
	VERSION_3_7_2(3, 7, 2),

	/** Version 3.7.3. */
	VERSION_3_7_3(3, 7, 3),

	/** Version 3.7.4. */
	VERSION_3_7_4(3, 7, 4),

	/** Version 3.7.5. */
	VERSION_3_7_5(3, 7, 5),

	/** Version 3.7.6. */
	VERSION_3_7_6(3, 7, 6),

	/** Version 3.8.0. */
	VERSION_3_8_0(3, 8, 0),

	/** Version 3.8.1. */
	VERSION_3_8_1(3, 8, 1),

	/** Version 3.8.2. */
	VERSION_3_8_2(3, 8, 2),

	/** Version 3.8.3. */
	VERSION_3_8_3(3, 8, 3),

	/** Version 3.8.4. */
	VERSION_3_8_4(3, 8, 4),

	/** Version 3.8.5. */
	VERSION_3_8_5(3, 8, 5),

	/** Version 3.8.6. */
	VERSION_3_8_6(3, 8, 6),

	/** Version 3.9.0. */
	VERSION_3_9_0(3, 9, 0),

	/** Version 3.9.1. */
	VERSION_3_9_1(3, 9, 1),

	/** Version 3.9.2. */
	VERSION_3_9_2(3, 9, 2),

	/** Version 3.9.3. */
	VERSION_3_9_3(3, 9, 3),

	/** Version 3.9.4. */
	VERSION_3_9_4(3, 9, 4),

	/** Version 3.9.5. */
	VERSION_3_9_5(3, 9, 5),

	/** Version 3.9.6. */
	VERSION_3_9_6(3, 9, 6),

	/** Version 4.0.0. */
	VERSION_4_0_0(4, 0, 0),

	/** Version 4.0.1. */
	VERSION_4_0_1(4, 0, 1),

	/** Version 4.0.2. */
	VERSION_4_0_2(4, 0, 2),

	/** Version 4.0.3. */
	VERSION_4_0_3(4, 0, 3),

	/** Version 4.0.4. */
	VERSION_4_0_4(4, 0, 4),

	/** Version 4.0.5. */
	VERSION_4_0_5(4, 0, 5),

	/** Version 4.1.0. */
	VERSION_4_1_0(4, 1, 0),

	/** Version 4.1.1. */
	VERSION_4_1_1(4, 1, 1),

	/** Version 4.1.2. */
	VERSION_4_1_2(4, 1, 2),

	/** Version 4.1.3. */
	VERSION_4_1_3(4, 1, 3),

	/** Version 4.1.4. */
	VERSION_4_1_4(4, 1, 4),

	/** Version 4.1.5. */
	VERSION_4_1_5(4, 1, 5),

	/** Version 4.2.0. */
	VERSION_4_2_0(4, 2, 0),

	/** Version 4.2.1. */
	VERSION_4_2_1(4, 2, 1),

	/** Version 4.2.2. */
	VERSION_4_2_2(4, 2, 2),

	/** Version 4.2.3. */
	VERSION_4_2_3(4, 2, 3),

	/** Version 4.2.4. */
	VERSION_4_2_4(4, 2, 4),

	/** Version 4.2.5. */
	VERSION_4_2_5(4, 2, 5),

	/** Version 4.2.6. */
	VERSION_4_2_6(4, 2, 6),

	/** Version 4.2.7. */
	VERSION_4_2_7(4, 2, 7),

	/** Version 4.2.8. */
	VERSION_4_2_8(4, 2, 8),

	/** Version 4.3.0. */
	VERSION_4_3_0(4, 3, 0),

	/** Version 4.3.1. */
	VERSION_4_3_1(4, 3, 1),

	/** Version 4.3.2. */
	VERSION_4_3_2(4, 3, 2),

	/** Version 4.3.3. */
	VERSION_4_3_3(4, 3, 3),

	/** Version 4.3.4. */
	VERSION_4_3_4(4, 3, 4),

	/** Version 4.3.5. */
	VERSION_4_3_5(4, 3, 5),

	/** Version 4.3.6. */
	VERSION_4_3_6(4, 3, 6),

	/** Version 4.4.0. */
	VERSION_4_4_0(4, 4, 0),

	/** Version 4.4.1. */
	VERSION_4_4_1(4, 4, 1),

	/** Version 4.4.2. */
	VERSION_4_4_2(4, 4, 2),

	/** Version 4.4.3. */
	VERSION_4_4_3(4, 4, 3),

	/** Version 4.4.4. */
	VERSION_4_4_4(4, 4, 4),

	/** Version 4.4.5. */
	VERSION_4_4_5(4, 4, 5),

	/** Version 4.4.6. */
	VERSION_4_4_6(4, 4, 6),

	/** Version 4.4.7. */
	VERSION_4_4_7(4, 4, 7),

	/** Version 4.4.8. */
	VERSION_4_4_8(4, 4, 8),

	/** Version 4.5.0. */
	VERSION_4_5_0(4, 5, 0),

	/** Version 4.5.1. */
	VERSION_4_5_1(4, 5, 1),

	/** Version 4.5.2. */
	VERSION_4_5_2(4, 5, 2),

	/** Version 4.5.3. */
	VERSION_4_5_3(4, 5, 3),

	/** Version 4.5.4. */
	VERSION_4_5_4(4, 5, 4),

	/** Version 4.5.5. */
	VERSION_4_5_5(4, 5, 5),

	/** Version 4.5.6. */
	VERSION_4_5_6(4, 5, 6),

	/** Version 4.5.7. */
	VERSION_4_5_7(4, 5, 7),

	/** Version 4.5.8. */
	VERSION_4_5_8(4, 5, 8),

	/** Version 4.5.9. */
	VERSION_4_5_9(4, 5, 9),

	/** Version 4.6.0. */
	VERSION_4_6_0(4, 6, 0),

	/** Version 4.6.1. */
	VERSION_4_6_1(4, 6, 1),

	/** Version 4.6.2. */
	VERSION_4_6_2(4, 6, 2),

	/** Version 4.6.3. */
	VERSION_4_6_3(4, 6, 3),

	/** Version 4.6.4. */
	VERSION_4_6_4(4, 6, 4),

	/** Version 4.6.5. */
	VERSION_4_6_5(4, 6, 5),

	/** Version 4.6.6. */
	VERSION_4_6_6(4, 6, 6),

	/** Version 4.6.7. */
	VERSION_4_6_7(4, 6, 7),

	/** Version 4.6.8. */
	VERSION_4_6_8(4, 6, 8),

	/** Version 4.7.0. */
	VERSION_4_7_0(4, 7, 0),

	/** Version 4.7.1. */
	VERSION_4_7_1(4, 7, 1),

	/** Version 4.7.2. */
	VERSION_4_7_2(4, 7, 2),

	/** Version 4.7.3. */
	VERSION_4_7_3(4, 7, 3),

	/** Version 4.7.4. */
	VERSION_4_7_4(4, 7, 4),

	/** Version 4.7.5. */
	VERSION_4_7_5(4, 7, 5),

	/** Version 4.7.6. */
	VERSION_4_7_6(4, 7, 6),

	/** Version 4.7.7. */
	VERSION_4_7_7(4, 7, 7),

	/** Version 4.8.0. */
	VERSION_4_8_0(4, 8, 0),

	/** Version 4.8.1. */
	VERSION_4_8_1(4, 8, 1),

	/** Version 4.8.2. */
	VERSION_4_8_2(4, 8, 2),

	/** Version 4.8.3. */
	VERSION_4_8_3(4, 8, 3),

	/** Version 4.8.4. */
	VERSION_4_8_4(4, 8, 4),

	/** Version 4.8.5. */
	VERSION_4_8_5(4, 8, 5),

	/** Version 4.8.6. */
	VERSION_4_8_6(4, 8, 6),

	/** Version 4.8.7. */
	VERSION_4_8_7(4, 8, 7),

	/** Version 4.8.8. */
	VERSION_4_8_8(4, 8, 8),

	/** Version 4.9.0. */
	VERSION_4_9_0(4, 9, 0),

	/** Version 4.9.1. */
	VERSION_4_9_1(4, 9, 1),

	/** Version 4.9.2. */
	VERSION_4_9_2(4, 9, 2),

	/** Version 4.9.3. */
	VERSION_4_9_3(4, 9, 3),

	/** Version 4.9.4. */
	VERSION_4_9_4(4, 9, 4),

	/** Version 4.9.5. */
	VERSION_4_9_5(4, 9, 5),

	/** Version 4.9.6. */
	VERSION_4_9_6(4, 9, 6),

	/** Version 4.9.7. */
	VERSION_4_9_7(4, 9, 7),

	/** Version 4.9.8. */
	VERSION_4_9_8(4, 9, 8),

	/** Version 4.9.9. */
	VERSION_4_9_9(4, 9, 9),

	/** Version 4.9.10. */
	VERSION_4_9_10(4, 9, 10),

	/** Version 4.9.11. */
	VERSION_4_9_11(4, 9, 11),

	/** Version 4.9.12. */
	VERSION_4_9_12(4, 9, 12),

	/** Version 4.9.13. */
	VERSION_4_9_13(4, 9, 13),

	/** Version 5.0.0. */
	VERSION_5_0_0(5, 0, 0),

	/** Version 5.0.1. */
	VERSION_5_0_1(5, 0, 1),

	/** Version 5.0.2. */
	VERSION_5_0_2(5, 0, 2),

	/** Version 5.0.3. */
	VERSION_5_0_3(5, 0, 3),

	/** Version 5.0.4. */
	VERSION_5_0_4(5, 0, 4),

	/** Version 5.0.5. */
	VERSION_5_0_5(5, 0, 5),

	/** Version 5.0.6. */
	VERSION_5_0_6(5, 0, 6),

	/** Version 5.0.7. */
	VERSION_5_0_7(5, 0, 7),

	/** Version 5.0.8. */
	VERSION_5_0_8(5, 0, 8),

	/** Version 5.0.9. */
	VERSION_5_0_9(5, 0, 9),

	/** Version 5.0.10. */
	VERSION_5_0_10(5, 0, 10),

	/** Version 5.0.11. */
	VERSION_5_0_11(5, 0, 11),

	/** Version 5.0.12. */
	VERSION_5_0_12(5, 0, 12),

	/** Version 5.0.13. */
	VERSION_5_0_13(5, 0, 13),

	/** Version 5.1.0. */
	VERSION_5_1_0(5, 1, 0),

	/** Version 5.1.1. */
	VERSION_5_1_1(5, 1, 1),

	/** Version 5.1.2. */
	VERSION_5_1_2(5, 1, 2),

	/** Version 5.1.3. */
	VERSION_5_1_3(5, 1, 3),

	/** Version 5.1.4. */
	VERSION_5_1_4(5, 1, 4),

	/** Version 5.1.5. */
	VERSION_5_1_5(5, 1, 5),

	/** Version 5.1.6. */
	VERSION_5_1_6(5, 1, 6),

	/** Version 5.1.7. */
	VERSION_5_1_7(5, 1, 7),

	/** Version 5.1.8. */
	VERSION_5_1_8(5, 1, 8),

	/** Version 5.1.9. */
	VERSION_5_1_9(5, 1, 9),

	/** Version 5.1.10. */
	VERSION_5_1_10(5, 1, 10),

	/** Version 5.1.11. */
	VERSION_5_1_11(5, 1, 11),

	/** Version 5.2.0. */
	VERSION_5_2_0(5, 2, 0),

	/** Version 5.2.1. */
	VERSION_5_2_1(5, 2, 1),

	/** Version 5.2.2. */
	VERSION_5_2_2(5, 2, 2),

	/** Version 5.2.3. */
	VERSION_5_2_3(5, 2, 3),

	/** Version 5.2.4. */
	VERSION_5_2_4(5, 2, 4),

	/** Version 5.2.5. */
	VERSION_5_2_5(5, 2, 5),

	/** Version 5.2.6. */
	VERSION_5_2_6(5, 2, 6),

	/** Version 5.2.7. */
	VERSION_5_2_7(5, 2, 7),

	/** Version 5.2.8. */
	VERSION_5_2_8(5, 2, 8),

	/** Version 5.2.9. */
	VERSION_5_2_9(5, 2, 9),

	/** Version 5.2.10. */
	VERSION_5_2_10(5, 2, 10),

	/** Version 5.2.11. */
	VERSION_5_2_11(5, 2, 11),

	/** Version 5.2.12. */
	VERSION_5_2_12(5, 2, 12),

	/** Version 5.2.13. */
	VERSION_5_2_13(5, 2, 13),

	/** Version 5.3.0. */
	VERSION_5_3_0(5, 3, 0),

	/** Version 5.3.1. */
	VERSION_5_3_1(5, 3, 1),

	/** Version 5.3.2. */
	VERSION_5_3_2(5, 3, 2),

	/** Version 5.3.3. */
	VERSION_5_3_3(5, 3, 3),

	/** Version 5.3.4. */
	VERSION_5_3_4(5, 3, 4),

	/** Version 5.3.5. */
	VERSION_5_3_5(5, 3, 5),

	/** Version 5.3.6. */
	VERSION_5_3_6(5, 3, 6),

	/** Version 5.3.7. */
	VERSION_5_3_7(5, 3, 7),

	/** Version 5.3.8. */
	VERSION_5_3_8(5, 3, 8),

	/** Version 5.3.9. */
	VERSION_5_3_9(5, 3, 9),

	/** Version 5.3.10. */
	VERSION_5_3_10(5, 3, 10),

	/** Version 5.4.0. */
	VERSION_5_4_0(5, 4, 0),

	/** Version 5.4.1. */
	VERSION_5_4_1(5, 4, 1),

	/** Version 5.4.2. */
	VERSION_5_4_2(5, 4, 2),

	/** Version 5.4.3. */
	VERSION_5_4_3(5, 4, 3),

	/** Version 5.4.4. */
	VERSION_5_4_4(5, 4, 4),

	/** Version 5.5.0. */
	VERSION_5_5_0(5, 5, 0);

	/** The current version. */
	public static final EMelnevoVersion CURRENT_VERSION = EMelnevoVersion.values()[EMelnevoVersion.values().length
			- 1];

	/** Major version. */
	public final int major;

	/** Minor version. */
	public final int minor;

	/** Patch version. */
	public final int patch;

	/**
	 * Fields are stored as given with no range check. toMetric depends on minor and patch staying
	 * in 0..99, and toString depends on patch being non-negative.
	 */
	private EMelnevoVersion(int major, int minor, int patch) {
		this.major = major;
		this.minor = minor;
		this.patch = patch;

	}

	/** Print the version. */
	@Override
	public String toString() {
		// A zero patch is omitted, so VERSION_4_0_0 prints "4.0" and VERSION_4_0_1 prints "4.0.1".
		// The printed form is therefore not unique per field triple in spirit. "4.0" and "4.0.0"
		// both denote the same constant, and anything parsing this output has to accept the
		// two-part form.
		String result = major + "." + minor;
		// Only a positive patch is appended. The constructor does not reject negative values, but
		// none of the declared constants use one.
		if (patch > 0) {
			result += "." + patch;
		}
		// Output always has at least major and minor, joined by a dot, and never has a trailing
		// dot.
		return result;
	}

	/** Converter to metrics for comparison. */
	public int toMetric() {
		// Packs the version into one int as major*10000 + minor*100 + patch, so 4.9.13 gives 40913
		// and 5.0.0 gives 50000. Integer order matches version order only while minor and patch
		// stay below 100. A patch of 100 on 4.9 would give 41000, the same as 4.10.0, and
		// comparisons would then be wrong.
		return (major * 100 + minor) * 100 + patch;
	}

	/**
	 * Next version, null if last.
	 */
	public EMelnevoVersion nextOrNull() {
		// The last constant has no successor. The check compares against values().length so it
		// stays correct when new versions are appended at the end of the list.
		if (this.ordinal() + 1 >= EMelnevoVersion.values().length) {
			return null;
		}

		// Relies on the declaration order of the constants being ascending release order. A
		// version inserted out of order would change what counts as "next" here and what
		// CURRENT_VERSION resolves to. values() builds a fresh array on every call, so this method
		// allocates twice per invocation.
		return EMelnevoVersion.values()[this.ordinal() + 1];
	}
}
