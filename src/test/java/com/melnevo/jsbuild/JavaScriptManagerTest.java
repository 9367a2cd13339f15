/*
 * Checks that JavaScriptManager compiles JavaScript sources into one script and serves it together
 * with its source map. It writes a source file that provides each page entry point, two fixed ones
 * plus one for each perspective, and a generated CSS file. It then configures SIMPLE build mode
 * with a single script, compiles, and checks the script's name, its content and its source map.
 */
package com.melnevo.jsbuild;

import static org.assertj.core.api.Assertions.assertThat;

import com.melnevo.ui.EMelnevoPerspective;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.solmerio.lib.commons.logging.SimpleLogger;

/**
 * Tests the {@link JavaScriptManager}: it finds the program's JavaScript modules, compiles them with the Closure
 * compiler into the single script and serves that script with its source map.
 */
class JavaScriptManagerTest {

	@Test
	void compilesModulesAndServesScript(@TempDir Path directory) throws Exception {
		// The UI's sources are not part of the repository: one file provides each page's entry point.
		Set<String> entryPoints = new TreeSet<>(Set.of("ts.login.MelnevoLoginService", "ts.landing.MelnevoLandingService"));
		// The TreeSet keeps each entry point only once even if several perspectives share it, and
		// keeps the order stable.
		for (EMelnevoPerspective perspective : EMelnevoPerspective.values()) {
			entryPoints.add(perspective.getPerspectiveDescriptor().getEntryPoint());
		}
		StringBuilder pages = new StringBuilder();
		for (String entryPoint : entryPoints) {
			// Every entry point requires ts.Style and reads ts.Style.brand.color. The script is
			// expected to contain that color, taken from the .export-brand rule of generated.css.
			pages.append("goog.provide('").append(entryPoint).append("');\ngoog.require('ts.Style');\n").append(entryPoint)
					.append(".start = function() { window.alert(ts.Style.brand.color); };\n");
		}
		Files.writeString(Files.createDirectories(directory.resolve("src-js/com/melnevo/ui/base")).resolve("pages.js"),
				pages);
		Files.writeString(Files.createDirectories(directory.resolve("resources/css")).resolve("generated.css"),
				".export-brand{color: #fd7b34;}");

		JavaScriptManager manager = new JavaScriptManager(new CompilationPathParameters(
				directory.resolve("src-js").toFile(), directory.resolve("generated").toFile(),
				directory.resolve("resources").toFile(), directory.resolve("js-cache").toFile()));
		Properties properties = new Properties();
		properties.setProperty("javaScriptBuildMode", "SIMPLE");
		properties.setProperty("onlySingleJavaScript", "true");
		manager.configureFromProperties(properties);
		manager.runCompiler(new SimpleLogger());

		String scriptFileName = manager.getMelnevoResourcePath("login");
		// The name is "melnevo_" followed by 64 lowercase hex characters and ".js".
		assertThat(scriptFileName).matches("melnevo_[0-9a-f]{64}\\.js");
		String script = manager.obtainScript(scriptFileName, new SimpleLogger());
		assertThat(script).contains("ts.Style.brand.color=\"#fd7b34\"", "ts.login.MelnevoLoginService.start=function()",
				"ts.version.EMelnevoVersion.CURRENT_VERSION=", "sourceMappingURL=" + scriptFileName + ".map");
		// The map is served under the script name plus ".map" and refers to the source by its path
		// below src-js.
		assertThat(manager.obtainScript(scriptFileName + ".map", new SimpleLogger())).contains("com/melnevo/ui/base/pages.js");
	}
}
