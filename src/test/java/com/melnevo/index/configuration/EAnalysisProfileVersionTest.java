package com.melnevo.index.configuration;

import static org.assertj.core.api.Assertions.assertThat;

import org.junit.jupiter.api.Test;

/** Tests migration steps of analysis profiles of an old version. */
class EAnalysisProfileVersionTest {

	/** Name of the rule that version 41 deletes. */
	private static final String MISSING_BRACES = "Missing braces for block statements";

	/** A profile that uses only COBOL loses the braces rule of its "Formatting" group in version 41. */
	@Test
	void deletesBracesRuleOfCobolOnlyProfile() throws Exception {
		String migrated = EAnalysisProfileVersion.ANALYSIS_PROFILE_VERSION_41
				.migrate(createProfile("COBOL", "Formatting"));

		assertThat(migrated).doesNotContain(MISSING_BRACES);
	}

	/** Returns the XML of a profile with the given languages and the braces rule in the group of the given name. */
	private static String createProfile(String languages, String groupName) {
		return "<analysis-profile><languages class=\"enum-set\" enum-type=\"eu.galriro.check.framework.scanner.ELanguage\">"
				+ languages + "</languages><qualityIndicators>"
				+ "<org.solmerio.engine.index.configuration.instance.QualityIndicator><options/><name>Code Anomalies</name>"
				+ "<groups><org.solmerio.engine.index.configuration.instance.AnalysisGroup><options><entry><string>"
				+ MISSING_BRACES + "</string><string>YELLOW</string></entry></options><name>" + groupName
				+ "</name></org.solmerio.engine.index.configuration.instance.AnalysisGroup></groups>"
				+ "</org.solmerio.engine.index.configuration.instance.QualityIndicator></qualityIndicators></analysis-profile>";
	}
}
