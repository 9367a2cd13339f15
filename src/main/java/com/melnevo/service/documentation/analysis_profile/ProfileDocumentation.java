package com.melnevo.service.documentation.analysis_profile;

import com.melnevo.service.documentation.DocumentationNodeBase;
import com.melnevo.service.documentation.layout.Layouter;

import eu.galriro.check.framework.scanner.ELanguage;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.index.configuration.instance.AnalysisProfile;
import org.solmerio.lib.commons.string.StringUtils;

/** A documentation for an {@link AnalysisProfile}. */
public class ProfileDocumentation extends DocumentationNodeBase<QualityIndicatorDocumentation> {

	private List<QualityIndicatorDocumentation> qualityIndicators = new ArrayList<>();

	/** Creates a documentation node for the profile. */
	public ProfileDocumentation(AnalysisProfile profile, ELanguage language,
			List<QualityIndicatorDocumentation> qualityIndicatorDocumentations) {
		super(profile.getName(), buildDescription(profile, language));

		this.qualityIndicators = qualityIndicatorDocumentations;
	}

	/**
	 * Returns the description for the analysis profile. If a language is configured, only its first file extension
	 * is named instead of the profile's languages.
	 */
	private static String buildDescription(AnalysisProfile profile, ELanguage language) {
		// The profile's languages are joined with ", " by default.
		String languages = StringUtils.concat(profile.getLanguages(), ", ");

		if (language != null) {
			// When a language is given, only its first file extension replaces the whole list; an
			// extension-less language would throw ArrayIndexOutOfBoundsException.
			languages = language.getFileExtensions()[0];
		}

		return "Includes checks for: " + languages + ".";
	}

	@Override
	protected List<QualityIndicatorDocumentation> getChildren() {
		return qualityIndicators;
	}

	@Override
	protected void layoutStart(Layouter layouter) {
		layouter.appendHeading("Analysis Profile: " + layouter.escape(name), 1);
		layouter.appendNewParagraph();
		// The description is escaped before output, unlike the heading text, which escapes only
		// the name.
		if (!StringUtils.isEmpty(description)) {
			layouter.appendEscaped(description);
			layouter.appendNewParagraph();
		}
	}

}
