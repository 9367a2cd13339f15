/*
 * Writes a markdown feature list as plain text in four sections: languages, connectors by type,
 * built-in analysis groups, and external tools by category. process first reads the experimental
 * flag and the language filter into fields. It then calls the four append methods in a fixed
 * order, each writing through the shared writer field. An element is treated as experimental if
 * its class lies in an incubator package or if its visibility is EXPERIMENTAL. Such elements are
 * left out unless the flag is set.
 */
package com.melnevo.service.project;

import com.melnevo.index.configuration.AnalysisProfileUtils;

import eu.galriro.check.framework.scanner.ELanguage;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.List;

import org.solmerio.engine.index.configuration.ConfigRegistry;
import org.solmerio.engine.index.configuration.ConfigurationTemplate;
import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.configuration.model.AnalysisConfigurationBase;
import org.solmerio.engine.index.configuration.model.AnalysisGroupDescriptor;
import org.solmerio.engine.index.configuration.model.ConfigurationItemBase;
import org.solmerio.engine.index.configuration.model.ConnectorDescriptorBase;
import org.solmerio.engine.index.configuration.model.EAnalysisTool;
import org.solmerio.engine.index.configuration.model.EAnalysisToolCategory;
import org.solmerio.engine.index.configuration.model.EConfigVisibility;
import org.solmerio.engine.index.configuration.model.EConnectorType;
import org.solmerio.engine.service.base.SolmeRioServiceBase;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceParameterDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceParameterDocs;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.doc.ESolmeRioServiceType;
import org.solmerio.engine.service.error.InternalServiceException;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.error.ServiceNotFoundException;
import org.solmerio.engine.service.shared.EHttpMethod;
import org.solmerio.engine.service.shared.EMimeType;
import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.enums.EnumUtils;
import org.solmerio.lib.commons.string.StringUtils;

/** Generates a feature list from the current configurations. */
@ASolmeRioService(id = "feature-list.md", scopes = { ESolmeRioServiceScope.GLOBAL }, type = ESolmeRioServiceType.DEBUG)
@ASolmeRioServiceDoc(description = "Generates a list of features from the registered configurations.")
@ASolmeRioServiceMethodDoc(method = EHttpMethod.GET, returnValue = "Text describing the features as markdown.", description = "Returns the feature text.")
@ASolmeRioServiceParameterDocs({
		@ASolmeRioServiceParameterDoc(methods = EHttpMethod.GET, name = FeatureListService.LANGUAGE_PARAMETER_NAME, description = "May be used multiple times to define the languages to which this output shall be limited. If no language is provided, all languages are assumed."),
		@ASolmeRioServiceParameterDoc(methods = EHttpMethod.GET, name = FeatureListService.EXPERIMENTAL_PARAMETER_NAME, description = "If this is set to true, also experimental features and features from the incubator are included.") })
public class FeatureListService extends SolmeRioServiceBase {

	/** {@value} */
	public static final String LANGUAGE_PARAMETER_NAME = "language";

	/** {@value} */
	public static final String EXPERIMENTAL_PARAMETER_NAME = "experimental";

	/** Writer for output. */
	private PrintWriter writer;

	/** Whether experimental features shall be included. */
	private boolean includeExperimental;

	/** Languages to include. */
	private final EnumSet<ELanguage> languages = EnumSet.noneOf(ELanguage.class);

	/** {@inheritDoc} */
	@Override
	public HttpResult process(HttpQuery query) throws ServiceException {
		// Only GET is accepted.
		query.checkMethod(EHttpMethod.GET);

		// The flag must be set before any section is written, because every isExcludedExperimental
		// overload reads it.
		includeExperimental = query.getBooleanParameter(EXPERIMENTAL_PARAMETER_NAME);
		// The language filter must be filled before the sections, since all four sections consult
		// it.
		extractLanguages(query);

		StringWriter stringWriter = new StringWriter();
		// The print helpers write through this field, so it must be assigned before the append
		// methods run.
		writer = new PrintWriter(stringWriter);
		appendLanguagesSection();
		appendInfrastructureSection();
		appendAnalysisSection();
		appendToolsSection();
		// Closing flushes the PrintWriter so that stringWriter holds the complete text.
		writer.close();
		return new HttpResult(EMimeType.PLAIN, stringWriter.toString());
	}

	/** Extracts languages from query. */
	private void extractLanguages(HttpQuery query) throws ServiceNotFoundException {
		// The parameter may repeat, and the value is null when it is absent.
		String[] languageParameters = query.getParameters().get(LANGUAGE_PARAMETER_NAME);
		if (languageParameters != null) {
			for (String languageParameter : languageParameters) {
				// The lookup ignores case, so "java" and "JAVA" give the same constant. Unknown
				// names yield null and are rejected.
				ELanguage language = EnumUtils.valueOfIgnoreCase(ELanguage.class, languageParameter);
				if (language == null) {
					throw new ServiceNotFoundException("Unknown language: " + languageParameter);
				}
				languages.add(language);
			}
		}

		// An empty filter means all languages, so a request with no language parameter lists
		// everything.
		if (languages.isEmpty()) {
			languages.addAll(Arrays.asList(ELanguage.values()));
		}
	}

	/** Generates languages section. */
	private void appendLanguagesSection() {
		printSectionCaption("Supported Languages");

		// The output follows the order of the supported languages. A requested language that is
		// not in that list is never printed.
		for (ELanguage language : AnalysisProfileUtils.getSupportedLanguages()) {
			if (languages.contains(language)) {
				printItem(language.getReadableName());
			}
		}

		writer.println();
	}

	/** Generates language-independent infrastructure section. */
	private void appendInfrastructureSection() {
		printSectionCaption("Supported Development Infrastructure");

		// Connectors are not filtered by language, only by the experimental rule.
		List<ConnectorDescriptorBase> connectors = ConfigRegistry.getInstance().createAllDescriptors();
		ListMap<EConnectorType, ConnectorDescriptorBase> connectorsByType = new ListMap<>();
		for (ConnectorDescriptorBase connector : connectors) {
			if (isExcludedExperimental(connector.getClass())) {
				continue;
			}
			connectorsByType.add(connector.getConnectorType(), connector);
		}

		writer.println();
		// Subsections appear in enum order, and types without connectors print nothing.
		for (EConnectorType type : EConnectorType.values()) {
			appendConnectorSubsection(connectorsByType.getCollection(type), type.getName());
		}
	}

	/** Generates infrastructure subsection. */
	private void appendConnectorSubsection(List<? extends ConnectorDescriptorBase> connectors, String caption) {
		if (connectors == null || connectors.isEmpty()) {
			return;
		}

		printSubsectionCaption(caption);
		for (ConnectorDescriptorBase connector : connectors) {
			String name = connector.getName();
			// A connector with a URL becomes a markdown link, so name N with URL U prints as
			// "[N](U)".
			if (connector.getUrl() != null) {
				name = "[" + name + "](" + connector.getUrl() + ")";
			}

			printItem(name, connector.getDescription());
		}
		writer.println();
	}

	/** Generates the section of built-in analyses for the selected languages. */
	private void appendAnalysisSection() throws InternalServiceException {
		try {
			// The template is built with an empty tool set, so only built-in analyses for the
			// selected languages are listed.
			ConfigurationTemplate template = ConfigRegistry.getInstance().createConfigurationTemplate(languages,
					EnumSet.noneOf(EAnalysisTool.class), getGlobalStorageSystem());

			printSectionCaption("Built-in Analyses");
			for (AnalysisGroupDescriptor analysisGroup : template.getAnalysisGroups()) {
				// A whole group is dropped if any configuration it references comes from an
				// incubator package.
				if (isExcludedExperimental(analysisGroup)) {
					continue;
				}

				appendAnalysisGroupSubsection(analysisGroup);
			}
		} catch (ProjectConfigurationException e) {
			throw new InternalServiceException(e);
		}
	}

	/** Adds a section about the given analysis group. */
	private void appendAnalysisGroupSubsection(AnalysisGroupDescriptor analysisGroup) {
		printSubsectionCaption(analysisGroup.getName());

		for (ConfigurationItemBase configurationItem : analysisGroup.getConfigurationItems()) {
			// Within a kept group, items are dropped one by one by their visibility.
			if (!isExcludedExperimental(configurationItem)) {
				printItem(configurationItem.getName(), configurationItem.getDescription());
			}
		}

		writer.println();
	}

	/** Generates section of external analysis tools. */
	private void appendToolsSection() {
		ListMap<EAnalysisToolCategory, EAnalysisTool> toolsByCategory = new ListMap<>();
		for (EAnalysisTool tool : EAnalysisTool.values()) {
			// A tool is kept if it supports at least one of the selected languages.
			if (!tool.supportsOneOf(languages)) {
				continue;
			}
			toolsByCategory.add(tool.getCategory(), tool);
		}

		printSectionCaption("Supported Analysis Tools");
		for (EAnalysisToolCategory category : EAnalysisToolCategory.values()) {
			// The INTERNAL category is never printed.
			if (category != EAnalysisToolCategory.INTERNAL) {
				appendToolsCategorySubsection(category, toolsByCategory.getCollection(category));
			}
		}
	}

	/** Generates a subsection for tools in the given category. */
	private void appendToolsCategorySubsection(EAnalysisToolCategory category, List<EAnalysisTool> tools) {
		if (tools == null || tools.isEmpty()) {
			return;
		}

		printSubsectionCaption(category.getName());
		for (EAnalysisTool tool : tools) {
			// Tools are always linked, and their details are the selected languages they support.
			printItem("[" + tool.getName() + "](" + tool.getUrl() + ")", getLanguages(tool));
		}
		writer.println();
	}

	/** Returns the languages supported by the given tool. */
	private String getLanguages(EAnalysisTool tool) {
		List<String> languageNames = new ArrayList<>();
		for (ELanguage language : AnalysisProfileUtils.getSupportedLanguages()) {
			// Each language is tested alone through a one-element set, giving the intersection of
			// supported, selected and tool languages.
			if (languages.contains(language) && tool.supportsOneOf(EnumSet.of(language))) {
				languageNames.add(language.getReadableName());
			}
		}
		// The names are joined with ", ", so a tool with no matching language gets an empty detail
		// string rather than no detail.
		return StringUtils.concat(languageNames, ", ");
	}

	/** Generates the given section caption. */
	private void printSectionCaption(String caption) {
		writer.println("# " + caption);
		writer.println();
	}

	/** Generates the given subsection caption. */
	private void printSubsectionCaption(String caption) {
		writer.println("## " + caption);
	}

	/** Generates an item without details. */
	private void printItem(String name) {
		printItem(name, null);
	}

	/** Generates an item with details. */
	private void printItem(String name, String details) {
		// Only null omits the details, so printItem("A", "b") prints "- A: b" while printItem("A")
		// prints "- A".
		if (details == null) {
			writer.println("- " + name);
		} else {
			writer.println("- " + name + ": " + details);
		}
	}

	/**
	 * Returns whether the given class is located in an incubator package and the
	 * {@link #includeExperimental} flag is set to {@code false}.
	 */
	private boolean isExcludedExperimental(Class<?> classToCheck) {
		// The match looks for the ".incubator." segment anywhere in the qualified name:
		// a.incubator.C matches, but a.incubatorx.C does not.
		return !includeExperimental && classToCheck.getName().contains(".incubator.");
	}

	/**
	 * Returns whether the given analysis group references a configuration from an
	 * incubator package and the {@link #includeExperimental} flag is set to
	 * {@code false}.
	 */
	private boolean isExcludedExperimental(AnalysisGroupDescriptor analysisGroup) throws ProjectConfigurationException {
		// With the flag set, the referenced configurations need not be resolved at all.
		if (includeExperimental) {
			return false;
		}
		// The referenced configurations are resolved with an empty tool set, and a single
		// incubator configuration excludes the whole group.
		for (AnalysisConfigurationBase configuration : analysisGroup
				.getReferencedConfigurations(EnumSet.noneOf(EAnalysisTool.class))) {
			if (isExcludedExperimental(configuration.getClass())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Returns whether the given configuration item is marked as EXPERIMENTAL and the
	 * {@link #includeExperimental} flag is set to {@code false}.
	 */
	private boolean isExcludedExperimental(ConfigurationItemBase configurationItem) {
		// Only the EXPERIMENTAL visibility excludes an item; all other visibilities are listed.
		return !includeExperimental && configurationItem.getVisibility() == EConfigVisibility.EXPERIMENTAL;
	}
}
