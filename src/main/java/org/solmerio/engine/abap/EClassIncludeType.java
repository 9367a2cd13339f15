package org.solmerio.engine.abap;

import java.util.regex.Pattern;

/**
 * Contains to the various types of class includes.
 * <p>
 * The enumeration includes the common ones: CCAU, CCDEF, CCIMP, CCMAC, CI, CO,
 * CP, and CU. There is one additional one, CL, that we encountered in SAP
 * systems.
 */
public enum EClassIncludeType {
	/** Test class */
	CCAU("/sap/bc/adt/oo/classes/%s/includes/testclasses"),
	/** Class definitions */
	CCDEF("/sap/bc/adt/oo/classes/%s/includes/definitions"),
	/** Class implementations */
	CCIMP("/sap/bc/adt/oo/classes/%s/includes/implementations"),
	/** Macro definitions */
	CCMAC("/sap/bc/adt/oo/classes/%s/includes/macros"),
	/** Global interface part */
	CI("/sap/bc/adt/oo/classes/%s/source/main"),
	/** Method includes */
	CMxxx("^\\S{30}CM\\S{3}$", "/sap/bc/adt/oo/classes/%s/source/main"),
	/** Global class part */
	CO("/sap/bc/adt/oo/classes/%s/source/main"),
	/** Global interface part */
	CP("/sap/bc/adt/oo/classes/%s/source/main"),
	/** Global class part */
	CU("/sap/bc/adt/oo/classes/%s/source/main"),
	/** Private Sections */
	CL("/sap/bc/adt/oo/classes/%s/includes/localtypes"),
	/**
	 * The semicolon ends the constant list; the fields and constructors follow.
	 */
	;

	/**
	 * Regex pattern to determine the type of a include.
	 * <em>Note<em>: The pattern must not contain groups.
	 */
	private final Pattern pattern;
	
	/** The path to retrieve the include by its CLSNAME via the ADT REST API */
	private final String adtPathFormat;

	/** Constructor to initialize with name pattern derived from {@link #name()} */
	private EClassIncludeType(String adtPathFormat) {
		// The default pattern is exactly 30 non-whitespace characters followed by the constant's
		// name, for example a padded class name plus "CCIMP". name() is already set when this
		// constructor body runs.
		this.pattern = Pattern.compile("^\\S{30}" + name() + "$");
		this.adtPathFormat = adtPathFormat;
	}

	/** Constructor to initialize with name pattern as given by <code>pattern</code> */
	private EClassIncludeType(String pattern, String adtPathFormat) {
		// CMxxx needs an explicit pattern because its name is not literal text; here "CM" is
		// followed by any three non-whitespace characters.
		this.pattern = Pattern.compile(pattern);
		this.adtPathFormat = adtPathFormat;
	}

	/** Returns the {@link #pattern}. */
	public Pattern getPattern() {
		return pattern;
	}

	/** Returns true if the <code>includeName</code> matches the pattern for this type otherwise false. */
	public boolean matches(String includeName) {
		// Uses matches(), so the whole include name must fit the pattern.
		return pattern.matcher(includeName).matches();
	}

	/** Returns the path format string used to retrieve objects via the ADT REST API. The format takes one parameter, the (prefixed) CLSNAME */
	public String getAdtUrlPathFormat() {
		// The "%s" placeholder takes the class name, for example via
		// String.format(getAdtUrlPathFormat(), name).
		return adtPathFormat;
	}
	
}
