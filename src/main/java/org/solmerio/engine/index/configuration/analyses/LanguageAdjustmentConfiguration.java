package org.solmerio.engine.index.configuration.analyses;

import eu.galriro.check.framework.scanner.ELanguage;

import java.util.Set;

import org.solmerio.engine.index.configuration.ConfigurationTemplate;
import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.configuration.model.AnalysisConfigurationBase;
import org.solmerio.engine.index.configuration.model.ConfigExposed;
import org.solmerio.engine.index.configuration.model.EAnalysisTool;
import org.solmerio.engine.index.configuration.project.ProjectCreationProxy;
import org.solmerio.engine.index.shared.element_details.DefinitionsDetail;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Set language specific options for analysis
 */
public class LanguageAdjustmentConfiguration extends AnalysisConfigurationBase {

	/** Name of the option for predefined preprocessor macros. */
	public static final String PREDEFINED_PREPROCESSOR_MACROS_OPTION_NAME = "Predefined Preprocessor Macros";

	/**
	 * Defined macros for preprocessor parsing. These will be used in all preprocessor conditions of the project.
	 */
	@ConfigExposed(name = PREDEFINED_PREPROCESSOR_MACROS_OPTION_NAME, description =
			"Macros that are predefined for each file. These are typically defined by the compiler. "
			+ "Each line contains one macro definition (e.g., \"#define MACRO(x,y) x+y\" or \"#define MELNEVO\"). Comma is not allowed as separator between defines. "
			+ "We do not support the line continuation syntax (\\ at line ending). "
			+ "Lines starting with '//' are ignored. "
			+ "Each non-empty line must start with \"//\" or \"#define\".", multilineText = true)
	public String definedMacros = "#define __cplusplus 199711L\n" +
			"#define __null nullptr";

	/** Creates a new instance */
	public LanguageAdjustmentConfiguration() {
		autoExpose();
	}

	/** {@inheritDoc} */
	@Override
	public void configureProject(ProjectCreationProxy proxy)
			throws ProjectConfigurationException {
		storeCppDefinedMacros(proxy);
	}

	/**
	 * Stores the defined macros (if defined) in the project
	 */
	private void storeCppDefinedMacros(ProjectCreationProxy proxy) throws ProjectConfigurationException {

		// A null or empty macro text stores nothing at all, not even an empty definitions entry.
		if (StringUtils.isEmpty(definedMacros)) {
			return;
		}

		DefinitionsDetail cppDefinitions = new DefinitionsDetail();

		for (String entry : StringUtils.splitLines(definedMacros)) {
			// Blank lines and lines starting with "//" are skipped before the prefix check, so
			// they never cause an error.
			if (entry.isEmpty() || entry.startsWith("//")) {
				continue;
			}
			// The prefix includes a trailing space, so a line that is only "#define" is rejected
			// here.
			if (!entry.startsWith("#define ")) {
				throw new ProjectConfigurationException(
						"Failed to apply analysis profile. " +
								"Each default define must start with \"#define \". \"" + entry
						+ "\" does not.");
			}

			Pair<String, String> parsedDefine = parseMacroNameAndDefinitionFromDefine(entry);
			// Both the macro name and the definition must be non-empty after parsing.
			if (parsedDefine.getFirst().isEmpty() || parsedDefine.getSecond().isEmpty()) {
				throw new ProjectConfigurationException(
						"Could not parse default define \"" + entry + "\"");
			}

			cppDefinitions.addDefinition(parsedDefine.getFirst(), parsedDefine.getSecond());
		}

		// The definitions are stored only after every line has parsed, so a single bad line stores
		// none of them.
		proxy.addMetaIndexEntry(cppDefinitions);
	}

	/**
	 * A define might be for a macro without parameters (\"#define MACRO 1") or a macro with parameters (\"#define
	 * MACRO(a,b) a+b"). This method extracts first the macro name and second the definitions ignoring potential
	 * parameters.
	 */
	private static Pair<String, String> parseMacroNameAndDefinitionFromDefine(String define) {
		// The trim removes extra spaces after "#define ", so that the name search starts at the
		// macro name itself.
		define = StringUtils.stripPrefix(define, "#define ").trim();
		String macroName = define;

		for (int i = 0; i < define.length(); i++) {
			// The name ends at the first '(' or space. For example, "MACRO(a,b) a+b" yields
			// "MACRO", while a name with no '(' or space is the whole text.
			if (define.charAt(i) == '(' || define.charAt(i) == ' ') {
				macroName = define.substring(0, i);
				break;
			}
		}

		// The second element is the whole text after "#define ", including the name and any
		// parameters, not only the body.
		return new Pair<>(macroName, define);
	}

	/** {@inheritDoc} */
	@Override
	public void registerQualityIndicators(ConfigurationTemplate template,
			Set<ELanguage> languages, Set<EAnalysisTool> tools) {

		// The option is shown only when the project uses C++ or Objective-C, but configureProject
		// stores the macros regardless of language.
		if (languages.contains(ELanguage.CPP) || languages.contains(ELanguage.OBJECTIVE_C)) {
			template.registerGlobalOption(getOptionForField("definedMacros"));
		}
	}
}
