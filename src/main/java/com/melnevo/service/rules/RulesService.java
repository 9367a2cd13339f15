/*
 * Builds the list of rules for one language, for either one named analysis group or all groups.
 * Each rule is built from a finding descriptor in the language's configuration template. Only GET
 * is accepted. The language comes from the base class, the optional group parameter selects which
 * groups are scanned, and the optional keywords narrow the result by rule name. Finding
 * descriptors are tagged with their group's name before being turned into Rule objects, which are
 * then serialized.
 */
package com.melnevo.service.rules;

import eu.galriro.check.framework.scanner.ELanguage;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.solmerio.engine.index.configuration.ConfigurationTemplate;
import org.solmerio.engine.index.configuration.model.AnalysisGroupDescriptor;
import org.solmerio.engine.index.configuration.model.FindingDescriptor;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceParameterDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceParameterDocs;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.error.InternalServiceException;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.shared.EHttpMethod;

/**
 * Returns all {@link Rule}s that melnevo provides for a given {@link ELanguage}, optionally restricted to a given
 * analysis group and filtered by keywords.
 */
@ASolmeRioService(id = "language-rules", scopes = { ESolmeRioServiceScope.GLOBAL })
@ASolmeRioServiceDoc(description = "Service for returning rules available in the current Melnevo version")
@ASolmeRioServiceParameterDocs({
		@ASolmeRioServiceParameterDoc(name = RulesService.GROUP_PARAMETER, methods = {
				EHttpMethod.GET }, description = "The group for which the rules are returned"),
		@ASolmeRioServiceParameterDoc(name = RulesService.KEYWORDS_PARAMETER, methods = {
				EHttpMethod.GET }, description = "The keywords (case-insensitive) for which the rule names are filtered")

})
@ASolmeRioServiceMethodDoc(method = EHttpMethod.GET, returnValue = "A list of Rule Objects", description = "All checks available in the current Melnevo version")
public class RulesService extends RulesServiceBase {

	// These names are read by process and also referenced in the class annotations, so renaming
	// one changes both the documented and the accepted parameter.
	static final String GROUP_PARAMETER = "analysisGroup";
	static final String KEYWORDS_PARAMETER = "keywords";

	@Override
	public HttpResult process(HttpQuery query) throws ServiceException {
		query.checkMethod(EHttpMethod.GET);

		ELanguage language = extractLanguageFromQuery(query);
		// A missing group parameter yields null, which getRules treats as a request for every
		// analysis group.
		String analysisGroup = query.getStringParameter(GROUP_PARAMETER, null);
		List<Rule> rulesForCurrentLanguage = getRules(language, analysisGroup);

		// Filtering only runs when the parameter is present, so without it every rule for the
		// language and group is returned.
		if (query.hasParameter(KEYWORDS_PARAMETER)) {
			rulesForCurrentLanguage = filterRulesByKeywords(rulesForCurrentLanguage,
					query.getStringListParameter(KEYWORDS_PARAMETER));
		}

		return serializeObjectToHttp(rulesForCurrentLanguage, query);
	}

	private static List<Rule> filterRulesByKeywords(List<Rule> rulesForCurrentLanguage, List<String> keywords) {
		// Each keyword narrows the list left by the previous one, so a rule must contain every
		// keyword; for keywords "null" and "check", "Null Pointer Check" is kept and "Null
		// Dereference" is dropped. An empty keyword list returns the input unchanged.
		for (String keyword : keywords) {
			rulesForCurrentLanguage = rulesForCurrentLanguage.stream()
					.filter(rule -> rule.getName().toLowerCase().contains(keyword.toLowerCase()))
					.collect(Collectors.toList());
		}
		return rulesForCurrentLanguage;
	}

	/**
	 * Determines the {@link Rule}s for the given {@link ELanguage} and analysis group or all rules if no analysis
	 * group is specified.
	 */
	private List<Rule> getRules(ELanguage language, String analysisGroup) throws InternalServiceException {
		List<Rule> rules = new ArrayList<>();
		List<FindingDescriptor> findingDescriptors = new ArrayList<>();

		ConfigurationTemplate template = createTemplate(language);
		// With no group given, findings are gathered group by group in template order, so rules
		// from the same group stay together.
		if (analysisGroup == null) {
			List<AnalysisGroupDescriptor> groupDescriptors = template.getAnalysisGroups();
			groupDescriptors.forEach(groupDescriptor -> addFindigDescriptors(findingDescriptors, groupDescriptor));
		} else {
			AnalysisGroupDescriptor groupDescriptor = template.getAnalysisGroup(analysisGroup);
			addFindigDescriptors(findingDescriptors, groupDescriptor);
		}

		// The mapped group read here is the group name set in addFindigDescriptors, so each rule
		// carries the group it was collected from.
		findingDescriptors.forEach(findingDescriptor -> rules
				.add(new Rule(findingDescriptor.getName(), findingDescriptor.getDescription(),
						findingDescriptor.getMappedGroup())));
		return rules;
	}

	private void addFindigDescriptors(List<FindingDescriptor> findingDescriptors, AnalysisGroupDescriptor groupDescriptor) {
		groupDescriptor.getConfigurationItems().forEach(item -> {
			// Configuration items that are not finding descriptors are skipped, so only findings
			// become rules.
			if (item instanceof FindingDescriptor) {
				FindingDescriptor findingDescriptor = (FindingDescriptor) item;
				// This changes the descriptor itself, setting its mapped group to the enclosing
				// group's name, which getRules then reads through getMappedGroup.
				findingDescriptor.setMappedCategoryAndGroup("", groupDescriptor.getName());
				findingDescriptors.add(findingDescriptor);
			}
		});
	}

}
