package org.solmerio.engine.abap;

import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

import java.nio.charset.Charset;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.resource.util.UniformPathUtils;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.string.StringUtils;

/** Various static helper methods for the ABAP language. */
public abstract class AbapUtils {

	/**
	 * This is the standard encoding for ABAP source files. Note that this is the
	 * encoding used by SAP for file storage of ABAP source files. It may not be the
	 * encoding used by a specific SAP system.
	 */
	public static final Charset ABAP_ENCODING = Charset.forName("iso-8859-1");

	/** Line separator for ABAP source files */
	public static final String ABAP_LINE_SEPARATOR = "\r\n";

	/**
	 * Encoding used if ABAPGit repositories and other files cause problems with
	 * ISO-8859
	 */
	public static final Charset ABAP_ZIP_ENCODING = Charset.forName("Cp437");

	/** File suffix of ABAP source files. */
	public static final String ABAP_SOURCE_FILE_SUFFIX = ".abap";

	/** File pattern (ANT style) for use with extracting ABAP source files from ZIPs. */
	public static final String ABAP_SOURCE_FILES_PATTERN = "**" + ABAP_SOURCE_FILE_SUFFIX;

	/** The default root for elements resulting from parsing TBWG transformations. */
	public static final String BW_OBJECTS_PATH_PREFIX = "BW Objects";

	/** Pattern of TBWG-generated ABAP program names. */
	public static final Pattern GENERATED_BW_PROGRAM_NAME = Pattern.compile("GP[A-Z0-9]{25}");

	// Common enum names

	/** Name of {@link EObjectMetaDataFields#OBJTYPE} field */
	public static final String OBJTYPE_KEY = EObjectMetaDataFields.OBJTYPE.name();

	/** Name of the function group key */
	public static final String FUGR_NAME_KEY = "FUGR";

	/** Name of {@link EObjectMetaDataFields#OBJNAME} field */
	public static final String OBJNAME_KEY = EObjectMetaDataFields.OBJNAME.name();

	/**
	 * Date format used for {@link EObjectMetaDataFields#UDAT} and
	 * {@link EObjectMetaDataFields#UTIME} fields
	 */
	public static final String UPDATE_DATE_FORMAT = "yyyy-MM-ddHH:mm:ss";

	/**
	 * This is the maximal length of class names as given by ABAP syntax. This is
	 * important to extract the class name from class includes.
	 */
	public static final int MAX_CLASS_NAME_LENGTH = 30;

	/** Constant used by ABAP for true */
	public static final char ABAP_TRUE = 'X';

	/** Constant used by ABAP for false */
	public static final char ABAP_FALSE = ' ';

	/** Pattern used to normalize package names */
	private static final Pattern PACKAGE_NAME_NORMALIZER_PATTERN = Pattern.compile("(Z|Y|/[^/]+/)?(.*)",
			Pattern.CASE_INSENSITIVE);

	/** Pattern that catches trailing CCIMP's */
	private static final Pattern CCIMP_PATTERN = Pattern.compile("=*CCIMP$");

	/** Pattern that catches custom namespaces */
	private static final Pattern CUSTOM_NAMESPACE_PATTERN = Pattern.compile("(/[^/]+/)?(.*)");

	/**
	 * Map used to translate valid ABAP names that are not allowed in file names.
	 */
	private static final Map<String, String> FILE_NAME_TO_ABAP_NAME_REPLACEMENTS = new HashMap<>();
	static {
		// Keys are lower case because convertFileNameToAbapName applies this map before
		// upper-casing.
		FILE_NAME_TO_ABAP_NAME_REPLACEMENTS.put("#excl#", "!");
		FILE_NAME_TO_ABAP_NAME_REPLACEMENTS.put("#rsol#", "\\");
		FILE_NAME_TO_ABAP_NAME_REPLACEMENTS.put("#lt#", "<");
		FILE_NAME_TO_ABAP_NAME_REPLACEMENTS.put("#gt#", ">");
		FILE_NAME_TO_ABAP_NAME_REPLACEMENTS.put("#colon#", ":");
		FILE_NAME_TO_ABAP_NAME_REPLACEMENTS.put("#verbar#", "|");
		FILE_NAME_TO_ABAP_NAME_REPLACEMENTS.put("#quest#", "?");
		FILE_NAME_TO_ABAP_NAME_REPLACEMENTS.put("#ast#", "*");
		FILE_NAME_TO_ABAP_NAME_REPLACEMENTS.put("#quot#", "\"");
	}

	/**
	 * Builds the object name for an ABAP element.
	 */
	public static String buildObjectNameFromUniformPath(String uniformPath) throws SolmeRioException {
		// Each builder parses the path anew; a path that cannot be parsed raises SolmeRioException.
		ParsedAbapElementPath parsedPath = new ParsedAbapElementPath(uniformPath);
		return parsedPath.getElementName().getObjectName();
	}

	/**
	 * Builds the object type name for an ABAP element.
	 */
	public static EAbapObjectType buildObjectTypeFromUniformPath(String uniformPath) throws SolmeRioException {
		ParsedAbapElementPath parsedPath = new ParsedAbapElementPath(uniformPath);
		return parsedPath.getElementName().getObjectType();
	}

	/**
	 * Builds the function group name for an element of a function group.
	 */
	public static String buildFunctionGroupNameFromPath(String uniformPath) throws SolmeRioException {
		ParsedAbapElementPath parsedPath = new ParsedAbapElementPath(uniformPath);

		// Only paths of function group elements have a function group to return.
		if (parsedPath.getElementName().getObjectType() != EAbapObjectType.FUGR) {
			throw new SolmeRioException(uniformPath + " is not an element of a function group");
		}

		return parsedPath.getFunctionGroup();
	}

	/**
	 * Normalizes the package name for cases where there is a Y or Z prefix
	 */
	public static String normalizePackage(String packageName) {
		// Strips a leading Z, Y or /namespace/ prefix, ignoring case. For example, ZSALES becomes
		// SALES and /ABC/SALES becomes SALES. Only one prefix is removed, so ZZFOO becomes ZFOO.
		Matcher matcher = PACKAGE_NAME_NORMALIZER_PATTERN.matcher(packageName);
		if (matcher.find()) {
			return matcher.group(2);
		}

		return packageName;
	}

	/**
	 * Extracts class name from the name of a class include by taking the substring
	 * (of at most maximal length) as the class part does not contain '=' but all
	 * other parts do.
	 */
	public static String extractClassName(String classIncludeName) {
		// Class includes pad the class name with '=' to 30 characters before the suffix. Scanning
		// back from position 30 past the '=' padding turns "ZCL_A" plus 25 '=' plus "CP" into
		// "ZCL_A". A name with only '=' in its first 30 characters, or an empty name, fails the
		// assertion.
		int startPos = Math.min(classIncludeName.length(), MAX_CLASS_NAME_LENGTH);

		for (int pos = startPos; pos > 0; pos--) {
			if (classIncludeName.charAt(pos - 1) != '=') {
				return classIncludeName.substring(0, pos);
			}
		}

		CCSMAssert.fail("Invalid name of class include.");
		return null;
	}

	/**
	 * Builds update date from strings representing date and time in ABAP format.
	 */
	public static Date buildUpdateDate(String updateDate, String updateTime, TimeZone timeZone) throws ParseException {

		// A fresh formatter is created per call because SimpleDateFormat is not thread-safe.
		SimpleDateFormat updateDateFormat = new SimpleDateFormat(UPDATE_DATE_FORMAT);
		updateDateFormat.setTimeZone(timeZone);

		// The date (yyyy-MM-dd) is followed directly by the time (HH:mm:ss) with no separator, and
		// the result is read in the given time zone.
		Date lastUpdateDate = updateDateFormat.parse(updateDate + updateTime);
		return lastUpdateDate;
	}

	/** Checks whether the given shallow entity is a method in a class implementation */
	public static boolean hasClassParent(ShallowEntity method) {

		ShallowEntity parent = method.getParent();
		// The subtype is compared as an exact literal string.
		return parent != null
				&& parent.getType().equals(EShallowEntityType.TYPE)
				&& parent.getSubtype().equals("class implementation");
	}

	/**
	 * Formats an abap object name as a symbol as it should be used by SCOV test
	 * gap.
	 */
	public static String formatNameForSCOV(ParsedAbapElementPath abapPath) {
		UniqueAbapElementName abapName = abapPath.getElementName();
		EAbapObjectType type = abapName.getObjectType();
		String functionGroupName = null;
		// Only function groups carry a group name; all other types pass null.
		if (type == EAbapObjectType.FUGR) {
			functionGroupName = abapPath.getFunctionGroup();
		}

		return formatNameForSCOV(abapName.getObjectName(), type, functionGroupName);
	}

	/**
	 * Formats an abap object name (of the given type) as a symbol as it should be
	 * used by SCOV test gap. The functionGroupName is required for functions,
	 * otherwise can be <code>null</code>.
	 */
	public static String formatNameForSCOV(String name, EAbapObjectType objectType, String functionGroupName) {
		switch (objectType) {
		case FUGR:
			// Functions are named after their function group
			return functionGroupName;
		case CLAS:
			// The coverage tool creates some artificial classes for the class,
			// which are named CLASSNAME========CCIMP (or similar). Reverse that
			// step by simply removing the CCIMP part
			return CCIMP_PATTERN.matcher(name).replaceFirst("");
		default:
			return name;
		}
	}

	/**
	 * Prefix custom namespaces (like "/abc/xxx/") aware, such that we get
	 * "/abc/prefix_xxx/" and a simple prefixing would produce "/prefix_abc/xxx/".
	 */
	private static String prefixNamespaceAware(String abapName, String prefix) {
		Matcher matcher = CUSTOM_NAMESPACE_PATTERN.matcher(abapName);

		// For example, "/ABC/XXX" with prefix "P_" gives "/ABC/P_XXX". Without a namespace, group
		// 1 is null and becomes empty, so the result is "P_XXX".
		CCSMAssert.isTrue(matcher.find(), "The namespace pattern did not apply to the name " + abapName);

		return StringUtils.emptyIfNull(matcher.group(1)) + prefix + matcher.group(2);
	}

	/**
	 * Returns the ABAP representation for a given value of an {@code ABAP_BOOL}
	 * data type
	 */
	public static char toAbapBool(boolean value) {
		if (value) {
			return ABAP_TRUE;
		}
		return ABAP_FALSE;
	}

	/**
	 * Converts an ABAP {@code ABAP_BOOL} data type value to its corresponding
	 * boolean value
	 * 
	 * @throws IllegalArgumentException
	 *             on invalid input
	 */
	public static boolean toBoolean(char abapBool) throws IllegalArgumentException {
		// Only 'X' and ' ' are accepted; a lower-case 'x' throws.
		if (abapBool == ABAP_TRUE) {
			return true;
		}
		if (abapBool == ABAP_FALSE) {
			return false;
		}
		throw new IllegalArgumentException("'" + abapBool + "' is not a valid ABAP_BOOL value, '" + ABAP_FALSE
				+ "' or '" + ABAP_TRUE + "' expected.");
	}

	/**
	 * Converts a comma delimited pattern list to a format evaluated in ABAP to
	 * avoid lengthy pattern matching in ABAP.
	 * <p>
	 * As ABAP WILD_CARD_STRINGS_MATCH() supports the wild card characters '+' and
	 * '#', escaping of these characters is required. In addition, all occurrences
	 * of two '*' are replaced by one. Single '*' are not allowed.
	 * 
	 * @throws IllegalArgumentException
	 *             on invalid input
	 */
	public static String convertAntPatternList(String patternListString) throws IllegalArgumentException {
		if (patternListString == null) {
			return null;
		}
		if (patternListString.matches("(^|.*[^*])\\*([^*].*|$)")) {
			throw new IllegalArgumentException("Ant pattern evaluated in ABAP must not contain single '*' wild card.");
		}
		// The order matters. '#' is doubled first so that the escapes added for '+' are not
		// escaped again. '?' is turned into '+' last so that the new '+' stays a wildcard.
		// Example: "a?+#" becomes "a+#+##".
		String convertedPatternString = patternListString.replace("#", "##").replace("+", "#+").replace("?", "+")
				.replace("**", "*");
		// The converted entries are joined again with ',' as the separator.
		return StringUtils.concat(CollectionUtils.parseMultiValueStringToList(convertedPatternString), ",");
	}

	/**
	 * Converts a file name to an ABAP name.
	 *
	 * <p>
	 * This is done by replacing sequences as described in {@link #FILE_NAME_TO_ABAP_NAME_REPLACEMENTS}, as well as
	 * replacing '!' by '/', or by replacing each '#' by '/' in the abapGit format.
	 */
	public static String convertFileNameToAbapName(String name, boolean isAbapGitFormat) {

		if (isAbapGitFormat) {
			// In abapGit format every '#' is a slash, so "#abc#zcl_x" becomes "/ABC/ZCL_X".
			return name.replace('#', '/').toUpperCase();
		}

		// '!' is turned into '/' before the escapes are replaced, so "#excl#" still yields '!'.
		// Upper-casing comes last so the lower-case keys match. Example: "!abc!zcl#lt#x" becomes
		// "/ABC/ZCL<X".
		return StringUtils.replaceFromMap(name.replace('!', '/'), FILE_NAME_TO_ABAP_NAME_REPLACEMENTS).toUpperCase();
	}

	/** Creates an {@link UniqueAbapElementName} from a path. */
	public static UniqueAbapElementName createElementNameFromPath(String path) {

		try {
			return new ParsedAbapElementPath(path, false).getElementName();
		} catch (SolmeRioException e) {
			// A path that does not parse as an ABAP element fails the assertion instead of raising
			// SolmeRioException.
			CCSMAssert.fail("Not an ABAP element: " + path);
			return null;
		}
	}

	/** Adjusts a valid ABAP identifier to the rules of paths. */
	public static String formatAbapIdentifier(String functionName) {
		// Use upper case to align with the path of XRef elements, which is necessary for
		// matching.
		return functionName.replace('/', '!').toUpperCase();
	}

	/**
	 * Returns whether the given path is a path generated by TBWG.
	 */
	public static boolean isBwTransformedPath(String path) {
		// The part up to the first slash ('/') is taken as the root
		return UniformPathUtils.extractProject(path).equals(BW_OBJECTS_PATH_PREFIX);
	}
}
