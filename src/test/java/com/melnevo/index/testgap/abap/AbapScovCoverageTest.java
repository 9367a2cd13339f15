package com.melnevo.index.testgap.abap;

import static org.assertj.core.api.Assertions.assertThat;

import java.net.CookieManager;
import java.net.http.HttpClient;
import java.net.http.HttpResponse;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.solmerio.engine.index.run.AnalysedGitProject;
import org.solmerio.engine.index.run.AnalysedGitProject.Commit;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.melnevo.index.StartedServer;

/**
 * An ABAP project's SCOV coverage report, uploaded through external-report, covers the lines of the executed method:
 * the method mapping synchronizers mapped the SCOV id (named by the program including the method's file) to the
 * method, where it stands after it moved down in the second commit. The dependency analysis finds the include.
 */
class AbapScovCoverageTest {

	/** The file with the forms, included by the report program. */
	private static final String FORMS = "src/ZPACK/PROG/ZSHOP_FORMS.abap";

	/** The forms: one executed, one not. */
	private static final String FORMS_CODE = "FORM calc.\n  WRITE 'calc'.\nENDFORM.\n\nFORM unused.\n  WRITE 'unused'.\nENDFORM.\n";

	/** The SCOV report's rows of the two forms, which run in the program including them. */
	private static final String REPORT = "<?xml version=\"1.0\"?><asx:abap xmlns:asx=\"http://www.sap.com/abapxml\">"
			+ "<asx:values><DATA>" + row("CALC", 4) + row("UNUSED", 0) + "</DATA></asx:values></asx:abap>";

	/**
	 * The SCOV report's line coverage lies on the statement of the executed form (line 4 since the second commit),
	 * the other form's statement is uncovered, as the file's coverage service shows (with method-accurate coverage).
	 */
	@Test
	void scovReportCoversMethod(@TempDir Path directory) throws Exception {
		// The second commit puts a comment line and a blank line above the forms, so every form
		// line moves down by two.
		AnalysedGitProject project = new AnalysedGitProject(directory, "**.abap", List.of(
				new Commit("Alice", "Add report", Map.of("src/ZPACK/PROG/ZREPORT.abap",
						"REPORT zreport.\nINCLUDE zshop_forms.\n\nSTART-OF-SELECTION.\n  PERFORM calc.\n", FORMS,
						FORMS_CODE)),
				new Commit("Alice", "Describe forms", Map.of(FORMS, "* Forms of the shop.\n\n" + FORMS_CODE))));
		// The cookie manager keeps the login session for the following requests.
		HttpClient client = HttpClient.newBuilder().cookieHandler(new CookieManager()).build();
		StartedServer.send(client, project.baseUrl, "POST", "login/", "{\"username\":\"admin\",\"password\":\"admin\"}");
		// The report is bound to the last commit's timestamp on master.
		assertThat(project.upload(client, "p/shop/external-report?format=SAP_COVERAGE&message=scov&partition=scov&t=master:"
				+ project.commits.getLast().getTimestamp(), "scov.xml", REPORT).body()).contains("success");
		// The import's triggers follow the upload (an answer without coverage has the timestamp -1).
		HttpResponse<String> coverage;
		// Polls at most five times and runs the triggers at most four times; after that the
		// assertions below show the last answer.
		int runs = 0;
		while ((coverage = StartedServer.send(client, project.baseUrl, "GET", "p/shop/test-coverage/" + FORMS
				+ "?t=master:HEAD&include-method-coverage=true", null)).body().contains("\"timestamp\":-1")
				&& ++runs < 5) {
			project.runExternallyStartedTriggers();
		}
		JsonNode lines = new ObjectMapper().readTree(coverage.body());
		assertThat(lines.path("fullyCoveredLines").toString()).as(coverage.body()).isEqualTo("[4]");
		assertThat(lines.path("uncoveredLines").toString()).isEqualTo("[8]");
		HttpResponse<String> dependencies = StartedServer.send(client, project.baseUrl, "GET",
				"p/shop/dependencies/src/ZPACK/PROG/ZREPORT.abap?t=master:HEAD", null);
		// The INCLUDE in the report program is resolved to the forms file.
		assertThat(dependencies.body()).contains("{\"dependencyUniformPath\":\"" + FORMS + "\"");
	}

	/** Returns the SCOV row of the form of the given name with the given execution count. */
	private static String row(String form, int count) {
		// Each row names the report program, not the forms file: the synchronizers map the
		// program's forms to the include.
		return "<item><PROGNAME>ZREPORT</PROGNAME><OBJTYPE>PROG</OBJTYPE><OBJNAME>ZREPORT</OBJNAME><TYPE>FORM</TYPE>"
				+ "<NAME>" + form + "</NAME><CLASS/><PB_CNT_CUM>" + count + "</PB_CNT_CUM></item>";
	}
}
