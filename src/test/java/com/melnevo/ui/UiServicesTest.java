package com.melnevo.ui;

import static org.assertj.core.api.Assertions.assertThat;

import java.net.http.HttpClient;
import java.net.http.HttpResponse;

import org.junit.jupiter.api.Test;
import org.solmerio.lib.commons.logging.SimpleLogger;

import com.melnevo.index.LoadedBundles;
import com.melnevo.index.StartedServer;
import com.melnevo.ui.base.MelnevoPerspectiveDescriptor;
import com.melnevo.ui.base.MelnevoPerspectiveRegistry;

/**
 * Through the started server, the UI's pages: the start pages send a logged-in user to the dashboard, an unknown page
 * gets the 404 page and the perspectives are served with their compiled scripts. The code perspective's hidden
 * metrics, a project service, are tested in {@code ProjectServiceAreasTest}.
 */
class UiServicesTest {

	/** The index page and the login page redirect a logged-in user to the dashboard perspective. */
	@Test
	void startPagesRedirectToDashboard() throws Exception {
		// server.send makes the logged-in requests; a new HttpClient, as below, has no session and
		// is anonymous.
		StartedServer server = StartedServer.get();
		for (String page : new String[] { "index.html", "login.html" }) {
			HttpResponse<String> response = server.send("GET", page, null);
			// 303 See Other: the page answers with a redirect instead of the page itself.
			assertThat(response.statusCode()).isEqualTo(303);
			assertThat(response.headers().firstValue("Location").orElseThrow()).contains("dashboard.html");
		}
	}

	/** An anonymous request for a page that does not exist gets the 404 page naming it. */
	@Test
	void unknownPageGetsNotFoundPage() throws Exception {
		// A new client carries no session cookie, so the request is anonymous.
		HttpResponse<String> response = StartedServer.get().send(HttpClient.newHttpClient(), "GET", "nosuchpage.html", null);
		assertThat(response.statusCode()).isEqualTo(404);
		assertThat(response.body()).contains("<h1>Not Found</h1>", "/nosuchpage.html does not exist");
	}

	/**
	 * Once the scripts are compiled (as {@code JavaScriptStandaloneCompiler} compiles them, into the bundle's script
	 * store that the server reads), each registered perspective page is served, the dashboard calling its entry point
	 * and linking its script, which is served; so is the login page for an anonymous user.
	 */
	@Test
	void perspectivesAreServedWithTheirScripts() throws Exception {
		StartedServer server = StartedServer.get();
		// The bundles must be loaded before the bundle context can give the script manager.
		LoadedBundles.load();
		// Compiling must come before the page requests, as the pages link the compiled scripts.
		BundleContext.getInstance().getJavaScriptManager().runCompiler(new SimpleLogger());
		for (MelnevoPerspectiveDescriptor perspective : MelnevoPerspectiveRegistry.getInstance().getPerspectives()) {
			assertThat(server.send("GET", perspective.getPage(), null).statusCode()).as(perspective.getPage()).isEqualTo(200);
		}
		String dashboard = server.send("GET", "dashboard.html", null).body();
		assertThat(dashboard).contains("ts.dashboard.MelnevoDashboardPerspective.start({\"userInfo\"");
		// Cuts the script name, with its 64 hex digits, out of the page; if the pattern does not
		// match, replaceFirst returns the whole page and the request below fails.
		String script = dashboard.replaceFirst("(?s).*src=\"javascripts/(dashboard_[0-9a-f]{64}\\.js)\".*", "$1");
		// The script ends with a source map reference named after the script itself.
		assertThat(server.send("GET", "javascripts/" + script, null).body()).contains("sourceMappingURL=" + script + ".map");
		// An anonymous user gets the login page, linking its own login_ script.
		assertThat(server.send(HttpClient.newHttpClient(), "GET", "login.html", null).body())
				.contains("src=\"javascripts/login_");
	}
}
