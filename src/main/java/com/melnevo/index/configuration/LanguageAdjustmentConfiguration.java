/*
 * Holds per-code-scope C/C++ preprocessor settings: directives prepended to each main file, and
 * system include directories. registerQualityIndicators exposes and registers them as global
 * options only when a C-preprocessor language is present; otherwise it removes the prepend text
 * for the template's scope. configureProject then preprocesses each scope's directives once as a
 * check, logging directive errors, and adds the include directories to the project meta index.
 * isMelnevoAssertMacro recognizes the default assert macro by comparing its token structure.
 */
package com.melnevo.index.configuration;

import org.solmerio.engine.index.configuration.ConfigurationTemplate;
import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.configuration.project.ProjectCreationProxy;
import com.melnevo.core.analysis.configuration.index.model.CodeScope;
import org.solmerio.engine.index.configuration.model.AnalysisConfigurationBase;
import com.melnevo.core.analysis.configuration.model.CodeScopeAware;
import org.solmerio.engine.index.configuration.model.EAnalysisTool;
import org.solmerio.engine.index.configuration.model.ConfigExposed;
import com.melnevo.index.resource.CppSystemIncludeDirectories;

import eu.galriro.check.framework.preprocessor.c.CPreprocessingUtils;
import eu.galriro.check.framework.preprocessor.c.CPreprocessor;
import eu.galriro.check.framework.preprocessor.c.MacroDefinition;
import eu.galriro.check.framework.preprocessor.c.ParsedMacroProvider;
import eu.galriro.check.framework.preprocessor.c.PreprocessorTokenReplacement;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.scanner.ScannerUtils;
import eu.galriro.check.framework.util.tokens.TokenPattern;
import eu.galriro.check.framework.util.tokens.TokenPatternMatch;

import java.util.List;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.lib.commons.string.StringUtils;

/** Melnevo-specific configuration for language handling (e.g., macros, macro expansions) */
public class LanguageAdjustmentConfiguration extends AnalysisConfigurationBase {

    /** Option name. */
    public static final String PREDEFINED_PREPROCESSOR_MACROS_OPTION_NAME = "Predefined Preprocessor Macros";

    /**
     * The default text is stored under the default code scope only. validateCppDefinedDirectives
     * skips any scope that holds no value.
     */
    @ConfigExposed(name = PREDEFINED_PREPROCESSOR_MACROS_OPTION_NAME, description = "Preprocessor directives that " +
            "are inserted at the beginning of each file when that file is the main file (i.e., it is not inserted " +
            "when the file is included somewhere else). This option is typically used to define macros that would" +
            " be given to the compiler in a normal build step. This field can contain any C code, but we process" +
            " only preprocessor directives (#define, #undef, #if, #include, ...). Include directives " +
            "are resolved relative to each source file.", multilineText = true)
    public CodeScopeAware<String> prependDirectivesTextByCodeScope = CodeScopeAware.defaultCodeScopeWithValue(
    		// default macros, mostly empty definitions of non-standard keywords
    		"#define __cplusplus 199711L\n" +
			"#define __null nullptr\n" +
			"// Defined in sys/cdefs.h\n" +
			"#define __dead\n" +
			"#define __pure\n" +
			"#define __const\n" +
			"#define __inline\n" +
			"#define __unused __attribute__((unused))\n" +
			"#define\t__used __attribute__((used))\n" +
			"#define\t__packed __attribute__((packed))\n" +
			"#define\t__aligned(x) __attribute__((aligned(x)))\n" +
			"#define assert(x) do { if(!(x)){exit(127);} } while(0)\n" +
			"\n" +
			"// empty definitions of non-standard clang macros that can be added in locations where the c++ language " +
			"spec does not allow extra identifiers.\n" +
			"#define __nullable\n" +
			"#define __nonnull\n" +
			"#define __null_unspecified\n" +
			"#define __nullable_result\n" +
			"#define _Nullable\n" +
			"#define _Nonnull\n" +
			"#define _Null_unspecified\n" +
			"#define _Nullable_result\n" +
			"#define __null nullptr\n" +
			"\n" +
			"// definitions for Microsoft C++ CLI\n" +
			"#define afx_msg\n");

	/**
	 * Matches the whole replacement list of the default assert macro defined above; a change to
	 * either one must be made in both, or isMelnevoAssertMacro returns false.
	 */
	private static final TokenPattern ASSERT_MACRO_REPLACEMENT_LIST_MATCHER = new TokenPattern().beginningOfStream()
			.sequence(ETokenType.DO, ETokenType.LBRACE, ETokenType.IF, ETokenType.LPAREN, ETokenType.NOT,
					ETokenType.LPAREN, TokenPattern.text("x"), ETokenType.RPAREN, ETokenType.RPAREN, ETokenType.LBRACE,
					TokenPattern.text("exit"), ETokenType.LPAREN, TokenPattern.text("127"), ETokenType.RPAREN,
					ETokenType.SEMICOLON, ETokenType.RBRACE, ETokenType.RBRACE, ETokenType.WHILE, ETokenType.LPAREN,
					TokenPattern.text("0"), ETokenType.RPAREN)
			.endOfStream();

	/** Option name. */
	public static final String SYSTEM_INCLUDE_DIRECTORIES_OPTION_NAME = "System Include Directories";

	/**
	 * The default comes from CppSystemIncludeDirectories.DEFAULT_DIRECTORIES. The whole per-scope
	 * object is handed to the meta index in configureProject.
	 */
	@ConfigExposed(name = SYSTEM_INCLUDE_DIRECTORIES_OPTION_NAME, description = "Include directories for system " +
			"headers, one per line.", multilineText = true)
	public CodeScopeAware<String> systemIncludeDirectoriesByCodeScope = CodeScopeAware.defaultCodeScopeWithValue(
			CppSystemIncludeDirectories.DEFAULT_DIRECTORIES);

	public void configureProject(ProjectCreationProxy proxy) throws ProjectConfigurationException {
		// Validation runs first, so a ProjectConfigurationException from it leaves the
		// include-directory entry unadded.
		validateCppDefinedDirectives(proxy);
		proxy.addMetaIndexEntry(new CppSystemIncludeDirectories(systemIncludeDirectoriesByCodeScope));
	}

    public static boolean isMelnevoAssertMacro(MacroDefinition definition) {
        // Cheap checks run before token matching. The macro must be function-like, named assert,
        // and have exactly one parameter named x.
        if (!(definition.isFunctionMacro && definition.macroName.equals("assert") && definition.parameterNames.size() == 1
                && definition.parameterNames.getFirst().equals("x"))) {
            return false;
        }

        // The pattern is anchored at both the beginning and the end of the stream, so the whole
        // replacement list must equal the expected sequence. For example, a semicolon appended
        // after while(0) makes matchFully return null.
        TokenPatternMatch match = ASSERT_MACRO_REPLACEMENT_LIST_MATCHER.matchFully(definition.replacementList);
        return match != null;
    }

    private void validateCppDefinedDirectives(ProjectCreationProxy proxy) throws ProjectConfigurationException {
        // Scopes are matched to the option's values by scope name.
        for (CodeScope codeScope : proxy.getCodeScopes()) {
            if (!prependDirectivesTextByCodeScope.contains(codeScope.getName())) {
                continue;
            }
            String prependDirectivesText = prependDirectivesTextByCodeScope.getValue(codeScope.getName());
            if (StringUtils.isEmpty(prependDirectivesText)) {
                return;
            }
            Set<@NonNull ELanguage> languagesInCurrentCodeScope =
                    proxy.getConfiguredLanguages().getValue(codeScope.getName());
            if (languagesInCurrentCodeScope.isEmpty()) {
                return;
            }

            ELanguage directivesLanguage = determineLanguageForDefaultDirectives(languagesInCurrentCodeScope,
                    proxy.getPublicIds().get(0));
            readDefaultMacroDefines(prependDirectivesText, directivesLanguage);
        }
    }

    private static ELanguage determineLanguageForDefaultDirectives(Set<ELanguage> configuredLanguages,
                                                                   PublicProjectId projectId) throws ProjectConfigurationException {
        // The first match wins in this order: Objective-C++, C++, C++/CLI, C, Objective-C.
        // Example: a set containing C and CPP gives CPP. A set with none of these throws, naming
        // the first public project id.
        if (configuredLanguages.contains(ELanguage.OBJECTIVE_CPP)) {
            return ELanguage.OBJECTIVE_CPP;
        } else if (configuredLanguages.contains(ELanguage.CPP)) {
            return ELanguage.CPP;
        } else if (configuredLanguages.contains(ELanguage.CPP_MS_CLI)) {
            return ELanguage.CPP_MS_CLI;
        } else if (configuredLanguages.contains(ELanguage.C)) {
            return ELanguage.C;
        } else if (configuredLanguages.contains(ELanguage.OBJECTIVE_C)) {
            return ELanguage.OBJECTIVE_C;
        } else {
            throw new ProjectConfigurationException("Found default preprocessor directives in AnalysisProfile without" +
                    " C/C++-like language. Project: " + projectId);
        }
    }

    /** Turn default directives into a list of macro definitions. */
    public static void readDefaultMacroDefines(String prependDirectives, ELanguage directivesLanguage) {
        // The directives are scanned as the language chosen for the scope. The label identifies
        // the token origin.
        List<IToken> directiveTokens = ScannerUtils.getTokens(prependDirectives, directivesLanguage,
                "default defines (analysis profile)");

        // A fresh ParsedMacroProvider starts the check with no macros from other files.
        CPreprocessor preprocessor =
                new CPreprocessor(new ParsedMacroProvider(), true, true);
        List<PreprocessorTokenReplacement> replacementList =
                preprocessor.computeReplacementsForTranslationUnit("defaultDefines.h", directiveTokens);

        // Only replacements that carry an error message are inspected. The method returns nothing,
        // so its only effect is the warnings it logs.
        for (PreprocessorTokenReplacement replacement : replacementList) {
            if (replacement.errorMessage != null) {
                // originalTokensStartIndex points into directiveTokens, which gives the failing
                // directive's first token type and line. Include errors are not logged, because
                // includes resolve relative to each source file and cannot be resolved here.
                if (directiveTokens.get(replacement.originalTokensStartIndex).getType() != ETokenType.PREPROCESSOR_INCLUDE) {
                    LogManager.getLogger().warn(
                            "Could not process directive in line " + directiveTokens.get(
                            replacement.originalTokensStartIndex).getLineNumber() + " (could be caused by an " +
                                    "include that is not resolved at this time): " + replacement.errorMessage);
                }
            }
        }
    }

	public void registerQualityIndicators(ConfigurationTemplate template, Set<ELanguage> languages, Set<EAnalysisTool> tools) throws ProjectConfigurationException {
		// Exposes the fields for this template's code scope before registration and before the
		// getOptionForField lookups below need them.
		this.autoExpose(template.getCodeScope());
		template.registerConfiguration(this);

		Set<ELanguage> supportedLanguages = CPreprocessingUtils.C_PREPROCESSOR_LANGUAGES;
		// A single configured language from C_PREPROCESSOR_LANGUAGES is enough to show both
		// options.
		if (languages.stream().anyMatch(supportedLanguages::contains)) {
			template.registerGlobalOptionCodeScopeAware(
					this.getOptionForField("prependDirectivesTextByCodeScope", template.getCodeScope()));
			template.registerGlobalOptionCodeScopeAware(
					this.getOptionForField("systemIncludeDirectoriesByCodeScope", template.getCodeScope()));
		} else {
			// Removing the prepend text makes validateCppDefinedDirectives skip this scope through
			// its contains check. The include-directory value is left in place.
			this.prependDirectivesTextByCodeScope.removeValue(template.getCodeScope());
		}

	}
}
