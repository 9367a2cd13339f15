package org.solmerio.engine.abap.checks;

import eu.galriro.check.framework.core.CheckException;

import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.solmerio.engine.abap.AbapUtils;
import org.solmerio.engine.abap.EAbapObjectType;
import org.solmerio.engine.abap.ParsedAbapElementPath;

/** A single rule to check the name of an object for conformity. */
class AbapObjectNamingRule  {

	/**
	 * This macro in the object pattern is replaced by the (normalized) name of
	 * the package the object belongs to. The pattern can still be compiled once
	 * per package and then matched against by multiple objects.
	 */
	static final String PACKAGE_MACRO = "%{PACKAGE}";

	/** The pattern against which packages are matched */
	private final Pattern packagePattern;

	/** The pattern against which objects are matched. May be a macro-pattern. */
	private final String objectRegEx;

	/**
	 * A compiled version of {@link #objectRegEx} when it does not contain a
	 * macro where the package name should be. Null if that is the case.
	 */
	private final Pattern globalObjectPattern;

	/** The type of object that this pattern applies to */
	private final EAbapNamingTarget objectType;

	/** Throws a {@link CheckException} if a pattern cannot be compiled */
	public AbapObjectNamingRule(String packageRegEx, String objectRegEx, EAbapNamingTarget objectType)
			throws CheckException {
		// The package pattern never contains the macro, so it is compiled here, and an invalid
		// regex fails at construction.
		this.packagePattern = compileAndWrap(packageRegEx);
		this.objectRegEx = objectRegEx;
		this.objectType = objectType;

		// Only macro-free object patterns are compiled here. Syntax errors in a macro pattern
		// surface only in patternForPackage.
		if (!this.objectRegEx.contains(PACKAGE_MACRO)) {
			// if the pattern is global, we can compile it once to avoid
			// additional overhead per package
			this.globalObjectPattern = compileAndWrap(objectRegEx);
		} else {
			this.globalObjectPattern = null;
		}
	}

	/**
	 * Whether this rule applies to an object.
	 *
	 * @param path
	 *            the (parsed) path to the object.
	 * @param useFunctionName
	 *            if <code>true</code>, this method behaves as if the given
	 *            <code>path</code> references a function module on a
	 *            {@link EAbapNamingTarget#FUMO} check.
	 */
	public boolean appliesTo(ParsedAbapElementPath path, boolean useFunctionName) {
		EAbapObjectType type = path.getElementName().getObjectType();

		boolean typeMatch;
		if (useFunctionName) {
			// In function mode only FUMO rules apply, and only to FUGR objects, because function
			// modules live inside function groups.
			typeMatch = objectType == EAbapNamingTarget.FUMO && type == EAbapObjectType.FUGR;
		} else {
			// valueOf throws IllegalArgumentException for an object type that has no
			// EAbapNamingTarget constant of the same name.
			typeMatch = objectType == EAbapNamingTarget.ALL
					|| EAbapNamingTarget.valueOf(type.name()).equals(objectType);
		}

		// The package pattern must match the whole package name, not just part of it.
		return typeMatch && packagePattern.matcher(path.getPackageName()).matches();
	}

	/**
	 * Provides the Pattern to match an object against. This may either be a
	 * global pattern or a package-specific pattern (if
	 * {@link #objectRegEx} contains the {@value #PACKAGE_MACRO} string).
	 */
	public Pattern patternForPackage(String packageName) throws CheckException {
		if (globalObjectPattern != null) {
			// optimization for globally matching patterns
			return globalObjectPattern;
		}

		// The normalized package name is inserted without quoting, so any regex metacharacters in
		// it act as regex syntax. The pattern is compiled again on every call.
		String objectPatternString = objectRegEx.replace(PACKAGE_MACRO,
				AbapUtils.normalizePackage(packageName));

		return compileAndWrap(objectPatternString);
	}

	/**
	 * Helper method to compile a {@link Pattern} and wrap any contained
	 * {@link PatternSyntaxException} in a {@link CheckException}.
	 */
	private static Pattern compileAndWrap(String pattern) throws CheckException {
		try {
			// Every pattern, for packages and for objects alike, is matched case-insensitively.
			return Pattern.compile(pattern, Pattern.CASE_INSENSITIVE);
		} catch (PatternSyntaxException e) {
			throw new CheckException(e);
		}
	}

}
