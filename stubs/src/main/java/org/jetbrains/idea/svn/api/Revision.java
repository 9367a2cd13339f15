// Stand-in for the IntelliJ svn4idea plug-in API (not served by Maven Central): only the members the plug-in uses.
package org.jetbrains.idea.svn.api;

/** A revision: a number or a keyword; invalid if neither. */
public final class Revision {

	/** The base revision of the working copy. */
	public static final Revision BASE = new Revision(-1, "BASE");

	private static final Revision UNDEFINED = new Revision(-1, null);

	private final long number;

	private final String keyword;

	private Revision(long number, String keyword) {
		this.number = number;
		this.keyword = keyword;
	}

	/** The revision with the number. */
	public static Revision of(long number) {
		return new Revision(number, null);
	}

	/** Parses a revision number or "BASE"; anything else gives an invalid revision. */
	public static Revision parse(String value) {
		if (value == null) {
			return UNDEFINED;
		}
		// Only BASE is known here; svn4idea also parses HEAD and other keywords.
		if (BASE.keyword.equalsIgnoreCase(value.trim())) {
			return BASE;
		}
		try {
			return of(Long.parseLong(value.trim()));
		} catch (NumberFormatException e) {
			return UNDEFINED;
		}
	}

	/** Whether this is a keyword or a non-negative number. */
	public boolean isValid() {
		return keyword != null || number >= 0;
	}

	/** The number, or -1 for a keyword or an invalid revision. */
	public long getNumber() {
		return number;
	}

	@Override
	public String toString() {
		return keyword != null ? keyword : String.valueOf(number);
	}
}
