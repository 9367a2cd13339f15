package org.solmerio.engine.index.run;

import static org.assertj.core.api.Assertions.assertThat;

import java.net.CookieManager;
import java.net.http.HttpClient;
import java.net.http.HttpResponse;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;
import org.solmerio.engine.index.core.LogIndexBase.EIndexLogLevel;
import org.solmerio.engine.index.core.ProjectWorkerLogIndex;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.ShortWorkerLog;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.melnevo.index.StartedServer;

/**
 * The analysis of a project from its Git repository to the services, as a user with a licence sees it, started behind
 * the licence checks ({@link AnalysedGitProject}): the Scheduler chains the triggers from the content delta, the
 * checks find their findings, the tracker keeps their ids over the second commit, the metrics are stored, and the
 * services answer them.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class AnalysisChainTest {

	/** The analysed project. */
	private static AnalysedGitProject project;

	/** Client holding the session cookie of the admin login. */
	private static final HttpClient CLIENT = HttpClient.newBuilder().cookieHandler(new CookieManager()).build();

	/** Analyses the project and logs in. */
	@BeforeAll
	static void analyse(@TempDir Path directory) throws Exception {
		// Built once for all tests, which run in the given order; flagging a finding in the third
		// test changes what later tests see.
		project = new AnalysedGitProject(directory);
		// The login's session cookie stays in the client's cookie manager and authenticates every
		// later request.
		assertThat(send("POST", "login/", "{\"username\":\"admin\",\"password\":\"admin\"}").body()).isEqualTo("success");
	}

	/**
	 * The Scheduler ran the Git connector's jobs on both commits and, from the content delta, the chain of analyses:
	 * content, checks, structuring analysis, findings tracking and metrics.
	 */
	@Test
	@Order(1)
	void schedulerChainsTriggersFromContentDelta() throws Exception {
		List<ShortWorkerLog> logs = new ArrayList<>();
		// Entries are read per level, so all levels are collected.
		for (EIndexLogLevel level : EIndexLogLevel.values()) {
			logs.addAll(project.project().openProjectIndex(ProjectWorkerLogIndex.class, null).getEntries(level, 0,
					Long.MAX_VALUE));
		}
		for (CommitDescriptor commit : project.commits) {
			assertThat(logs).filteredOn(log -> commit.equals(log.getAnalyzedCommit()))
					.extracting(ShortWorkerLog::getTriggerName).contains("git-GitChangeRetriever",
							"git-GitContentUpdater", "ContentIndexSynchronizer", "CheckProcessor", "StructuringAnalysis",
							"FindingsTracker", "MetricDirectoryIndexSynchronizer");
		}
		assertThat(project.commits).extracting(CommitDescriptor::getBranchName).containsOnly(AnalysedGitProject.BRANCH);
	}

	/**
	 * The checks' and the structuring analysis' findings of the file are tracked with their location and message and
	 * keep their ids when a line is inserted above them in the second commit; the clean file has none. The first
	 * commit's churn lists all its findings as added.
	 */
	@Test
	@Order(2)
	void findingsAreTrackedWithTheirIds() throws Exception {
		// The first commit is addressed by its timestamp, the second as HEAD.
		JsonNode first = findings(AnalysedGitProject.BAD_FILE, project.commits.get(0).getTimestamp());
		JsonNode second = findings(AnalysedGitProject.BAD_FILE, "HEAD");
		// Expected lines follow badFile: 8, 10, 12 and 16 with no header. The second commit's one
		// header line shifts each by one.
		assertThat(messagesAndLines(first)).contains("Empty block: catch@8", "Empty block: if@10",
				"Task tag: TODO handle other formats@12", "Interface comment missing for total@16",
				"Violation of method length threshold (source lines of code) of 75: 134@16");
		assertThat(messagesAndLines(second)).contains("Empty block: catch@9", "Empty block: if@11",
				"Task tag: TODO handle other formats@13", "Interface comment missing for total@17",
				"Violation of method length threshold (source lines of code) of 75: 134@17");
		// Same 9 ids at both commits: tracking kept them across the inserted line.
		assertThat(second.findValuesAsText("id")).hasSize(9)
				.containsExactlyInAnyOrderElementsOf(first.findValuesAsText("id"));
		assertThat(findings(AnalysedGitProject.CLEAN_FILE, "HEAD")).isEmpty();
		// The churn of the first commit lists every finding of that commit as added.
		HttpResponse<String> churn = send("GET", "p/shop/finding-churn-list/master:"
				+ project.commits.get(0).getTimestamp(), null);
		assertThat(new ObjectMapper().readTree(churn.body()).get("addedFindings").findValuesAsText("id")).as(churn.body())
				.containsExactlyInAnyOrderElementsOf(first.findValuesAsText("id"));
	}

	/**
	 * The services on the storage answer one finding's details, take its flagging through finding-blacklist (after which
	 * it shows as a false positive, no longer among the file's findings), and answer the file's metrics and the branches.
	 */
	@Test
	@Order(3)
	void servicesAnswer() throws Exception {
		String id = finding(findings(AnalysedGitProject.BAD_FILE, "HEAD"), "Empty block: catch").get("id").asText();
		HttpResponse<String> details = send("GET", "api/projects/shop/findings/" + id + "?t=master:HEAD", null);
		assertThat(details.body()).contains("\"message\":\"Empty block: catch\"", AnalysedGitProject.BAD_FILE);

		HttpResponse<String> flag = send("PUT", "p/shop/finding-blacklist/" + id + "?t=master:HEAD", "{\"findingId\":\""
				+ id + "\",\"timestamp\":0,\"user\":\"admin\",\"rationale\":\"intended\",\"type\":\"FALSE_POSITIVE\","
				+ "\"approvalState\":{\"resolved\":false}}");
		assertThat(flag.body()).as(flag.body()).contains("success");
		// The blacklisting runs through triggers the service starts, so the Scheduler must be
		// driven before the findings reflect it.
		project.runExternallyStartedTriggers();
		assertThat(findings(AnalysedGitProject.BAD_FILE, "HEAD&blacklisted=only_false_positives").findValuesAsText("id"))
				.containsExactly(id);
		// 9 findings minus the flagged one leave 8.
		assertThat(findings(AnalysedGitProject.BAD_FILE, "HEAD").findValuesAsText("id")).hasSize(8).doesNotContain(id);
		JsonNode all = findings(AnalysedGitProject.BAD_FILE, "HEAD&blacklisted=all&with-count=true");
		assertThat(all.get("falsePositivesCount").asInt()).as(all.toString()).isEqualTo(1);
		assertThat(all.findValuesAsText("False Positive Rationale")).containsExactly("intended");
		HttpResponse<String> metrics = send("GET", "p/shop/metrics/" + AnalysedGitProject.BAD_FILE + "?t=master:HEAD",
				null);
		assertThat(metrics.statusCode()).as(metrics.body()).isEqualTo(200);
		assertThat(metrics.body()).contains("\"uniformPath\":\"src/Shop.java\",\"metricValues\":[1.0,152.0,",
				"{\"frequencies\":[");
		assertThat(send("GET", "api/projects/shop/branches", null).body()).contains("\"liveBranches\":[\"master\"]");
	}

	/** A metric that is 0 in both files (the clone coverage) ranks no file as a hotspot: both score 0. */
	@Test
	@Order(4)
	void hotspotsOfMetricZeroEverywhereScoreZero() throws Exception {
		// The position of "Clone Coverage" in the metric schema is the index the hotspot service
		// takes.
		int cloneCoverage = new ObjectMapper().readTree(send("GET", "p/shop/metric-schema/?t=master:HEAD", null).body())
				.get("entries").findValuesAsText("name").indexOf("Clone Coverage");
		HttpResponse<String> hotspots = send("GET", "p/shop/metric-hotspots/?t=master:HEAD&metric-indexes="
				+ cloneCoverage + "&num-results=5&score-cutoff=2", null);
		assertThat(new ObjectMapper().readTree(hotspots.body()).findValuesAsText("score")).as(hotspots.body())
				.containsExactly("0.0", "0.0");
	}

	/** Returns the findings of the file at the given commit (a timestamp or HEAD of master). */
	private static JsonNode findings(String path, Object commit) throws Exception {
		// The commit may carry further query parameters, e.g. "HEAD&blacklisted=all".
		HttpResponse<String> response = send("GET", "p/shop/findings/" + path + "?t=master:" + commit, null);
		assertThat(response.statusCode()).as(response.body()).isEqualTo(200);
		return new ObjectMapper().readTree(response.body());
	}

	/** Returns the message and first line of each finding, as {@code message@line}. */
	private static List<String> messagesAndLines(JsonNode findings) {
		List<String> result = new ArrayList<>();
		findings.forEach(finding -> result.add(finding.get("message").asText() + "@"
				+ finding.get("location").get("rawStartLine").asInt()));
		return result;
	}

	/** Returns the finding with the given message. */
	private static JsonNode finding(JsonNode findings, String message) {
		for (JsonNode finding : findings) {
			if (finding.get("message").asText().equals(message)) {
				return finding;
			}
		}
		throw new AssertionError("No finding " + message + " in " + findings);
	}

	/** The anonymized content of a file numbers its names from 0, although another file was anonymized before. */
	@Test
	@Order(5)
	void anonymizedContentNumbersNamesFromZero() throws Exception {
		// The bad file is anonymized first, so the clean file is not the first one anonymized.
		send("GET", "p/shop/debug-content/" + AnalysedGitProject.BAD_FILE + "?rep=anonymized", null);
		HttpResponse<String> clean = send("GET", "p/shop/debug-content/" + AnalysedGitProject.CLEAN_FILE
				+ "?rep=anonymized", null);
		List<Integer> numbers = Pattern.compile("[A-Z]+id(\\d+)").matcher(clean.body()).results()
				.map(name -> Integer.valueOf(name.group(1))).distinct().sorted().toList();
		// Distinct, sorted numbers whose last equals size - 1 are exactly 0 to n - 1. For example,
		// 0, 1, 2 gives size 3 and last 2.
		assertThat(numbers).as(clean.body()).isNotEmpty().last().isEqualTo(numbers.size() - 1);
	}

	/** Sends a request as the logged-in admin, with a JSON body (may be null). */
	private static HttpResponse<String> send(String method, String path, String json) throws Exception {
		return StartedServer.send(CLIENT, project.baseUrl, method, path, json);
	}
}
