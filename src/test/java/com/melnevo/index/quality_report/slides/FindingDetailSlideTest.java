package com.melnevo.index.quality_report.slides;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;
import org.solmerio.engine.commons.findings.location.ElementLocation;
import org.solmerio.engine.commons.findings.location.TextRegionLocation;
import org.solmerio.engine.commons.util.JsonUtils;
import org.solmerio.engine.index.resource.FormattedTokenElementInfo;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.TokenElementInfo;
import org.solmerio.engine.index.shared.TrackedFinding;

import eu.galriro.check.framework.scanner.ELanguage;

import tools.jackson.databind.JsonNode;

import com.melnevo.index.quality_report.slides.FindingDetailSlide.FindingDetailSlideResult;

/**
 * Tests rendering a {@link FindingDetailSlide} as its slide service does: a tracked finding and the formatted code of
 * its file (made in the test) become a {@link SelfContainedFinding} in the slide result, which is sent as JSON.
 */
class FindingDetailSlideTest {

	/** The code file holding the finding. */
	private static final String PATH = "src/A.java";

	/**
	 * The rendered result carries the finding's message, commits, the code snippet with its token styles and the
	 * lines of a text-region finding.
	 */
	@Test
	void rendersFindingWithCodeSnippet() throws Exception {
		JsonNode json = render(new TextRegionLocation(PATH, PATH, 12, 17, 2, 2));

		assertEquals("Unused field", json.get("slideTitle").asString());
		// 2000 is the end commit passed at rendering; 1000 below is the finding's commit.
		assertEquals(2000, json.get("reportEndCommit").get("timestamp").asLong());
		JsonNode finding = json.get("finding");
		assertEquals("F1", finding.get("id").asString());
		assertEquals("Unused field", finding.get("message").asString());
		assertEquals(1000, finding.get("birthCommit").get("timestamp").asLong());
		// The finding is built with a null last argument, and the JSON then has no "death" entry.
		assertFalse(finding.has("death"));
		JsonNode content = finding.get("content");
		assertEquals("JAVA", content.get("language").asString());
		assertEquals(PATH, content.get("uniformPath").asString());
		assertTrue(content.get("text").asString().contains("int x;"));
		// start offset, end offset and style index for each token
		assertEquals(0, content.get("tokens").size() % 3);
		// "class A { int x; }" has 7 tokens: class, A, {, int, x, ; and }. At three values each,
		// that makes at least 21 entries.
		assertTrue(content.get("tokens").size() >= 3 * 7);
		assertTrue(content.get("styles").size() > 0);
		JsonNode location = finding.get("location");
		assertEquals(PATH, location.get("uniformPath").asString());
		assertEquals(2, location.get("rawStartLine").asInt());
		assertEquals(2, location.get("rawEndLine").asInt());
	}

	/** A finding on the whole file has no lines; only its path is rendered. */
	@Test
	void rendersFileFindingWithoutLines() throws Exception {
		// An element location has no lines, so the JSON carries no line keys rather than empty
		// ones.
		JsonNode location = render(new ElementLocation(PATH, PATH)).get("finding").get("location");

		assertEquals(PATH, location.get("uniformPath").asString());
		assertFalse(location.has("rawStartLine"));
		assertFalse(location.has("rawEndLine"));
	}

	/** Renders the slide result for a finding at the given location and returns its JSON. */
	private static JsonNode render(ElementLocation location) throws Exception {
		TokenElementInfo code = TokenElementInfo.createWithLocalPreprocessing(PATH, ELanguage.JAVA,
				"class A {\n\tint x;\n}\n");
		TrackedFinding finding = new TrackedFinding("Code Anomalies", "Unused code", "Unused field", location, "F1",
				new CommitDescriptor("main", 1000), null);
		SelfContainedFinding selfContained = SelfContainedFinding.from(finding,
				new FormattedTokenElementInfo(code));
		FindingDetailSlideResult result = new FindingDetailSlideResult(finding.getMessage(), selfContained, null,
				new CommitDescriptor("main", 2000));
		// Serialising and parsing back gives the JSON tree that is sent, so the checks see the
		// real keys.
		return JsonUtils.deserializeFromJson(JsonUtils.serializeToJSON(result));
	}
}
