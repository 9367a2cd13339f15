package com.melnevo.index.configuration;

import static org.assertj.core.api.Assertions.assertThat;

import org.junit.jupiter.api.Test;

/** Tests migration steps of analysis profiles of an old version. */
class EAnalysisProfileVersionTest {

	/** Name of the rule the versions 33 and 41 move or delete. */
	private static final String MISSING_BRACES = "Missing braces for block statements";

	/** A profile that uses only COBOL loses the braces rule of its "Formatting" group in version 41. */
	@Test
	void deletesBracesRuleOfCobolOnlyProfile() throws Exception {
		String migrated = EAnalysisProfileVersion.ANALYSIS_PROFILE_VERSION_41
				.migrate(createProfile("COBOL", "Formatting"));

		assertThat(migrated).doesNotContain(MISSING_BRACES);
	}

	/** A profile that also uses a language outside those of version 33 keeps the braces rule where it is. */
	@Test
	void keepsBracesRuleOfProfileWithOtherLanguage() throws Exception {
		String migrated = EAnalysisProfileVersion.ANALYSIS_PROFILE_VERSION_33
				.migrate(createProfile("JAVA,PYTHON", "Code formatting"));

		assertThat(migrated).contains(MISSING_BRACES).contains("<name>Code formatting</name>")
				.doesNotContain("<name>Formatting</name>");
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
