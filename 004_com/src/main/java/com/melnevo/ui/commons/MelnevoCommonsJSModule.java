package com.melnevo.ui.commons;

import com.melnevo.jsbuild.module.EJavaScriptFileType;
import com.melnevo.jsbuild.module.FileBasedJavaScriptModuleBase;

import java.util.regex.Pattern;

import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.configuration.instance.EThresholdEvaluationOption;
import org.solmerio.engine.index.configuration.project.ProjectConfigurationUtils;
import org.solmerio.engine.index.issue.IssueMetricIndex;
import org.solmerio.engine.resource.util.UniformPathUtils;
import org.solmerio.engine.service.shared.data.ExternalProcessStepInfo;
import org.solmerio.engine.service.user.UserIndex;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/** JS module for Melnevo commons. */
public class MelnevoCommonsJSModule extends FileBasedJavaScriptModuleBase {

	/** The name of the package containing constants. */
	private static final String TS_COMMONS_CONSTANTS_PACKAGE = "ts.commons.Constants";

	/** The name of the package containing regex patterns. */
	private static final String TS_COMMONS_REGEX_PACKAGE = "ts.commons.Regex";

	/** The JS code used to provide a namespace. */
	private static final String GOOG_PROVIDE_TEMPLATE = "goog.provide('%1$s');\n";

	/** The JS code used to define a string constant. */
	private static final String JS_STRING_CONSTANT = "/** @type {string} */\n"
			+ "ts.commons.Constants.%1$s = '%2$s';\n";

	/** The JS code used to define a regular expression constant. */
	private static final String JS_REGEX_CONSTANT_TEMPLATE =
			"/** @type {!RegExp} */\n" + "ts.commons.Regex.%1$s = /%2$s/%3$s;\n";

	@Override
	protected void createJavaScriptFiles() throws SolmeRioException {
		// The base module's files are created first, and the two generated constant files are
		// added after them.
		super.createJavaScriptFiles();

		exposeStringConstants();
		exposeRegexConstants();
	}

	/** Exposes the pre-defined regular expressions to JavaScript. */
	private void exposeRegexConstants() {
		StringBuilder regexConstantsCodeBuilder = new StringBuilder();
		// The provide line opens the code so the namespace exists before properties are assigned,
		// e.g. "goog.provide('ts.commons.Regex');".
		regexConstantsCodeBuilder.append(String.format(GOOG_PROVIDE_TEMPLATE, TS_COMMONS_REGEX_PACKAGE));
		// The project ID regex gets no 'g' flag. Both forbidden-character regexes get 'g', so
		// JavaScript's replace acts on every occurrence.
		regexConstantsCodeBuilder.append(formatRegexConstant("PROJECT_ID_REGEX",
				ProjectConfigurationUtils.PROJECT_ID_REGEX, false));
		regexConstantsCodeBuilder.append(formatRegexConstant("PROJECT_ID_FORBIDDEN_CHARACTERS_REGEX",
				ProjectConfigurationUtils.PROJECT_ID_FORBIDDEN_CHARACTERS_REGEX,
				true));
		regexConstantsCodeBuilder.append(formatRegexConstant("USERNAME_FORBIDDEN_CHARACTERS_REGEX",
				UserIndex.USERNAME_FORBIDDEN_CHARACTERS_REGEX, true));
		exposeCode(TS_COMMONS_REGEX_PACKAGE, regexConstantsCodeBuilder.toString());
	}

	/** Exposes the pre-defined string constants to JavaScript. */
	private void exposeStringConstants() {
		StringBuilder constantsCodeBuilder = new StringBuilder();
		constantsCodeBuilder.append(String.format(GOOG_PROVIDE_TEMPLATE, TS_COMMONS_CONSTANTS_PACKAGE));

		constantsCodeBuilder.append(formatStringConstant("PROCESS_PATH_PREFIX",
				ExternalProcessStepInfo.PROCESS_PATH_PREFIX));
		constantsCodeBuilder.append(
				formatStringConstant("TEST_PATH_PREFIX",
						UniformPath.EType.TEST.getPrefix() + UniformPathUtils.SEPARATOR));
		constantsCodeBuilder.append(formatStringConstant("ISSUES_PATH_PREFIX",
				IssueMetricIndex.ISSUE_METRIC_PATH_PREFIX + UniformPathUtils.SEPARATOR));
		constantsCodeBuilder.append(formatStringConstant("ASSESSMENT_METRIC_RED_IF_ANY_THRESHOLD_VIOLATED",
				EThresholdEvaluationOption.ASSESSMENT_METRIC_RED_IF_ANY_THRESHOLD_VIOLATED.name()));
		constantsCodeBuilder.append(formatStringConstant("ADMINISTRATOR_GROUP_NAME", "Administrators"));
		constantsCodeBuilder.append(formatStringConstant("ADMIN_USER_NAME", "admin"));
		constantsCodeBuilder.append(formatStringConstant("ACCOUNT_IDENTIFIER", "Account"));
		constantsCodeBuilder.append(formatStringConstant("MELNEVO_DEFAULT_CONFIGURATION_NAME", "Melnevo Default"));

		exposeCode(TS_COMMONS_CONSTANTS_PACKAGE, constantsCodeBuilder.toString());
	}

	/** Formats a string constant into a closure namespace. */
	private static String formatStringConstant(String constantClassName, String value) {
		// The value is inserted verbatim between single quotes. ("ADMIN_USER_NAME", "admin")
		// yields "ts.commons.Constants.ADMIN_USER_NAME = 'admin';" after the type annotation line.
		return String.format(JS_STRING_CONSTANT, constantClassName, value);
	}

	/** Formats a regular expression into a closure namespace. */
	private static String formatRegexConstant(String constantClassName, Pattern pattern,
			boolean globalMatch) {
		// The Java pattern source is placed verbatim between slashes, so it must also be valid
		// JavaScript regex syntax.
		return String.format(JS_REGEX_CONSTANT_TEMPLATE, constantClassName, pattern.pattern(),
				determineJSRegexFlags(pattern, globalMatch));
	}

	/**
	 * Returns a string of flags based on the flags in the given pattern combined with the flag for global matching.
	 */
	private static String determineJSRegexFlags(Pattern pattern, boolean globalMatch) {
		StringBuilder flagBuilder = new StringBuilder();
		// Only CASE_INSENSITIVE and MULTILINE are mapped, and other Pattern flags are not carried
		// over. For example, CASE_INSENSITIVE with globalMatch true yields "ig".
		int flags = pattern.flags();

		if ((flags & Pattern.CASE_INSENSITIVE) == Pattern.CASE_INSENSITIVE) {
			flagBuilder.append('i');
		}

		if ((flags & Pattern.MULTILINE) == Pattern.MULTILINE) {
			flagBuilder.append('m');
		}

		if (globalMatch) {
			flagBuilder.append('g');
		}

		return flagBuilder.toString();
	}

	/** Adds the given code to the built JavaScript under the given name and marks it to be provided by closure. */
	private void exposeCode(String constantClassName, String code) {
		// This writes one file per namespace, named after it before prefixing, e.g.
		// "ts.commons.Constants.js".
		addClosureJavaScript(prefixGeneratedFilename(constantClassName + ".js"), EJavaScriptFileType.CODE_REQUIRED,
				code);
	}
}
