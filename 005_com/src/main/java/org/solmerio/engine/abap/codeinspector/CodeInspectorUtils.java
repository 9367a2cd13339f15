package org.solmerio.engine.abap.codeinspector;

import java.util.HashSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.solmerio.engine.abap.EAbapObjectType;
import org.solmerio.engine.abap.UniqueAbapElementName;
import org.solmerio.engine.core.driver.instance.SolmeRioStringPool;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.enums.EnumUtils;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Utility methods for parsing XML files from SAP's Code Inspector tool.
 */
public abstract class CodeInspectorUtils {

	/** Max length for ABAP objects. */
	private static final int MAX_OBJECT_NAME_LENGTH = 30;

	/** Object types that use SOBJTYPE and SOBJ_NAME to reference Unique object names */
	private static final HashSet<String> USE_SOBJ_OBJTYPES = CollectionUtils.asHashSet("FUGS", "LDBA");

	/** Object types that are ignored */
	private static final HashSet<String> IGNORED_OBJTYPES = CollectionUtils.asHashSet("STAT");

	/** Pattern test detection of class includes */
	private static final Pattern CLASS_INCLUDE_PATTERN = Pattern.compile("^((.*?[^=])=*)(C\\w+)$");

	/** Pattern test detection of interface includes */
	private static final Pattern INTERFACE_INCLUDE_PATTERN = Pattern.compile("^((.*?[^=])=*)(I\\w+)$");

	/** Pattern test detection of function group includes */
	private static final Pattern FUNCTION_GROUP_INCLUDE_PATTERN = Pattern.compile("^(/[^/]+/)?(SAPL|L)(.+)[A-Z]\\d\\d$");

	/** Default prefix for inspector tests */
	public static final String DEFAULT_CI_TEST_PREFIX = "CL_CI_TEST_";

	/**
	 * Builds an {@link UniqueAbapElementName} based on the values for the
	 * {code}test{/code}, {code}objType{/code}, and {code}objName{/code}
	 * attribute. Returns {code}null{/code} if values are not recognized or the
	 * findings is to be ignored.
	 */
	public static UniqueAbapElementName buildAbapElementNameForCodeInspectorResult(String objType, String objName,
			String sobjType, String sobjName) {

		// A null or ignored type yields no element, so the finding is dropped.
		if (objType == null || IGNORED_OBJTYPES.contains(objType)) {
			return null;
		}

		// For these types the element type comes from sobjType, while the name is still objName
		// and the include is sobjName.
		if (USE_SOBJ_OBJTYPES.contains(objType)) {
			return buildAbapElementNameForCodeInspectorResult(EnumUtils.valueOf(EAbapObjectType.class, sobjType),
					objName, sobjName);
		}

		return buildAbapElementNameForCodeInspectorResult(EnumUtils.valueOf(EAbapObjectType.class, objType), objName,
				sobjName);
	}

	/** Build the ACE name from the object and include name. */
	private static UniqueAbapElementName buildAbapElementNameForCodeInspectorResult(EAbapObjectType objectType,
			String objectName, String includeName) {

		if (objectType == null || objectName == null) {
			return null;
		}

		// An include equal to the object name is the object itself.
		if (objectName.equals(includeName)) {
			return new UniqueAbapElementName(objectName, objectType);
		}

		if (isIncludeOfClassOrInterface(objectType, objectName, includeName)) {
			// Extras includes, with a suffix starting "CC" or equal to "CL", keep the whole
			// include name instead of the class name.
			if (isClassExtrasInclude(includeName)) {
				return new UniqueAbapElementName(includeName, objectType);
			}
			return new UniqueAbapElementName(objectName, objectType);
		}

		return guessUniqueObjectNameFromIncludeName(includeName);
	}

	/** Tests if the include belongs to the class or interface with the given name. */
	private static boolean isIncludeOfClassOrInterface(EAbapObjectType objectType, String name, String includeName) {
		Pattern pattern = null;

		switch (objectType) {
		case CLAS:
			pattern = CLASS_INCLUDE_PATTERN;
			break;
		case INTF:
			pattern = INTERFACE_INCLUDE_PATTERN;
			break;
		default:
			return false;
		}

		Matcher m = pattern.matcher(includeName);

		// Group 1 is the object name plus its '=' padding and must be exactly 30 characters, so a
		// suffix starts at position 31. For "ZCL_FOO" padded with 23 '=' and then "CP", group 2 is
		// "ZCL_FOO" and group 3 is "CP".
		if (m.matches() && m.group(1).length() == MAX_OBJECT_NAME_LENGTH) {
			return m.group(2).equals(name);
		}

		return false;
	}

	/** Tests if an include is actually an extras include for a class. */
	private static boolean isClassExtrasInclude(String includeName) {
		Matcher m = CLASS_INCLUDE_PATTERN.matcher(includeName);
		if (!m.matches()) {
			return false;
		}

		String suffix = m.group(3);
		return suffix.startsWith("CC") || suffix.equals("CL");
	}

	/** Guess the unique object name from the include name. */
	private static UniqueAbapElementName guessUniqueObjectNameFromIncludeName(String includeName) {

		// This matches an optional /namespace/, then SAPL or L, then a letter and two digits at
		// the end. "LZFOOU01" matches, and the element takes the full include name.
		if (FUNCTION_GROUP_INCLUDE_PATTERN.matcher(includeName).matches()) {
			return new UniqueAbapElementName(includeName, EAbapObjectType.FUGR);
		}

		Matcher m = CLASS_INCLUDE_PATTERN.matcher(includeName);
		if (m.matches() && (m.group(1).length() == MAX_OBJECT_NAME_LENGTH)) {
			if (isClassExtrasInclude(includeName)) {
				return new UniqueAbapElementName(includeName, EAbapObjectType.CLAS);
			}
			return new UniqueAbapElementName(m.group(2), EAbapObjectType.CLAS);
		}

		m = INTERFACE_INCLUDE_PATTERN.matcher(includeName);
		if (m.matches() && (m.group(1).length() == MAX_OBJECT_NAME_LENGTH)) {
			return new UniqueAbapElementName(m.group(2), EAbapObjectType.INTF);
		}

		// Anything unrecognised is treated as a program named after the include.
		return new UniqueAbapElementName(includeName, EAbapObjectType.PROG);
	}

	/**
	 * Builds the finding message from the supplied test type, message-id and
	 * message text patter (the latter in its string form) and arguments.
	 */
	public static String buildFindingsMessage(ECodeInspectorTestType testType, String messageCode,
			String messageTextPattern, String param1, String param2, String param3, String param4) {

		String message = null;

		switch (testType) {
		case CL_CI_TEST_ABAP_NAMING:
			message = buildTestAbapNamingMessage(messageCode, param1);
			break;
		case CL_CI_TEST_ABAP_NAMING_NEW:
			message = buildTestAbapNamingMessage(messageCode, param1);
			break;
		case CL_CI_TEST_EXTENDED_CHECK:
			message = param2; // NOP: hopefully, these given descriptions are good
			break;
		case CL_CI_TEST_EXTENDED_CHECK_BASE:
			message = param2; // NOP
			break;
		case CL_CI_TEST_METRIC_PROC:
			message = "Violation of " + messageCode + " (is " + param3 + ", should be max. " + param2 + ") in " + param1
					+ ".";
			break;
		case CL_CI_TEST_SYNTAX_CHECK:
			message = param1; // NOP: hopefully, these given descriptions are good
			break;
		case CL_CI_TEST_VALUE_PARAMETER:
			message = messageTextPattern + ": " + param2;
			break;
		default:
			break;
		}

		// A case that produced null, including a null param1 or param2 from the passthrough cases,
		// falls back to the pattern-based text.
		if (message == null) {
			message = buildDefaultFindingsMessage(messageTextPattern, param1, param2, param3, param4);
		}

		// normalize whitespace to a single line
		message = message.replaceAll("\\s+", " ").trim();

		return message;
	}

	/** Message for {@link ECodeInspectorTestType#CL_CI_TEST_ABAP_NAMING}. */
	private static String buildTestAbapNamingMessage(String messageCode, String param1) {
		// An unknown code gives null, and the raw message code is then used as the text.
		ETestAbapNamingCodes code = EnumUtils.valueOf(ETestAbapNamingCodes.class, messageCode);

		if (code == ETestAbapNamingCodes.SYNERR) {
			return "Syntax error: Naming analysis was cancelled.";
		}

		String identifierText = messageCode;
		if (code != null) {
			identifierText = code.text;
		}

		if ("[ERROR]".equals(identifierText)) {
			return "ERROR(" + code + ") " + param1;
		}

		return param1 + " violates naming convention for " + identifierText + ".";
	}

	/**
	 * Builds the default message based on the pattern and the provided values for
	 * {code}&1{/code}, {code}&2{/code} etc.
	 */
	private static String buildDefaultFindingsMessage(String messageTextPattern, String param1, String param2,
			String param3, String param4) {

		if (!StringUtils.isEmpty(messageTextPattern)) {
			// String.replace throws on a null replacement even when the placeholder is absent, so
			// a null parameter is replaced by empty text.
			String text = messageTextPattern.replace("&1", param1 == null ? "" : param1);
			text = text.replace("&2", param2 == null ? "" : param2);
			text = text.replace("&3", param3 == null ? "" : param3);
			text = text.replace("&4", param4 == null ? "" : param4);
			return text;
		}

		// Without a pattern, the non-empty parameters are joined by single spaces.
		StringBuilder result = new StringBuilder();
		if (!StringUtils.isEmpty(param1)) {
			result.append(param1).append(" ");
		}
		if (!StringUtils.isEmpty(param2)) {
			result.append(param2).append(" ");
		}
		if (!StringUtils.isEmpty(param3)) {
			result.append(param3).append(" ");
		}
		if (!StringUtils.isEmpty(param4)) {
			result.append(param4);
		}

		return result.toString().trim();
	}

	/**
	 * Builds a Rule ID strings from the test type, the message code and the message
	 * category.
	 */
	public static String buildRuleId(ECodeInspectorTestType testType, String testTypeNameForUnknown,
			String messageCode, ECodeInspectorMessageType messageType) {

		String test = testType.name();
		// The extended check base shares its rule id with the extended check, so findings from
		// both group under one rule.
		if (testType == ECodeInspectorTestType.UNKNOWN_TEST) {
			test = testTypeNameForUnknown;
		} else if (testType == ECodeInspectorTestType.CL_CI_TEST_EXTENDED_CHECK_BASE) {
			test = ECodeInspectorTestType.CL_CI_TEST_EXTENDED_CHECK.name();
		}
		// For example CL_CI_TEST_METRIC_PROC with code "M1" gives "METRIC_PROC[M1](" plus the
		// message type name plus ")".
		test = StringUtils.stripPrefix(test, DEFAULT_CI_TEST_PREFIX);

		return SolmeRioStringPool.intern(test + "[" + messageCode + "](" + messageType.name() + ")");
	}

}
