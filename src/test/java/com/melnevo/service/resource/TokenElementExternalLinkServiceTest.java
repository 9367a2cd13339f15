package com.melnevo.service.resource;

import static org.assertj.core.api.Assertions.assertThat;

import java.net.CookieManager;
import java.net.http.HttpClient;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.solmerio.engine.index.run.AnalysedGitProject;
import org.solmerio.engine.index.run.AnalysedGitProject.Commit;

import com.melnevo.index.StartedServer;

/**
 * The external link of an ABAP file opens it in the SAP system that the project options name.
 */
class TokenElementExternalLinkServiceTest {

	/** The SAP system set through the project options is the system of the report program's ADT link. */
	@Test
	void linkNamesProjectSapSystem(@TempDir Path directory) throws Exception {
		// The file under ZPACK/PROG holds a REPORT, so its link is a program link named after
		// zreport.
		AnalysedGitProject project = new AnalysedGitProject(directory, "**.abap", List.of(new Commit("Alice",
				"Add report", Map.of("src/ZPACK/PROG/ZREPORT.abap", "REPORT zreport.\nWRITE 'shop'.\n"))));
		HttpClient client = HttpClient.newBuilder().cookieHandler(new CookieManager()).build();
		// The cookie manager keeps the session, so the PUT and GET below run as admin.
		StartedServer.send(client, project.baseUrl, "POST", "login/", "{\"username\":\"admin\",\"password\":\"admin\"}");
		// Sets D01 as the SAP system of project shop; the link below takes its system from this
		// option.
		assertThat(StartedServer.send(client, project.baseUrl, "PUT", "p/shop/project-options/shop?name=sap.system",
				"{\"sapSystemId\":\"D01\"}").body()).isEqualTo("success");
		assertThat(StartedServer.send(client, project.baseUrl, "GET",
				"p/shop/external-link/src/ZPACK/PROG/ZREPORT.abap?t=master:HEAD", null).body())
				.isEqualTo("\"adt://D01/sap/bc/adt/programs/programs/zreport/source/main#start=1,0\"");
	}
}
