package com.melnevo.core.migration;

/** Melnevo version. */
public enum EMelnevoVersion {

	/** Version 1.0.0 */
	VERSION_1_0_0(1, 0, 0),

	/** Version 1.1.0 */
	VERSION_1_1_0(1, 1, 0),

	/** Version 1.1.1 */
	VERSION_1_1_1(1, 1, 1),

	/** Version 1.2.0 */
	VERSION_1_2_0(1, 2, 0),

	/** Version 1.2.1 */
	VERSION_1_2_1(1, 2, 1),

	/** Version 1.3.0 */
	VERSION_1_3_0(1, 3, 0),

	/** Version 1.3.1 */
	VERSION_1_3_1(1, 3, 1),

	/** Version 1.3.2 */
	VERSION_1_3_2(1, 3, 2),

	/** Version 1.4.0 */
	VERSION_1_4_0(1, 4, 0),

	/** Version 1.5.0 */
	VERSION_1_5_0(1, 5, 0),

	/** Version 1.5.1 */
	VERSION_1_5_1(1, 5, 1),

	/** Version 1.6.0 */
	VERSION_1_6_0(1, 6, 0),

	/** Version 1.6.1 */
	VERSION_1_6_1(1, 6, 1),

	/** Version 1.6.2 */
	VERSION_1_6_2(1, 6, 2),

	/** Version 2.0.0 */
	VERSION_2_0_0(2, 0, 0);
	
	/** Version of this release. */
	public static final EMelnevoVersion CURRENT_VERSION = values()[values().length - 1];

	/** Major version number. */
	private final int major;

	/** Minor version number. */
	private final int minor;

	/** patch version number. */
	private final int patch;

	/** Constructor. */
	private EMelnevoVersion(int major, int minor, int patch) {
		// Declaration order matters: CURRENT_VERSION is the last constant, so a new release has to
		// be appended at the end of the list.
		this.major = major;
		this.minor = minor;
		this.patch = patch;
	}

	/** {@inheritDoc} */
	@Override
	public String toString() {
		// Version strings omit a zero patch number, so VERSION_1_3_0 prints "1.3" and
		// VERSION_1_3_2 prints "1.3.2". This text ends up in export file names.
		String result = major + "." + minor;
		if (patch > 0) {
			result += "." + patch;
		}
		return result;
	}
}
