/*
 * Takes a one-time snapshot of the running JVM at construction and exposes it either as three text
 * lines through toJavaInfo or as seven string-valued SystemInfoEntry rows for display. Its maximal
 * update interval marks the snapshot as never refreshed.
 */
package org.solmerio.engine.index.system_info;

import java.lang.management.ManagementFactory;
import java.lang.management.RuntimeMXBean;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

import org.solmerio.lib.commons.string.StringUtils;

/** Provides data on the Java VM this index is running on. */
public class JavaSystemInfoFragment extends SystemInfoFragmentBase {

	/** Serial version UID. */
	private static final long serialVersionUID = 1L;

	private final String description;
	private final String version;
	private final String javaHome;
	private final String workingDirectory;
	private final String vmArguments;
	private final String userName;
	private final String defaultCharset;

	/**
	 * Collects the data. The data is assumed long-term constant, so no Timer is used.
	 */
	public JavaSystemInfoFragment() {
		RuntimeMXBean mxBean = ManagementFactory.getRuntimeMXBean();
		description = mxBean.getVmVendor() + " " + mxBean.getVmName() + " " + mxBean.getVmVersion();
		version = System.getProperty("java.version");
		javaHome = System.getProperty("java.home");

		// JVM launch options such as -Xmx settings, not program arguments, joined by single
		// spaces.
		vmArguments = StringUtils.concat(ManagementFactory.getRuntimeMXBean().getInputArguments(), " ");
		userName = System.getProperty("user.name");
		workingDirectory = System.getProperty("user.dir");
		// Name of the JVM default charset, for example UTF-8.
		defaultCharset = Charset.defaultCharset().name();
	}

	/** Returns the Java information lines (version, name and installation directory). */
	public String toJavaInfo() {
		// Covers only version, description and home; the other four values appear only in
		// convertToKeyValuePairs.
		StringBuilder builder = new StringBuilder();
		builder.append("JVM Version: ").append(version).append("\n");
		builder.append("JVM name: ").append(description).append("\n");
		builder.append("Installation directory: ").append(javaHome).append("\n");
		return builder.toString();
	}

	@Override
	public String getFragmentCaption() {
		return "Java VM";
	}

	@Override
	public long getUpdateIntervalMillis() {
		// Being more than one day, this value makes isUpToDate always true.
		// SystemInfoIndex.getAllValidFragments still keeps the fragment only while the same
		// process has a newer, daily-updated fragment.
		return Long.MAX_VALUE;
	}

	@Override
	public List<SystemInfoEntry> convertToKeyValuePairs() {
		// All values are strings, so each entry's numeric value is -1 and getNumericValue is
		// empty.
		List<SystemInfoEntry> result = new ArrayList<>();
		result.add(new SystemInfoEntry("JVM version", version));
		result.add(new SystemInfoEntry("JVM name", description));
		result.add(new SystemInfoEntry("Installation directory", javaHome));
		result.add(new SystemInfoEntry("JVM arguments", vmArguments));
		result.add(new SystemInfoEntry("User name", userName));
		result.add(new SystemInfoEntry("JVM working directory", workingDirectory));
		result.add(new SystemInfoEntry("Default charset", defaultCharset));
		return result;
	}
}
