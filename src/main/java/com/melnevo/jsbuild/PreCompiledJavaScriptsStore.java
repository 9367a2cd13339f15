package com.melnevo.jsbuild;

import com.melnevo.jsbuild.compiler.PreCompiledJavaScript;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stores the compiled scripts in a directory, so they survive a restart: per script the code
 * ({@code name.js}), the source map ({@code name.js.map}) and the checksum and compilation time
 * ({@code name.properties}, written last, so a script counts as stored only when complete). Read
 * scripts are kept in memory.
 */
public class PreCompiledJavaScriptsStore {

	/** Property holding the checksum. */
	private static final String CHECKSUM_PROPERTY = "checksum";

	/** Property holding the compilation time in seconds. */
	private static final String COMPILATION_TIME_PROPERTY = "compilationTimeSeconds";

	/** The directory the scripts are stored in. */
	private final File directory;

	/** The scripts read or stored so far, by name. */
	private final Map<String, PreCompiledJavaScript> scriptsByName = new ConcurrentHashMap<>();

	/** Constructor. */
	public PreCompiledJavaScriptsStore(File directory) {
		this.directory = directory;
	}

	/** Returns the stored script with the given name or {@code null} if there is none. */
	public PreCompiledJavaScript getStoredScript(String scriptName) throws IOException {
		PreCompiledJavaScript script = scriptsByName.get(scriptName);
		if (script != null) {
			return script;
		}

		File propertiesFile = getFile(scriptName, ".properties");
		if (!propertiesFile.isFile()) {
			return null;
		}
		Properties properties = new Properties();
		try (InputStream stream = Files.newInputStream(propertiesFile.toPath())) {
			properties.load(stream);
		}
		String code = Files.readString(getFile(scriptName, ".js").toPath(), StandardCharsets.UTF_8);
		String sourceMap = Files.readString(getFile(scriptName, ".js.map").toPath(), StandardCharsets.UTF_8);
		script = new PreCompiledJavaScript(scriptName, code, sourceMap, properties.getProperty(CHECKSUM_PROPERTY),
				Double.parseDouble(properties.getProperty(COMPILATION_TIME_PROPERTY, "0")));
		scriptsByName.put(scriptName, script);
		return script;
	}

	/** Stores the given script, replacing a stored script of the same name. */
	public synchronized void store(PreCompiledJavaScript script) throws IOException {
		String scriptName = script.getScriptName();
		// The old properties file is removed first, so a partly written script is never read.
		Files.deleteIfExists(getFile(scriptName, ".properties").toPath());
		scriptsByName.remove(scriptName);

		writeAtomically(getFile(scriptName, ".js").toPath(), script.getCachedScript());
		writeAtomically(getFile(scriptName, ".js.map").toPath(), script.getSourceMap());

		Properties properties = new Properties();
		properties.setProperty(CHECKSUM_PROPERTY, script.getChecksum());
		properties.setProperty(COMPILATION_TIME_PROPERTY, Double.toString(script.getCompilationTimeSeconds()));
		Path temporaryFile = Files.createTempFile(directory.toPath(), scriptName, ".tmp");
		try (OutputStream stream = Files.newOutputStream(temporaryFile)) {
			properties.store(stream, "Compiled JavaScript " + scriptName);
		}
		Files.move(temporaryFile, getFile(scriptName, ".properties").toPath(), StandardCopyOption.REPLACE_EXISTING,
				StandardCopyOption.ATOMIC_MOVE);

		scriptsByName.put(scriptName, script);
	}

	/** Returns the file of the script with the given name and extension. */
	private File getFile(String scriptName, String extension) {
		return new File(directory, scriptName + extension);
	}

	/** Writes the content through a temporary file that is then moved to the target. */
	private void writeAtomically(Path target, String content) throws IOException {
		Path temporaryFile = Files.createTempFile(directory.toPath(), target.getFileName().toString(), ".tmp");
		Files.writeString(temporaryFile, content, StandardCharsets.UTF_8);
		Files.move(temporaryFile, target, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
	}
}
