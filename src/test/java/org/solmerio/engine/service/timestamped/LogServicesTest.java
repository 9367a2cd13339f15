package org.solmerio.engine.service.timestamped;

import static org.assertj.core.api.Assertions.assertThat;

import java.net.http.HttpClient;
import java.net.http.HttpResponse;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

import com.melnevo.index.StartedServer;

/** Tests the short and detailed service logs and the service-log download through the started server. */
class LogServicesTest {

	/**
	 * A failed request is listed in the short service log (filtered by a regex), its detailed entry holds the error,
	 * and the service-log download contains it; the short log refuses a query without its time range.
	 */
	@Test
	void logsFailedRequest() throws Exception {
		StartedServer server = StartedServer.get();
		server.send("GET", "detailed-critical-event-log/not-a-timestamp", null);

		// The service log is written after the answer is sent.
		String shortLog = "[]";
		for (int i = 0; i < 50 && shortLog.equals("[]"); i++) {
			Thread.sleep(100);
			shortLog = server.send("GET",
					"service-short-log?max-results=5&from=0&to=9999999999999&regex=not-a-timestamp&include-matches=true", null).body();
		}
		Matcher timestamp = Pattern.compile("\"timestamp\":(\\d+)").matcher(shortLog);
		assertThat(timestamp.find()).isTrue();

		HttpResponse<String> detailed = server.send("GET", "service-detailed-log/" + timestamp.group(1), null);
		assertThat(detailed.body()).contains("Invalid timestamp provided as parameter!");

		HttpResponse<String> download = server.send("GET", "service-log", null);
		assertThat(download.headers().firstValue("content-disposition")).hasValue(
				"attachment; filename=\"MelnevoServiceLogExport.txt\"");
		assertThat(download.body()).contains("detailed-critical-event-log/not-a-timestamp GET  1 errors");

		assertThat(server.send("GET", "service-short-log?max-results=5", null).body())
				.contains("Missing value for parameter from");
	}

	/**
	 * A user who may view the system status (and nothing else) reads the short service log but may not delete it; the
	 * admin may.
	 */
	@Test
	void statusViewerMayNotDeleteLog() throws Exception {
		StartedServer server = StartedServer.get();
		assertThat(server.send("PUT", "global-role-schema/Status%20Viewer", "{\"readableName\":\"Status Viewer\","
				+ "\"description\":\"\",\"isMutable\":true,\"permissions\":[\"VIEW_SYSTEM_STATUS\"]}").body()).contains("success");
		HttpClient viewer = server.logInNewUser("viewer");
		assertThat(server.send("PUT", "global-roles", "{\"addedRoles\":[{\"subjectType\":\"USER\",\"subjectId\":\"viewer\","
				+ "\"roleName\":\"Status Viewer\"}],\"removedRoles\":[]}").body()).contains("success");

		assertThat(server.send(viewer, "GET", "service-short-log?max-results=1&from=0&to=1", null).statusCode()).isEqualTo(200);
		assertThat(server.send(viewer, "DELETE", "service-short-log", null).statusCode()).isEqualTo(403);
		assertThat(server.send("DELETE", "service-short-log", null).body()).isEqualTo("success");
	}
}
