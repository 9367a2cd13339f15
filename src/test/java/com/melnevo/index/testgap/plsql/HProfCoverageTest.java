package com.melnevo.index.testgap.plsql;

import static org.assertj.core.api.Assertions.assertThat;

import java.net.CookieManager;
import java.net.http.HttpClient;
import java.net.http.HttpResponse;
import java.nio.file.Path;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.solmerio.engine.index.configuration.instance.AnalysisProfile;
import org.solmerio.engine.index.configuration.model.EAnalysisTool;
import org.solmerio.engine.index.run.AnalysedGitProject;
import org.solmerio.engine.index.run.AnalysedGitProject.Commit;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.melnevo.index.StartedServer;

import eu.galriro.check.framework.scanner.ELanguage;

/**
 * A PL/SQL project's profiler (HProf) trace, uploaded through plsql-hprof-upload, covers the lines of the called
 * procedure, which the HProf method mapping synchronizer mapped to its file and lines.
 */
class HProfCoverageTest {

	/** The package body. */
	private static final String PACKAGE = "db/shop_pkg.pkb";

	/**
	 * The file's coverage service (with method-accurate coverage) answers the called procedure's statement as
	 * (partially, as profiler coverage is) covered, the other function's as not covered.
	 */
	@Test
	void hprofTraceCoversProcedure(@TempDir Path directory) throws Exception {
		// The profile adds PLSQL_HPROF, which the trace upload needs in addition to the regular
		// analysis.
		AnalysedGitProject project = new AnalysedGitProject(directory,
				new AnalysisProfile("PL/SQL", "", EnumSet.of(ELanguage.PLSQL),
						EnumSet.of(EAnalysisTool.MELNEVO, EAnalysisTool.PLSQL_HPROF)),
				"**.pkb", List.of(new Commit("Alice", "Add package", Map.of(PACKAGE,
						"CREATE OR REPLACE PACKAGE BODY shop_pkg AS\n"
						+ "  PROCEDURE add_item(p_id NUMBER) IS\n  BEGIN\n    INSERT INTO items VALUES (p_id);\n"
						+ "  END add_item;\n\n  FUNCTION total RETURN NUMBER IS\n  BEGIN\n    RETURN 0;\n"
						+ "  END total;\nEND shop_pkg;\n"))));
		HttpClient client = HttpClient.newBuilder().cookieHandler(new CookieManager()).build();
		StartedServer.send(client, project.baseUrl, "POST", "login/", "{\"username\":\"admin\",\"password\":\"admin\"}");
		// The trace holds one call record, for ADD_ITEM of SHOP_PKG, and none for TOTAL.
		String trace = "P#V PLSHPROF Internal Version 1.0\nP#! PL/SQL Timer Started\n"
				+ "P#C PLSQL.\"SHOP\".\"SHOP_PKG\"::11.\"ADD_ITEM\"#3048d2af80817a01 #2\nP#X 12\nP#R\n";
		assertThat(project.upload(client, "p/shop/plsql-hprof-upload?message=hprof&partition=hprof&t=master:"
				+ project.commits.getLast().getTimestamp(), "shop.trc", trace).body()).contains("success");
		// The import's triggers follow the upload (an answer without coverage has the timestamp -1).
		HttpResponse<String> coverage;
		// Polls at most five times and runs the triggers at most four times.
		int runs = 0;
		while ((coverage = StartedServer.send(client, project.baseUrl, "GET", "p/shop/test-coverage/" + PACKAGE
				+ "?t=master:HEAD&include-method-coverage=true", null)).body().contains("\"timestamp\":-1")
				&& ++runs < 5) {
			project.runExternallyStartedTriggers();
		}
		JsonNode lines = new ObjectMapper().readTree(coverage.body());
		assertThat(lines.path("partiallyCoveredLines").toString()).as(coverage.body()).isEqualTo("[4]");
		assertThat(lines.path("uncoveredLines").toString()).isEqualTo("[9]");
	}
}
