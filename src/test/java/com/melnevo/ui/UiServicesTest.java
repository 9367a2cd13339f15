package com.melnevo.ui;

import static org.assertj.core.api.Assertions.assertThat;

import java.net.http.HttpResponse;

import org.junit.jupiter.api.Test;

import com.melnevo.index.StartedServer;

/**
 * Through the started server, the UI services that need none of the UI's resource files (which are not in the
 * repository): the start pages send a logged-in user to the dashboard. The code perspective's hidden metrics, a
 * project service, are tested in {@code ProjectServiceAreasTest}.
 */
class UiServicesTest {

	/** The index page and the login page redirect a logged-in user to the dashboard perspective. */
	@Test
	void startPagesRedirectToDashboard() throws Exception {
		StartedServer server = StartedServer.get();
		for (String page : new String[] { "index.html", "login.html" }) {
			HttpResponse<String> response = server.send("GET", page, null);
			assertThat(response.statusCode()).isEqualTo(303);
			assertThat(response.headers().firstValue("Location").orElseThrow()).contains("dashboard.html");
		}
	}
}
