package com.melnevo.jsbuild.module;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Describes one script to be compiled: its name and the Closure namespaces (entry points) it is
 * built from. The compiled script contains the entry points and everything they require.
 */
public class JavaScriptCompilation {

	/** The name of the script (without ".js"). */
	private final String scriptName;

	/** The Closure namespaces the script is built from. */
	private final Set<String> entryPoints;

	/** Constructor. */
	public JavaScriptCompilation(String scriptName, Collection<String> entryPoints) {
		this.scriptName = scriptName;
		this.entryPoints = Collections.unmodifiableSet(new LinkedHashSet<>(entryPoints));
	}

	/**
	 * Constructor for a script with a main entry point (e.g. the namespace a page starts from) and
	 * further namespaces that shall be compiled into the script as well.
	 */
	public JavaScriptCompilation(String scriptName, String entryPoint, String... additionalEntryPoints) {
		Set<String> allEntryPoints = new LinkedHashSet<>();
		allEntryPoints.add(entryPoint);
		allEntryPoints.addAll(Arrays.asList(additionalEntryPoints));
		this.scriptName = scriptName;
		this.entryPoints = Collections.unmodifiableSet(allEntryPoints);
	}

	/** Returns the name of the script (without ".js"). */
	public String getScriptName() {
		return scriptName;
	}

	/** Returns the Closure namespaces the script is built from. */
	public Set<String> getEntryPoints() {
		return entryPoints;
	}
}
