/*
 * Compiles a custom check at test time, packs it in a JAR beside a non-JAR file, registers that
 * directory with the check registry and then runs the check by class name through CheckRunner. The
 * test also reads the registry's check infos and per-location counts, and checks that
 * instantiating an unknown id yields nothing.
 */
package eu.galriro.check.framework.core.registry;

import static org.assertj.core.api.Assertions.assertThat;

import com.melnevo.index.check.CheckRunner;

import eu.galriro.check.framework.core.CheckInfo;
import eu.galriro.check.framework.scanner.ELanguage;

import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import javax.tools.ToolProvider;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.solmerio.lib.commons.collections.Pair;

/**
 * Tests the registration of custom checks from the JAR files of the custom checks directory, as the server does at
 * start-up, and the instantiation of registered checks.
 */
class CheckRegistryTest {

	/** Source of a custom check that reports every file. */
	private static final String CUSTOM_CHECK = """
			package custom;

			import eu.galriro.check.framework.core.Check;
			import eu.galriro.check.framework.core.CheckImplementationBase;
			import eu.galriro.check.framework.scanner.ELanguage;

			@Check(name = "Custom", description = "Reports every file", groupName = "Custom", languages = ELanguage.JAVA)
			public class CustomCheck extends CheckImplementationBase {
				@Override
				public void execute() {
					createFinding("Custom finding");
				}
			}
			""";

	@Test
	void registersAndRunsChecksOfCustomChecksJar(@TempDir Path temp) throws Exception {
		File checksDirectory = temp.resolve("custom-checks").toFile();
		File jar = new File(checksDirectory, "custom.jar");
		buildJar(temp, jar);
		// Written after buildJar, which creates the directory; the registry has to pass over this
		// file.
		Files.writeString(checksDirectory.toPath().resolve("readme.txt"), "not a JAR");

		CheckRegistry registry = CheckRegistry.getInstance();
		registry.registerCheckDirectory(checksDirectory);
		// Registering the same directory twice must leave a single Custom entry and a count of 1
		// for the JAR.
		registry.registerCheckDirectory(checksDirectory);

		assertThat(registry.getChecksInfos()).filteredOn(info -> info.getName().equals("Custom"))
				.extracting(CheckInfo::getCheckClassName).containsExactly("custom.CustomCheck");
		assertThat(registry.getChecksPerLocation()).contains(new Pair<>(jar.getAbsolutePath(), 1));
		// With no options and the check chosen by its class name, the finding carries no line
		// because createFinding is given only a message.
		assertThat(CheckRunner.run("A.java", ELanguage.JAVA, "class A {}\n", Map.of(), List.of("custom.CustomCheck")))
				.containsExactly("A.java Custom finding");
		// An unknown check id is left out rather than raising an error.
		assertThat(registry.instantiateChecks(List.of("Unknown/Check"))).isEmpty();
	}

	/** Compiles the custom check against the check framework and packs it into the given JAR. */
	private static void buildJar(Path temp, File jar) throws Exception {
		Path source = temp.resolve("src/custom/CustomCheck.java");
		Files.createDirectories(source.getParent());
		Files.writeString(source, CUSTOM_CHECK);
		Path classes = temp.resolve("classes");
		// The directory or JAR holding CheckRegistry serves as classpath so the annotation and the
		// base class resolve.
		String frameworkClasses = new File(CheckRegistry.class.getProtectionDomain().getCodeSource().getLocation()
				.toURI()).getPath();
		// -proc:none turns off annotation processing; run returns 0 only on success, and null
		// streams leave output on the standard ones.
		assertThat(ToolProvider.getSystemJavaCompiler().run(null, null, null, "-proc:none", "-cp", frameworkClasses,
				"-d", classes.toString(), source.toString())).isZero();
		Files.createDirectories(jar.getParentFile().toPath());
		try (JarOutputStream out = new JarOutputStream(Files.newOutputStream(jar.toPath()))) {
			// The entry name must match the package path for the class to load from the JAR.
			out.putNextEntry(new JarEntry("custom/CustomCheck.class"));
			Files.copy(classes.resolve("custom/CustomCheck.class"), (OutputStream) out);
			out.closeEntry();
		}
	}
}
