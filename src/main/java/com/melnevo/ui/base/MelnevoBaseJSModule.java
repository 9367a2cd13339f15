package com.melnevo.ui.base;

import com.melnevo.core.migration.EMelnevoVersion;
import com.melnevo.jsbuild.module.EJavaScriptFileType;
import com.melnevo.jsbuild.module.FileBasedJavaScriptModuleBase;
import com.melnevo.jsbuild.module.JavaScriptGenerationUtils;
import com.melnevo.ui.EMelnevoPerspective;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * JS module for base UI
 */
public class MelnevoBaseJSModule extends FileBasedJavaScriptModuleBase {
    /** Root namespace for base UI client code. */
    public static final String MELNEVO_BASE_NAMESPACE = "ts.base";

    /** Matcher for a CSS export definition. */
    private static final Pattern CSS_EXPORT_PATTERN = Pattern
            .compile("\\.export-(.+?)\\{(.*?)}");

    /** Matcher for a CSS attribute definition. */
    private static final Pattern CSS_ATTRIBUTE_PATTERN = Pattern
            .compile("^\\s*([-a-zA-Z0-9_]+)\\s*:\\s*(.*?)\\s*$");

    /** The basic style namespace. */
    private static final String STYLE_JS_NAME = "ts.Style";

    @Override
    protected void createJavaScriptFiles() throws SolmeRioException {
        // The base files are created first; the generated perspective enum, version and style
        // files are added after them.
        super.createJavaScriptFiles();
        addGeneratedJavaScript(MelnevoPerspectiveRegistry.class,
                generatePerspectiveEnum());

        // The client reads the server version through this Closure namespace, so renaming it
        // breaks the code that requires it.
        String versionName = "ts.version.EMelnevoVersion";
        String content = "goog.provide('" + versionName + "');\n"
                + "/** @const \n" + " @type{string} */\n" + versionName
                + ".CURRENT_VERSION = '"
                + EMelnevoVersion.CURRENT_VERSION + "';\n\n";
        addJavaScriptFile(createJavaScriptFileForClosure(
                EJavaScriptFileType.CODE_REQUIRED, versionName, content));

        // This expects generated.css to exist in the resources directory when the module is built;
        // an I/O failure aborts creation with a SolmeRioException.
        File cssFile = new File(getJavaScriptManager()
                .getCompilePathParameters().getResourcesDir(),
                "css/generated.css");
        try {
            addClosureJavaScript(
                    "gen:" + STYLE_JS_NAME + ".js",
                    EJavaScriptFileType.CODE_REQUIRED,
                    generateStyleFromCSS(FileSystemUtils.readFileUTF8(cssFile)));
        } catch (IOException e) {
            throw new SolmeRioException("Failed to load generated CSS file.", e);
        }
    }

    /**
     * Generates the enum of all perspectives in {@link EMelnevoPerspective}.
     */
    private static String generatePerspectiveEnum() throws SolmeRioException {
        // The enum follows the declaration order of EMelnevoPerspective, and each literal name
        // comes from its descriptor.
        List<MelnevoPerspectiveDescriptor> allPerspectiveDescriptors = Arrays
                .stream(EMelnevoPerspective.values())
                .map(EMelnevoPerspective::getPerspectiveDescriptor)
                .collect(Collectors.toList());

        return JavaScriptGenerationUtils.generateEnumFromInstances(MelnevoPerspectiveDescriptor.class,
                allPerspectiveDescriptors,
                EMelnevoPerspective.class.getSimpleName(),
                MelnevoPerspectiveDescriptor::getEnumLiteral);
    }

    /**
     * Generate the JS-file containing style constants from a CSS-file
     * 'generated.css'.
     */
    private static String generateStyleFromCSS(String css) {
        StringBuilder builder = new StringBuilder();
        // ts.Style is provided even when the CSS has no export blocks, so requiring it never
        // fails.
        builder.append("goog.provide('ts.Style');").append(StringUtils.LINE_SEPARATOR)
                .append(StringUtils.LINE_SEPARATOR);

        // The lazy groups match each ".export-NAME{...}" block up to the first closing brace, so a
        // nested brace would cut the block short.
        Matcher matcher = CSS_EXPORT_PATTERN.matcher(css);
        while (matcher.find()) {
            // For example, ".export-nav{font-size: 12px}" gives the namespace ts.Style.nav.
            String baseName = STYLE_JS_NAME + "." + matcher.group(1);
            builder.append("goog.provide('").append(baseName).append("');")
                    .append(StringUtils.LINE_SEPARATOR).append(StringUtils.LINE_SEPARATOR);
            String content = matcher.group(2);
            // A trailing semicolon yields an empty piece, which the attribute pattern rejects, so
            // it is skipped.
            for (String attribute : content.split(";")) {
                insertAttribute(attribute, baseName, builder);
            }
        }
        return builder.toString();
    }

    /** Insert an attribute into the JavaScript module body. */
    private static void insertAttribute(String attribute, String baseName,
            StringBuilder builder) {
        // This accepts only "name: value" with a name made of letters, digits, '-' or '_'; the
        // value is kept as written, trimmed.
        Matcher matcher = CSS_ATTRIBUTE_PATTERN.matcher(attribute);
        if (!matcher.matches()) {
            // just ignore invalid attributes
            return;
        }

        builder.append("/** @type {string}" + StringUtils.LINE_SEPARATOR + "  * @const */"
                + StringUtils.LINE_SEPARATOR);
        // The value is inserted without escaping, so a single quote in the CSS value would break
        // the generated literal.
        builder.append(baseName + "." + camelCaseName(matcher.group(1)) + " = '"
                + matcher.group(2) + "';" + StringUtils.LINE_SEPARATOR + StringUtils.LINE_SEPARATOR);

    }

    /**
     * Convert a name containing dashes into a camel case string which can be
     * used for variables.
     */
    private static String camelCaseName(String name) {
        // For example, "font-size" becomes "fontSize" and "-a--b" becomes "aB"; empty parts from
        // repeated or leading dashes are dropped.
        StringBuilder builder = new StringBuilder();
        for (String part : name.split("-")) {
            if (part.length() > 0) {
                if (builder.length() == 0) {
                    builder.append(part);
                } else {
                    // Only the first character of each later part is changed; the rest keeps its
                    // case.
                    builder.append(part.substring(0, 1).toUpperCase());
                    builder.append(part.substring(1));
                }
            }
        }
        return builder.toString();
    }

}
