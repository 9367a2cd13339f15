package com.melnevo.index;

import static org.assertj.core.api.Assertions.assertThat;

import java.net.CookieManager;
import java.net.http.HttpClient;
import java.net.http.HttpResponse;

import org.junit.jupiter.api.Test;

/**
 * Starts the server the way the README does (the runner with {@link MelnevoStarter} and a settings file), in a JVM of
 * its own on a free port, and asks one of its services.
 */
class MelnevoStarterTest {

	/** The server announces its port, refuses requests and wrong passwords without login and answers after login. */
	@Test
	void startsAndAnswersServiceRequests() throws Exception {
		StartedServer server = StartedServer.get();
		assertThat(server.output()).contains("Listening on HTTP port " + server.port);

		// A client with its own empty cookie store, so it has no admin session.
		HttpClient anonymous = HttpClient.newBuilder().cookieHandler(new CookieManager()).build();
		assertThat(server.send(anonymous, "GET", "service-api-info", null).statusCode()).isEqualTo(401);
		assertThat(server.send(anonymous, "POST", "login/", "{\"username\":\"admin\",\"password\":\"wrong\"}").body())
				.isEqualTo("Invalid user name or password");

		// The shared client carries the session cookie from the admin login.
		HttpResponse<String> info = server.send("GET", "service-api-info", null);
		assertThat(info.statusCode()).isEqualTo(200);
		// The settings file written by StartedServer names no admin contact.
		assertThat(info.body()).contains("apiVersion").contains("no admin contact provided");
	}
}
