package com.melnevo.service.admin.config;

import static org.assertj.core.api.Assertions.assertThat;

import org.junit.jupiter.api.Test;

import com.melnevo.index.StartedServer;

/** Tests the instance-label and shadow-mode services through the started server. */
class ConfigServicesTest {

	/**
	 * The instance label is empty until the server option sets it, then the service answers it as text; the shadow mode
	 * is off on a new server; both services accept only GET.
	 */
	@Test
	void answersInstanceLabelAndShadowMode() throws Exception {
		StartedServer server = StartedServer.get();
		// Read before the PUT below: the body is empty only while no label has been set on this
		// server.
		assertThat(server.send("GET", "instance-label", null).body()).isEmpty();
		assertThat(server.send("PUT", "options/server?name=instance-label", "{\"label\":\"staging\"}").statusCode())
				.isEqualTo(200);
		assertThat(server.send("GET", "instance-label", null).body()).isEqualTo("staging");

		assertThat(server.send("GET", "shadow-mode", null).body()).isEqualTo("false");
		// 405 is Method Not Allowed, so POST is refused rather than taken as a write of the shadow
		// mode.
		assertThat(server.send("POST", "shadow-mode", null).statusCode()).isEqualTo(405);
	}
}
