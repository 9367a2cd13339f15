/*
 * Turns an analysis profile into a tree of documentation nodes: a ProfileDocumentation over
 * quality indicator nodes, each over the group nodes its analysis groups produced. The constructor
 * first packs the template, tool include patterns, check infos and language into one configuration
 * that every group builder reads. It then walks indicators and groups, picking a builder per group
 * from the group's analysis tool. Groups for which a builder returns null, and indicators left
 * with no groups, are dropped, and the finished tree is exposed through getAnalysisProfileDoc.
 */
package com.melnevo.service.documentation.analysis_profile;

import com.melnevo.index.configuration.AnalysisProfileUtils;
import com.melnevo.service.documentation.DocumentationBuilderException;

import eu.galriro.check.framework.core.CheckInfo;
import eu.galriro.check.framework.scanner.ELanguage;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.solmerio.engine.index.configuration.ConfigurationTemplate;
import org.solmerio.engine.index.configuration.instance.AnalysisGroup;
import org.solmerio.engine.index.configuration.instance.AnalysisProfile;
import org.solmerio.engine.index.configuration.instance.QualityIndicator;
import org.solmerio.engine.index.configuration.model.EAnalysisTool;

/**
 * Builder to create the documention for the analysis profile, quality
 * indicators, analysis groups, findings and the finding options.
 */
public class AnalysisProfileDocumentationBuilder {

	/** The {@link AnalysisProfileDocumentationBuilderConfiguration}. */
	private AnalysisProfileDocumentationBuilderConfiguration configuration;

	/** The created {@link ProfileDocumentation} instance. */
	private final ProfileDocumentation profileDocumentation;

	/** Constructor. */
	public AnalysisProfileDocumentationBuilder(AnalysisProfile profile, ELanguage language,
			ConfigurationTemplate template, Map<String, CheckInfo> checkInfoMap,
			Map<EAnalysisTool, Pattern> toolsIncludes) throws DocumentationBuilderException {
		// The configuration has to be assigned before the tree is built, because
		// getGroupDocBuilder reads the template from it while buildQualityIndicatorsDoc runs in
		// the next line.
		configuration = new AnalysisProfileDocumentationBuilderConfiguration(template, toolsIncludes, checkInfoMap,
				language);
		profileDocumentation = new ProfileDocumentation(profile, language, buildQualityIndicatorsDoc(profile));
	}

	/** Builds all {@link QualityIndicatorDocumentation}s. */
	private List<QualityIndicatorDocumentation> buildQualityIndicatorsDoc(AnalysisProfile profile)
			throws DocumentationBuilderException {
		List<QualityIndicatorDocumentation> qualityIndicatorDocumentations = new ArrayList<>();
		for (QualityIndicator qualityIndicator : profile.getQualityIndicators()) {
			List<GroupDocumentation> analysisGroupDocumentations = buildAnalysisGroupDocs(qualityIndicator);
			// An indicator whose groups all produced no documentation is left out, so the tree
			// never holds an empty indicator section.
			if (!analysisGroupDocumentations.isEmpty()) {
				qualityIndicatorDocumentations
						.add(new QualityIndicatorDocumentation(qualityIndicator, analysisGroupDocumentations));
			}
		}
		return qualityIndicatorDocumentations;
	}

	/** Builds the {@link GroupDocumentation}s. */
	private List<GroupDocumentation> buildAnalysisGroupDocs(QualityIndicator qualityIndicator)
			throws DocumentationBuilderException {
		List<GroupDocumentation> analysisGroupDocumentations = new ArrayList<>();
		for (AnalysisGroup group : qualityIndicator.getGroups()) {
			GroupDocumentationBuilderBase groupDocBuilder = getGroupDocBuilder(group);
			GroupDocumentation analysisGroupDocumentation = groupDocBuilder.buildAnalysisGroupDocumentation(group);
			// A null result means the builder produced nothing for this group; it is skipped
			// rather than added.
			if (analysisGroupDocumentation != null) {
				analysisGroupDocumentations.add(analysisGroupDocumentation);
			}
		}
		return analysisGroupDocumentations;
	}

	/**
	 * Chooses the builder from the tool that AnalysisProfileUtils derives from the group and the
	 * template: CODE_INSPECTOR gets the table-style builder, every other tool the default one. A
	 * fresh builder is created for each group, all sharing the same configuration.
	 */
	private GroupDocumentationBuilderBase getGroupDocBuilder(AnalysisGroup group) {
		EAnalysisTool tool = AnalysisProfileUtils.getAnalysisTool(group, configuration.getTemplate());
		switch (tool) {
		case CODE_INSPECTOR:
			return new CodeInspectorGroupDocumentationBuilder(configuration);
		default:
			return new DefaultGroupDocumentationBuilder(configuration);
		}
	}

	/** Returns the used {@link ProfileDocumentation}. */
	public ProfileDocumentation getAnalysisProfileDoc() {
		return profileDocumentation;
	}

}
