package com.melnevo.service.metrics.threshold_path;

import static org.assertj.core.api.Assertions.assertThat;

import java.nio.file.Files;
import java.nio.file.Path;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.melnevo.index.StartedServer;

/**
 * Through the started server, the threshold path services of a project on a threshold configuration stored through
 * the configuration service.
 */
class MetricThresholdPathServiceTest {

	/** The folder the project's connector reads. */
	@TempDir
	Path code;

	/**
	 * For a metric at a path, the threshold whose sub path is the longest parent of the path is chosen (one without
	 * sub path applies elsewhere, also to a sibling folder sharing the prefix) and evaluated with its limits at the
	 * start and the end of the timespan; a metric without threshold gets no path. A threshold the configuration lacks
	 * gives points without threshold.
	 */
	@Test
	void evaluatesThresholdsOverTime() throws Exception {
		StartedServer server = StartedServer.get();
		// The connector needs at least one source file in the folder to build the project.
		Files.writeString(code.resolve("A.java"), "class A {}\n");
		server.createProject("thresholds", code);
		// Two Lines of Code thresholds: one without sub path at 100/200 and Core LoC for src/core
		// at 300/600. The %20 in the URL is the encoded space of Size Limits.
		assertThat(server.send("PUT", "metric-threshold-configurations/Size%20Limits", "{\"name\":\"Size Limits\","
				+ "\"metricThresholdGroupList\":[{\"name\":\"Size\",\"metricThresholdList\":["
				+ "{\"name\":\"Lines of Code\",\"thresholdYellow\":100,\"thresholdRed\":200},"
				+ "{\"name\":\"Lines of Code\",\"customName\":\"Core LoC\",\"subPath\":\"src/core\","
				+ "\"thresholdYellow\":300,\"thresholdRed\":600}]}]}").body()).isEqualTo("success");
		// start=1000 and end=5000 span the timespan, so each path holds a point at each of these
		// timestamps.
		String forMetric = "p/thresholds/metric-threshold-path-for-metric?configuration=Size%20Limits&start=1000&end=5000&metricName=";

		JsonNode core = new ObjectMapper()
				.readTree(server.send("GET", forMetric + "Lines%20of%20Code&path=src/core/A.java", null).body());
		assertThat(core.get("thresholdDisplayName").asText()).isEqualTo("Core LoC");
		assertThat(core.get("path").findValuesAsText("timestamp")).containsExactly("1000", "5000");
		// The limits come back as doubles, 300 read as 300.0.
		assertThat(core.get("path").findValuesAsText("thresholdYellow")).containsExactly("300.0", "300.0");
		assertThat(core.get("path").findValuesAsText("thresholdRed")).containsExactly("600.0", "600.0");
		// src/corex starts with the text src/core but is no sub folder of it, so the threshold
		// without sub path applies, shown by the metric name.
		assertThat(server.send("GET", forMetric + "Lines%20of%20Code&path=src/corex/A.java", null).body())
				.contains("\"thresholdDisplayName\":\"Lines of Code\"", "\"thresholdYellow\":100.0,\"thresholdRed\":200.0");
		// No threshold covers Clone Coverage: the body is the JSON null.
		assertThat(server.send("GET", forMetric + "Clone%20Coverage&path=src/core/A.java", null).body()).isEqualTo("null");
		// Nope names no threshold, so each point carries only its timestamp.
		assertThat(server.send("GET", "p/thresholds/metric-threshold-path-for-threshold?configuration=Size%20Limits"
				+ "&thresholdGroupName=Size&thresholdDisplayName=Nope&start=1000&end=5000", null).body())
				.contains("\"path\":[{\"timestamp\":1000},{\"timestamp\":5000}]");
	}
}
