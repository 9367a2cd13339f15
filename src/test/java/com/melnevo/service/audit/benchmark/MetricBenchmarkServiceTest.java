package com.melnevo.service.audit.benchmark;

import static org.assertj.core.api.Assertions.assertThat;

import java.net.http.HttpResponse;

import org.junit.jupiter.api.Test;

import com.melnevo.index.StartedServer;

/** Tests the metric benchmark service through the started server. */
class MetricBenchmarkServiceTest {

	/** Without projects the benchmark is an empty JSON list, offered as a file download. */
	@Test
	void answersEmptyBenchmarkAsDownload() throws Exception {
		// The empty projects and anonymizedProjects parameters select no project, which gives the
		// empty JSON list.
		HttpResponse<String> response = StartedServer.get().send("GET",
				"metric-benchmark?metricName=Files&projects=&anonymizedProjects=", null);
		assertThat(response.statusCode()).isEqualTo(200);
		assertThat(response.body()).isEqualTo("[]");
		// The header makes the answer a download; only the benchmark-data part of the file name is
		// checked.
		assertThat(response.headers().firstValue("content-disposition")).hasValueSatisfying(
				header -> assertThat(header).contains("benchmark-data"));
	}
}
