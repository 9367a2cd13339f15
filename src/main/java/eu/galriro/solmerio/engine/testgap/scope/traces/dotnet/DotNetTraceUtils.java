/*
 * Reads a line-based .NET coverage trace of key=value lines into a multimap, then turns its
 * Assembly entries into a map from numeric id to assembly name, keeping only the names the filter
 * accepts. Inlined and Jitted entries are resolved through that map into profiler method features,
 * and those whose assembly id is absent from the map are dropped. Malformed assembly or method
 * entries are logged with the given location and skipped. Results from both labels are collected
 * into one set.
 */
package eu.galriro.solmerio.engine.testgap.scope.traces.dotnet;

import eu.galriro.solmerio.engine.testgap.analysis.feature.dotnet.ProfilerIdFeature;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.logging.ILogger;
import org.solmerio.lib.commons.string.StringUtils;

public class DotNetTraceUtils {

	public static final char KEY_SEPARATOR = ':';

	public static final String LABEL_JITTED = "Jitted";
	public static final String LABEL_INLINED = "Inlined";
	public static final String LABEL_ASSEMBLY = "Assembly";

	private static final Pattern SEPARATOR_REGEX = Pattern.compile(String.valueOf(KEY_SEPARATOR));
	private static final Pattern EQUALS_REGEX = Pattern.compile("=");
	/**
	 * Captures the name up to the first colon and the digits right after it, so "Core.dll:3" gives
	 * name "Core.dll" and id "3"; anything after the digits is ignored.
	 */
	private static final Pattern ASSEMBLY_REGEX = Pattern.compile("^([^:]+):(\\d+)");

	/**
	 * Builds the set of executed methods for the given dotnet coverage report.
	 * Removes all results from the assemblies, which do not return true on
	 * {@code assemblyFilter}.
	 */
	public static Set<ProfilerIdFeature> readExecutedMethods(String traceContent, String errorLocation, ILogger logger,
			Predicate<String> assemblyFilter) {
		ListMap<String, String> traceMap = keyValuesMapFor(traceContent, logger, errorLocation);
		Map<String, String> assemblies = new HashMap<>();
		List<String> assemblyLines = traceMap.getCollection(LABEL_ASSEMBLY);
		if (assemblyLines != null) {
			for (String assemblyEntry : assemblyLines) {
				Matcher matcher = ASSEMBLY_REGEX.matcher(assemblyEntry);
				if (!matcher.find()) {
					logger.warn("Unknown assembly entry format '" + assemblyEntry + "' in trace " + errorLocation);
					continue;
				}
				// The filter sees the name, but the map is keyed by id because method entries
				// refer to assemblies by that id; a repeated id overwrites the earlier name.
				if (assemblyFilter.test(matcher.group(1))) {
					assemblies.put(matcher.group(2), matcher.group(1));
				}
			}
		}
		Set<ProfilerIdFeature> executedMethods = new HashSet<>();
		executedMethods.addAll(constructMethodIds(assemblies, traceMap.getCollection(LABEL_INLINED), logger, errorLocation));
		executedMethods.addAll(constructMethodIds(assemblies, traceMap.getCollection(LABEL_JITTED), logger, errorLocation));
		return executedMethods;
	}

	/** Parse a key/values map for the given low-level coverage report. */
	public static ListMap<String, String> keyValuesMapFor(String coverageReport, ILogger logger, String location) {
		ListMap<String, String> entries = new ListMap();
		for (String line : StringUtils.splitLines(coverageReport)) {
			if (!StringUtils.isEmpty(line) && !line.startsWith("//")) {
				// A line with no '=' or several '=' does not give two parts and is dropped
				// silently; "Jitted=" is dropped too, since split discards the trailing empty
				// part.
				String[] parts = EQUALS_REGEX.split(line);
				if (parts.length == 2) {
					entries.add(parts[0], parts[1]);
				}
			}
		}
		return entries;
	}

	/**
	 * Constructs method ids for each line in the given {@code methodInvocations}. If
	 * the assembly value of a method invocation is not present in the given
	 * assemblies the method will be ignored.
	 */
	private static List<ProfilerIdFeature> constructMethodIds(Map<String, String> assemblies,
			List<String> methodInvocations, ILogger logger, String location) {
		List<ProfilerIdFeature> methodIds = new ArrayList<>();
		if (methodInvocations == null) {
			return methodIds;
		}
		for (String methodInvocation : methodInvocations) {
			String[] parts = SEPARATOR_REGEX.split(methodInvocation);
			String assemblyToken;
			String methodToken;
			// For "3:100" the method token is "100"; for "3:7:100" the middle type token is
			// skipped and "100" is still used.
			if (parts.length == 2) {
				assemblyToken = parts[0];
				methodToken = parts[1];
			} else if (parts.length == 3) {
				assemblyToken = parts[0];
				methodToken = parts[2];
			} else {
				logger.warn("Expecting format like assembly:typetoken:methodtoken or assembly:methodtoken, "
						+ "but was: \"" + methodInvocation + "\" in " + location);
				continue;
			}
			// A null lookup means the assembly id was never listed, was malformed, or was rejected
			// by the filter, so the method is dropped without a warning.
			String containingAssembly = assemblies.get(assemblyToken);
			if (containingAssembly != null) {
				methodIds.add(new ProfilerIdFeature(containingAssembly, methodToken));
			}
		}
		return methodIds;
	}

	/** Creates a key from assemblyName and methodMetadataToken. */
	public static String createMethodKey(String assemblyName, String methodMetadataToken) {
		// For example ("Core.dll", "100") gives "Core.dll:100".
		return assemblyName + DotNetTraceUtils.KEY_SEPARATOR + methodMetadataToken;
	}

}
