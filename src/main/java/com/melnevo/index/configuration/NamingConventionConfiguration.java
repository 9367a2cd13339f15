package com.melnevo.index.configuration;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.melnevo.index.naming.NamingConventionSynchronizer;
import com.thoughtworks.xstream.annotations.XStreamOmitField;

import eu.galriro.check.framework.core.EFindingEnablement;
import eu.galriro.check.framework.scanner.ELanguage;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.solmerio.engine.index.configuration.ConfigurationTemplate;
import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.configuration.model.AnalysisConfigurationBase;
import org.solmerio.engine.index.configuration.model.AnalysisGroupDescriptor;
import org.solmerio.engine.index.configuration.model.ConfigOptionDescriptorBase;
import org.solmerio.engine.index.configuration.model.ConfigurationItemBase;
import org.solmerio.engine.index.configuration.model.EAnalysisTool;
import org.solmerio.engine.index.configuration.model.EConfigVisibility;
import org.solmerio.engine.index.configuration.model.FindingDescriptor;
import org.solmerio.engine.index.configuration.model.QualityIndicatorTemplate;
import org.solmerio.engine.index.configuration.project.ProjectCreationProxy;
import org.solmerio.engine.index.configuration.project.TriggerBuilder;
import org.solmerio.engine.index.core.trigger.ETriggerConcurrency;
import org.solmerio.lib.commons.assertion.CCSMAssert;

/**
 * Provides default naming convention checks.
 */
public class NamingConventionConfiguration extends AnalysisConfigurationBase {

	/** Name of the quality indicator. */
	public static final String QUALITY_INDICATOR_NAME = "Naming";

	/** Regex allowing everything. */
	private static final String ALLOW_ALL = ".*";

	/** Regex for a name starting with an upper case letter. */
	private static final String UPPERCASE_START = "[A-Z][a-zA-Z0-9]*";

	/** Regex for a C# namespace name. */
	private static final String CS_NAMESPACE = "@?[a-z_A-Z]\\w+(?:\\.@?[a-z_A-Z]\\w+)*";

	/** Regex for a name starting with a lower case letter. */
	private static final String LOWERCASE_START = "[a-z][a-zA-Z0-9]*";

	/**
	 * Regex for an optional single leading underscore (used for Gosu attributes).
	 */
	private static final String OPTIONAL_UNDERSCORE = "_?";

	/** Regex for a JavaScript method name. */
	private static final String LOWERCASE_START_AND_DOT = "[a-z][\\.a-zA-Z0-9]*";

	/** Regex for an all-uppercase element. */
	private static final String ALL_UPPERCASE = "[A-Z][_A-Z0-9]*";

	/** Regex for an all-lowercase element. */
	private static final String ALL_LOWERCASE_AND_DOT = "[a-z][a-z_0-9.]*";

	/** Regex for an optional at (C#) */
	private static final String OPTIONAL_AT = "@?";

	/** Regex for a dollar sign (PHP) */
	private static final String DOLLAR = "\\$";

	/** A type name in OScript could be both CamelCase or contain numbers and letters */
	private static final String OSCRIPT_TYPE_NAME = "([A-Z][a-zA-Z0-9]*|#'[a-zA-Z0-9 ]+'#)";

	/** Regex for an OScript package name like "EXT_LIB::test". */
	private static final String OSCRIPT_PACKAGE_NAME =
			"[A-Z_]+(::" + OSCRIPT_TYPE_NAME + ")*";

	/** List of all naming conventions */
	private final List<NamingConventionDescriptor> conventions = new ArrayList<>();

	/** List of all regexes */
	private final List<String> regexes = new ArrayList<>();

	/**
	 * Maintains all the data for a naming convention, i.e. the language, the finding descriptor
	 * and the regular expressions.
	 */
	private class NamingConventionDescriptor {

		/** The language being checked. */
		private final ELanguage language;
		/** The name of the convention. */
		private final String name;
		/** The finding that is thrown in the case of a naming violation. */
		private final FindingDescriptor finding;

		/**
		 * Map of all options. The order is the same as the order in which the elements
		 * should be added to the UI.
		 */
		private final Map<ENameableElement, NamingRegexOption> checkRegexOptions = new EnumMap<>(
				ENameableElement.class);

		/**
		 * Constructor. Use {@link #addRule(ENameableElement, String)} to add rules.
		 */
		public NamingConventionDescriptor(ELanguage language, String name) {
			this.language = language;
			this.name = name;
			this.finding = new FindingDescriptor(name + " naming conventions", EAnalysisTool.MELNEVO,
					EnumSet.of(language), EFindingEnablement.YELLOW,
					"Naming conventions ensure consistency in the naming and can aid code reading by supplying "
							+ "additional information on the type of identifier.");
		}

		/**
		 * Adds a rule for this language.
		 */
		public void addRule(ENameableElement element, String regex) {
			addRule(element, regex, element.uiString);
		}

		/**
		 * Adds a rule for this language.
		 */
		public void addRule(ENameableElement element, String regex, String uiName) {
			try {
				// Compiling only validates the default; an invalid built-in pattern fails
				// construction of the whole configuration instead of surfacing later as a
				// user-facing configuration error.
				Pattern.compile(regex);
			} catch (PatternSyntaxException e) {
				throw new AssertionError("Default pattern should compile!", e);
			}

			// The index is this rule's slot in the shared regexes list, so options from every
			// language share one list across all conventions; slots are only appended here and
			// never removed, keeping each stored index valid.
			int index = regexes.size();
			regexes.add(regex);
			// The EnumMap keeps one option per element, so a second rule for the same element
			// replaces the first option while its regex slot stays in the list unused.
			checkRegexOptions.put(element, new NamingRegexOption(uiName, index));
		}

		/**
		 * Registers findings and options in this configuration.
		 */
		public void exposeFindingsAndOptions() {
			addFindingDescriptor(finding);
			for (NamingRegexOption option : checkRegexOptions.values()) {
				addOption(option);
			}
		}

		/**
		 * Returns true if the finding is active for the given language.
		 */
		public boolean isActive() {
			// Only OFF counts as inactive; any other enablement keeps the convention part of the
			// trigger.
			return finding.getEnablement() != EFindingEnablement.OFF;
		}

		/**
		 * Creates the finding group for this language.
		 */
		public AnalysisGroupDescriptor createGroup() {
			AnalysisGroupDescriptor group = new AnalysisGroupDescriptor(name + " naming conventions",
					new ConfigurationItemBase[] { finding });

			// Iterating the enum, not the map, fixes the UI order to the declaration order of
			// ENameableElement regardless of the order addRule was called in.
			for (ENameableElement element : ENameableElement.values()) {
				NamingRegexOption option = checkRegexOptions.get(element);
				if (option != null) {
					group.add(option);
				}
			}

			return group;
		}

		/** Adds block parameters for the naming convention. */
		public void addBlockParameters(TriggerBuilder builder) {
			for (ENameableElement element : ENameableElement.values()) {
				NamingRegexOption option = checkRegexOptions.get(element);
				String regex = ALLOW_ALL;
				if (option != null) {
					// The value is read from the regexes list, so a regex changed through
					// storeValue is what reaches the trigger, not the default passed to addRule.
					regex = option.getValue(NamingConventionConfiguration.this);
				}

				// Every element gets a parameter, even those without a rule, so the block always
				// receives the full set; missing elements fall back to ".*", which accepts any
				// name.
				builder.addBlockParameter(language.name().toLowerCase(), element.attributeName, regex);
			}
		}

		/**
		 * Register finding in the findings schema.
		 */
		public void configureFindingsSchema(ProjectCreationProxy proxy) {
			proxy.addFindingsSchemaEntry(QUALITY_INDICATOR_NAME, language.name(), finding);
		}
	}

	/**
	 * Default constructor.
	 */
	public NamingConventionConfiguration() {
		// The order of these calls fixes the order of the regex slots and of the findings and
		// options exposed below; changing it shifts every option's index.
		conventions.add(createJavaConvention());
		conventions.add(createCppConvention());
		conventions.add(createCsConvention());
		conventions.add(createJavaScriptConvention());
		conventions.add(createMatlabConvention());
		conventions.add(createPhpConvention());
		conventions.add(createGosuConvention());
		conventions.add(createOScriptConvention());

		// Exposing happens after all conventions exist, so every rule has its slot before any
		// option is registered.
		for (NamingConventionDescriptor convention : conventions) {
			convention.exposeFindingsAndOptions();
		}
	}

	/**
	 * Create descriptor for naming conventions which are stored for gosu
	 */
	private NamingConventionDescriptor createGosuConvention() {
		NamingConventionDescriptor convention = new NamingConventionDescriptor(ELanguage.GOSU, "Gosu");
		convention.addRule(ENameableElement.MODULES, ALL_LOWERCASE_AND_DOT, "Packages");
		convention.addRule(ENameableElement.TYPES, UPPERCASE_START);
		convention.addRule(ENameableElement.METHODS, LOWERCASE_START);
		convention.addRule(ENameableElement.METHOD_PARAMETERS, LOWERCASE_START);
		// With the optional underscore, both "_count" and "count" match, but "__count" does not.
		convention.addRule(ENameableElement.ATTRIBUTES, OPTIONAL_UNDERSCORE + LOWERCASE_START);
		convention.addRule(ENameableElement.LOCAL_VARIABLES, LOWERCASE_START);
		convention.addRule(ENameableElement.CONSTANTS, ALL_UPPERCASE);
		return convention;
	}

	/**
	 * Create descriptor for naming convention which are stored for OScript
	 */
	private NamingConventionDescriptor createOScriptConvention() {
		NamingConventionDescriptor convention = new NamingConventionDescriptor(ELanguage.OSCRIPT, "OScript");
		// The package rule matches names like "EXT_LIB::Test" only when each part after "::" is a
		// type name as defined by OSCRIPT_TYPE_NAME.
		convention.addRule(ENameableElement.MODULES, OSCRIPT_PACKAGE_NAME, "packages");
		convention.addRule(ENameableElement.TYPES, OSCRIPT_TYPE_NAME);
		convention.addRule(ENameableElement.METHODS, UPPERCASE_START);
		convention.addRule(ENameableElement.METHOD_PARAMETERS, LOWERCASE_START);
		convention.addRule(ENameableElement.ATTRIBUTES, LOWERCASE_START);
		convention.addRule(ENameableElement.LOCAL_VARIABLES, LOWERCASE_START);
		convention.addRule(ENameableElement.CONSTANTS, ALL_UPPERCASE);
		return convention;
	}

	/**
	 * Create descriptor for naming conventions which are stored for java.
	 */
	private NamingConventionDescriptor createJavaConvention() {
		NamingConventionDescriptor convention = new NamingConventionDescriptor(ELanguage.JAVA, "Java");
		convention.addRule(ENameableElement.MODULES, ALL_LOWERCASE_AND_DOT, "Packages");
		convention.addRule(ENameableElement.TYPES, UPPERCASE_START);
		convention.addRule(ENameableElement.METHODS, LOWERCASE_START);
		convention.addRule(ENameableElement.METHOD_PARAMETERS, LOWERCASE_START);
		convention.addRule(ENameableElement.ATTRIBUTES, LOWERCASE_START);
		convention.addRule(ENameableElement.LOCAL_VARIABLES, LOWERCASE_START);
		convention.addRule(ENameableElement.CONSTANTS, ALL_UPPERCASE);
		return convention;
	}

	/**
	 * Create descriptor for naming conventions which are stored for matlab.
	 */
	private NamingConventionDescriptor createMatlabConvention() {
		NamingConventionDescriptor convention = new NamingConventionDescriptor(ELanguage.MATLAB, "Matlab");
		// Note: There are no namespaces in matlab
		convention.addRule(ENameableElement.TYPES, LOWERCASE_START);
		convention.addRule(ENameableElement.METHODS, LOWERCASE_START);
		convention.addRule(ENameableElement.METHOD_PARAMETERS, LOWERCASE_START);
		return convention;
	}

	/**
	 * Create descriptor for naming conventions which are stored for C++.
	 */
	private NamingConventionDescriptor createCppConvention() {
		NamingConventionDescriptor convention = new NamingConventionDescriptor(ELanguage.CPP, "C++");
		convention.addRule(ENameableElement.MODULES, ALL_LOWERCASE_AND_DOT, "namespaces");
		convention.addRule(ENameableElement.TYPES, UPPERCASE_START, "classes and structs");
		convention.addRule(ENameableElement.METHODS, LOWERCASE_START, "functions and methods");
		convention.addRule(ENameableElement.METHOD_PARAMETERS, LOWERCASE_START, "function and method parameters");
		convention.addRule(ENameableElement.ATTRIBUTES, LOWERCASE_START);
		convention.addRule(ENameableElement.GLOBAL_VARIABLES, LOWERCASE_START);
		convention.addRule(ENameableElement.LOCAL_VARIABLES, LOWERCASE_START);
		convention.addRule(ENameableElement.CONSTANTS, ALL_UPPERCASE);
		return convention;
	}

	/**
	 * Create descriptor for naming conventions which are stored for C#.
	 */
	private NamingConventionDescriptor createCsConvention() {
		NamingConventionDescriptor convention = new NamingConventionDescriptor(ELanguage.CS, "C#");
		convention.addRule(ENameableElement.MODULES, CS_NAMESPACE, "namespaces");
		// The optional "@" allows C# verbatim identifiers such as "@Class" alongside plain ones.
		convention.addRule(ENameableElement.TYPES, OPTIONAL_AT + UPPERCASE_START);
		convention.addRule(ENameableElement.METHODS, OPTIONAL_AT + UPPERCASE_START);
		convention.addRule(ENameableElement.METHOD_PARAMETERS, OPTIONAL_AT + LOWERCASE_START);
		convention.addRule(ENameableElement.ATTRIBUTES, OPTIONAL_AT + UPPERCASE_START);
		convention.addRule(ENameableElement.LOCAL_VARIABLES, OPTIONAL_AT + LOWERCASE_START);
		convention.addRule(ENameableElement.CONSTANTS, OPTIONAL_AT + UPPERCASE_START);
		return convention;
	}

	/**
	 * Create descriptor for naming conventions which are stored for JavaScript.
	 */
	private NamingConventionDescriptor createJavaScriptConvention() {
		NamingConventionDescriptor convention = new NamingConventionDescriptor(ELanguage.JAVASCRIPT, "JavaScript");
		// Note: each JavaScript class is also a function, so we do not differentiate
		convention.addRule(ENameableElement.METHODS, LOWERCASE_START_AND_DOT, "functions");
		convention.addRule(ENameableElement.METHOD_PARAMETERS, LOWERCASE_START, "function parameters");

		// Global and local variables use the same pattern.
		convention.addRule(ENameableElement.GLOBAL_VARIABLES, LOWERCASE_START);
		convention.addRule(ENameableElement.LOCAL_VARIABLES, LOWERCASE_START);
		return convention;
	}

	/**
	 * Create descriptor for naming conventions which are stored for PHP.
	 */
	private NamingConventionDescriptor createPhpConvention() {
		NamingConventionDescriptor convention = new NamingConventionDescriptor(ELanguage.PHP, "PHP");

		convention.addRule(ENameableElement.TYPES, UPPERCASE_START, "classes");
		convention.addRule(ENameableElement.METHODS, LOWERCASE_START, "functions and methods");
		convention.addRule(ENameableElement.METHOD_PARAMETERS, DOLLAR + LOWERCASE_START, "function parameters");
		convention.addRule(ENameableElement.ATTRIBUTES, DOLLAR + LOWERCASE_START, "properties");
		convention.addRule(ENameableElement.CONSTANTS, ALL_UPPERCASE);
		return convention;
	}

	/** {@inheritDoc} */
	@Override
	public void configureProject(ProjectCreationProxy proxy) throws ProjectConfigurationException {
		boolean anyActive = false;
		for (NamingConventionDescriptor convention : conventions) {
			// Short-circuiting stops asking once one convention is active; the result is the same
			// as checking all.
			anyActive = anyActive || convention.isActive();
		}

		// With every convention off, no trigger and no findings schema entries are created, not
		// even for single languages.
		if (!anyActive) {
			// Skip everything if all conventions are disabled
			return;
		}

		TriggerBuilder trigger = new TriggerBuilder(NamingConventionSynchronizer.class, ETriggerConcurrency.PARALLEL);

		// Once any convention is active, all of them add parameters and schema entries, including
		// disabled ones.
		for (NamingConventionDescriptor convention : conventions) {
			convention.addBlockParameters(trigger);
			convention.configureFindingsSchema(proxy);
		}

		proxy.createTrigger(trigger);
	}

	/** {@inheritDoc} */
	@Override
	public void registerQualityIndicators(ConfigurationTemplate projectTemplate, Set<ELanguage> languages,
			Set<EAnalysisTool> enabledTools) {
		QualityIndicatorTemplate qualityIndicator = projectTemplate.getOrCreateQualityIndicatorTemplate(
				QUALITY_INDICATOR_NAME);

		for (NamingConventionDescriptor convention : conventions) {
			// Only languages present in the project get a UI group, while the trigger in
			// configureProject still receives parameters for every language.
			if (languages.contains(convention.language)) {
				AnalysisGroupDescriptor group = convention.createGroup();

				projectTemplate.registerAnalysisGroup(group);
				qualityIndicator.addGroup(group);
			}
		}
	}

	/**
	 * The elements for which the naming conventions are checked.
	 */
	private enum ENameableElement {

		/** Packages or namespaces */
		MODULES("modules", "namespaces"),

		/** Types, such as classes */
		TYPES("types", "classes"),

		/** Methods and functions */
		METHODS("methods", "methods"),

		/** Name of parameters of method definitions */
		METHOD_PARAMETERS("parameters", "method parameters"),

		/** Attributes or fields, i.e. class-level storage */
		ATTRIBUTES("attributes", "attributes"),

		/** Variables declared at global level */
		GLOBAL_VARIABLES("global-variables", "global variables"),

		/** Variables declared in a method */
		LOCAL_VARIABLES("local-variables", "local variables"),

		/** Constants / variables which usually should not be modified */
		CONSTANTS("constants", "constants");

		/**
		 * Name used in TML Block
		 */
		private final String attributeName;

		/**
		 * String to be displayed for UI elements.
		 */
		private final String uiString;

		/**
		 * Constructor. Also see {@link #attributeName} and {@link #uiString}.
		 */
		private ENameableElement(String attributeName, String uiString) {
			this.attributeName = attributeName;
			this.uiString = uiString;
		}
	}

	/**
	 * Configuration option for a naming convention rule.
	 */
	private static class NamingRegexOption extends ConfigOptionDescriptorBase {

		/** The index in the regex field. */
		@XStreamOmitField
		@JsonIgnore
		private final int index;

		/** The string field that is accessed here. */
		public static String STRING_FIELD = null;

		/**
		 * Constructor.
		 */
		protected NamingRegexOption(String name, int index) {
			// The same name feeds the title and the description, so a rule added with "Packages"
			// yields "Regex for Packages".
			super("Regex for " + name,
					"The regular expression used to check the names of " + name + ".",
					null, EConfigVisibility.DEFAULT, false, false,
					getStringField());
			this.index = index;
		}

		/** Returns the field which is accessed to retrieve and store the value. */
		private static Field getStringField() {
			try {
				// The option stores its value through this placeholder field only to satisfy the
				// base class; the actual value is held in the regexes list and reached via the
				// index.
				return NamingRegexOption.class.getField("STRING_FIELD");
			} catch (NoSuchFieldException | SecurityException e) {
				throw new AssertionError("Should not be possible!", e);
			}
		}

		/**
		 * Returns the value stored in this option in the given {@link NamingConventionConfiguration}.
		 */
		public String getValue(NamingConventionConfiguration parentConfiguration) {
			return parentConfiguration.regexes.get(index);
		}

		/** {@inheritDoc} */
		@Override
		protected Object parseValue(String escapedValue) throws ProjectConfigurationException {
			try {
				// User-entered patterns are compiled before being accepted, so the list only ever
				// receives regexes that compile.
				Pattern.compile(escapedValue);
				return escapedValue;
			} catch (PatternSyntaxException e) {
				throw new ProjectConfigurationException(
						"Invalid regular expression '" + escapedValue + "': " + e.getMessage());
			}
		}

		/** {@inheritDoc} */
		@Override
		public Object retrieveValue() {
			// Options read through getConfiguration rely on being attached to a
			// NamingConventionConfiguration; the assertion fails for any other owner.
			CCSMAssert.isInstanceOf(getConfiguration(), NamingConventionConfiguration.class);
			return ((NamingConventionConfiguration) getConfiguration()).regexes.get(index);
		}

		/** {@inheritDoc} */
		@Override
		protected void storeValue(Object newValue) throws AssertionError {
			CCSMAssert.isInstanceOf(getConfiguration(), NamingConventionConfiguration.class);
			CCSMAssert.isInstanceOf(newValue, String.class);

			((NamingConventionConfiguration) getConfiguration()).regexes.set(index, (String) newValue);
		}
	}
}
