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
import org.solmerio.lib.commons.uniformpath.UniformPath;

/**
 * Contains the base JavaScript modules for the commons UI module
 * which are globally available
 */
public class MelnevoCommonsJSModule extends FileBasedJavaScriptModuleBase {

    /**
     * The closure namespace of the string constants, which is exposed by {@link #exposeCode(String, String)}.
     */
    private static final String TS_COMMONS_CONSTANTS_PACKAGE = "ts.commons.Constants";

    /** Same as {@link #TS_COMMONS_CONSTANTS_PACKAGE} but for {@link Pattern}. */
    private static final String TS_COMMONS_REGEX_PACKAGE = "ts.commons.Regex";

    /** Template for <code>goog.provide</code> */
    private static final String GOOG_PROVIDE_TEMPLATE = "goog.provide('%1$s');\n";

    /**
     * Format string for string constants.
     * The first placeholder is the name of the constant. <br/>
     * The second placeholder is the value of the constant.
     */
    private static final String JS_STRING_CONSTANT = "/** @type {string} */\n" + TS_COMMONS_CONSTANTS_PACKAGE
            + ".%1$s = '%2$s';\n";

    /**
     * Format string for regex constants. <br/>
     * The first placeholder is the name of the constant. <br/>
     * The second placeholder is the regex literal (= the regex as a Java String without quoting it). <br/>
     * The third placeholder are the flags. Supported flags are "i" = case insensitive, "m" = multiline and
     * "g" = global.
     */
    private static final String JS_REGEX_CONSTANT_TEMPLATE = "/** @type {!RegExp} */\n" + TS_COMMONS_REGEX_PACKAGE
            + ".%1$s = /%2$s/%3$s;\n";

    /**
     * Runs the base file-based generation first, then appends the two generated closure files for
     * string and regex constants, so the base module's own scripts are registered before the
     * generated ones.
     */
    @Override
    protected void createJavaScriptFiles() throws SolmeRioException {
        super.createJavaScriptFiles();

        exposeStringConstants();

        exposeRegexConstants();
    }

    /**
     * Exposes {@link Pattern}s as JavaScript {@code RegExp}s.
     * Usage:
     *
     * <pre>
     * <code>
     *      if (Regex.EXAMPLE_PATTERN.test(currentString)) {
     *       // do something real cool here...
     *      }
     * </code>
     * </pre>
     */
    private void exposeRegexConstants() {
        StringBuilder regexConstantsCodeBuilder = new StringBuilder();
        // The goog.provide line must come first so that closure code requiring ts.commons.Regex
        // can resolve the namespace before the constant assignments run.
        regexConstantsCodeBuilder.append(String.format(GOOG_PROVIDE_TEMPLATE, TS_COMMONS_REGEX_PACKAGE))
                .append(formatRegexConstant("PROJECT_ID_REGEX", ProjectConfigurationUtils.PROJECT_ID_REGEX, false))
                .append(formatRegexConstant("PROJECT_ID_FORBIDDEN_CHARACTERS_REGEX",
                        ProjectConfigurationUtils.PROJECT_ID_FORBIDDEN_CHARACTERS_REGEX, true));
        // The regex source is written into a JavaScript literal verbatim, so a pattern must use
        // syntax both Java and JavaScript read the same way, and any unescaped forward slash would
        // end the literal early.
        exposeCode(TS_COMMONS_REGEX_PACKAGE, regexConstantsCodeBuilder.toString());
    }

    /**
     * Exposes constant {@link String}s.
     */

    private void exposeStringConstants() {
        StringBuilder constantsCodeBuilder = new StringBuilder();
        // Values are inserted between single quotes without escaping, so a constant value holding
        // a quote or backslash would break the generated JavaScript.
        constantsCodeBuilder.append(String.format(GOOG_PROVIDE_TEMPLATE, TS_COMMONS_CONSTANTS_PACKAGE))
                .append(formatStringConstant("PROCESS_PATH_PREFIX", ExternalProcessStepInfo.PROCESS_PATH_PREFIX))
                .append(formatStringConstant("TEST_PATH_PREFIX",
                        UniformPath.EType.TEST_EXECUTION.getPrefix() + UniformPathUtils.SEPARATOR))
                .append(formatStringConstant("ISSUES_PATH_PREFIX",
                        IssueMetricIndex.ISSUE_METRIC_PATH_PREFIX + UniformPathUtils.SEPARATOR))
                .append(formatStringConstant("ASSESSMENT_METRIC_RED_IF_ANY_THRESHOLD_VIOLATED",
                        EThresholdEvaluationOption.ASSESSMENT_METRIC_RED_IF_ANY_THRESHOLD_VIOLATED.name()))
                .append(formatStringConstant("ADMINISTRATOR_GROUP_NAME", "Administrators"))
                .append(formatStringConstant("ADMIN_USER_NAME", "admin"))
                .append(formatStringConstant("ACCOUNT_IDENTIFIER", "Account"))
                .append(formatStringConstant("MELNEVO_DEFAULT_CONFIGURATION_NAME", "Melnevo Default"));
        exposeCode(TS_COMMONS_CONSTANTS_PACKAGE, constantsCodeBuilder.toString());
    }

    /** @return JavaScript code for a string constant. See {@link #JS_STRING_CONSTANT} for further details. */
    private static String formatStringConstant(String constantClassName, String value) {
        return String.format(JS_STRING_CONSTANT, constantClassName, value);
    }

    /** @return JavaScript code for a {@code RegExp} constant. See {@link #JS_REGEX_CONSTANT_TEMPLATE} for further details. */
    private static String formatRegexConstant(String constantClassName, Pattern pattern, boolean globalMatch) {
        // Only the pattern source and the flags derived below cross over; any other Java flag set
        // on the Pattern is dropped in the JavaScript version.
        return String.format(JS_REGEX_CONSTANT_TEMPLATE, constantClassName, pattern.pattern(),
                determineJSRegexFlags(pattern, globalMatch));
    }

    /**
     * Transforms the flags {@link Pattern} into {@code RegExp} flags.
     *
     * @param pattern
     *            the pattern to convert the flags for.
     * @param globalMatch
     *            if global matching should be enabled.
     * @return the string representation of the JavaScript flags.
     */
    private static String determineJSRegexFlags(Pattern pattern, boolean globalMatch) {
        StringBuilder flagBuilder = new StringBuilder();

        // Only CASE_INSENSITIVE and MULTILINE are mapped, and the flags come out in the order i,
        // m, g; a Pattern with both flags and globalMatch set yields "img", and one with neither
        // and no global match yields an empty string.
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

    /** Exposes code to a specified closure object. */
    private void exposeCode(String constantClassName, String code) {
        // The file name is the namespace plus ".js", for example ts.commons.Regex.js, so each
        // namespace may be exposed only once per module.
        addClosureJavaScript(prefixGeneratedFilename(constantClassName + ".js"), EJavaScriptFileType.CODE_REQUIRED,
                code);
    }

}
