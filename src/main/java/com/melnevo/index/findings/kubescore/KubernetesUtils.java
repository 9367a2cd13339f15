/*
 * Static helpers for the kube-score checks that turn raw YAML-loaded objects into typed lists and
 * maps, read entity files and file text from the content cache, look up the configured kustomize
 * and helm executables, and start external processes. They also build parse log entries whose line
 * number is pulled from the error message, and recognise Chart and kustomization files by their
 * base name. The class holds no state beyond a precompiled pattern.
 */
package com.melnevo.index.findings.kubescore;

import com.melnevo.core.config.MelnevoSystemProperties;
import com.melnevo.core.log.parse.EParseLogOrigin;
import com.melnevo.core.log.parse.ParseLogEntry;
import com.melnevo.core.utils.YamlUtils;
import com.melnevo.index.findings.kubescore.entitites.KubernetesEntity;
import org.solmerio.engine.index.resource.TokenElementIndexCache;
import org.solmerio.engine.index.shared.TokenElementInfo;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.resource.util.UniformPathUtils;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;
import org.solmerio.lib.commons.io.ProcessUtils;
import org.solmerio.lib.commons.uniformpath.UniformPathCompatibilityUtil;

/** This utility class is responsible for Kubernetes-specific helper methods. */
public class KubernetesUtils {

	private static final Pattern LINE_NUMBER_PATTERN = Pattern.compile("(?i)line\\s+(\\d+)");

	static List<Map<String, Object>> convertToListMap(Object object) {
		// Null elements are dropped first; every other element must be a map, or convertToMap
		// throws IllegalArgumentException, as does any non-list input; Stream.toList gives an
		// unmodifiable list.
		if (object instanceof List<?> list) {
			return list.stream()
					.filter(Objects::nonNull)
					.map(KubernetesUtils::convertToMap)
					.toList();
		}
		throw new IllegalArgumentException("Object could not be cast to list map.");
	}

	/** Converts an object to a list of strings. */
	static List<String> convertToStringList(Object object) throws IllegalArgumentException {
		if (object instanceof List<?> list) {
			// Nulls are skipped, but a non-string element such as a YAML integer fails the cast
			// with ClassCastException rather than IllegalArgumentException.
			return list.stream()
					.filter(Objects::nonNull)
					.map(listElement -> (String) listElement)
					.toList();
		}
		throw new IllegalArgumentException("Object could not be cast to string list.");
	}
	
	/**
	 * Converts an object to a map of strings.
	 *
	 */
	static Map<String, Object> convertToMap(Object object) throws IllegalArgumentException {
		if (object instanceof Map<?, ?> map) {
			// Entries are copied shallowly into a new mutable HashMap; a non-string key, such as a
			// YAML integer key, fails the cast with ClassCastException.
			Map<String, Object> result = new HashMap<>();
			for (Map.Entry<?, ?> mapEntry : map.entrySet()) {
				result.put((String) mapEntry.getKey(), mapEntry.getValue());
			}
			return result;
		}
		throw new IllegalArgumentException("Object could not be cast to string map.");
	}

	/**
	 * Method to bundle the whole parsing logic into one function.
	 */
	public static @Nullable KubernetesEntity readEntityContent(String uniformPath, String entityContent) {
		return YamlUtils.readFileContent(uniformPath, entityContent, KubernetesEntity.class);
	}

	/**
	 * Loads the kustomize executable from the system properties.
	 */
	public static String loadConfiguredKustomizeExe() {
		return MelnevoSystemProperties.KUSTOMIZE_EXE_PATH.getValue();
	}

	/**
	 * Loads the helm executable from the system properties.
	 */
	public static String loadConfiguredHelmExe() {
		return MelnevoSystemProperties.HELM_EXE_PATH.getValue();
	}

	/**
	 * Creates a parse log entry from the given error message.
	 */
	public static ParseLogEntry createParseLogEntry(String errorMessage, String uniformPath,
													CommitDescriptor schedulingCommit) {
		Matcher matcher = LINE_NUMBER_PATTERN.matcher(errorMessage);
		// Only the first "line N" match counts; with no match the entry keeps 0, and digits too
		// long for an int make parseInt throw NumberFormatException.
		int lineNumber = 0; // this represents the 0th, i.e., any line
		if (matcher.find()) {
			lineNumber = Integer.parseInt(matcher.group(1));
		}
		return new ParseLogEntry(EParseLogOrigin.KUBE_SCORE, errorMessage, uniformPath, schedulingCommit,
				lineNumber);
	}

	public static String getContentForUniformPath(String uniformPath, TokenElementIndexCache contentIndexCache) throws StorageException {
		// The path is converted before lookup, and a path missing from the cache is rejected by
		// the assertion instead of yielding null text.
		TokenElementInfo value = contentIndexCache.getTokenElementInfo(UniformPathCompatibilityUtil.convert(uniformPath));
		CCSMAssert.isNotNull(value, "No token element found for uniform path" + uniformPath);
		return value.getText();
	}

	public static ProcessUtils.ExecutionResult executeKubernetesProcess(List<String> commands) throws IOException {
		// Same as the two-argument overload with a null input.
		return executeKubernetesProcess(commands, null);
	}

	public static ProcessUtils.ExecutionResult executeKubernetesProcess(List<String> commands, @Nullable String input) throws IOException {
		return ProcessUtils.execute(new ProcessBuilder(commands), input, 600);
	}

	public static boolean isHelmChart(String uniformPath) {
		return isExpectedResourceType(uniformPath, "Chart");
	}

	public static boolean isKustomization(String uniformPath) {
		return isExpectedResourceType(uniformPath, "kustomization");
	}

	private static boolean isExpectedResourceType(String uniformPath, String expectedFileNameWithoutExtension) {
		// The element name minus its extension must equal the expected name exactly and
		// case-sensitively, so "Chart.yaml" and "Chart.yml" match while "chart.yaml" or
		// "values.yaml" do not.
		return FileSystemUtils.getFilenameWithoutExtension(UniformPathUtils.getElementName(uniformPath)).equals(expectedFileNameWithoutExtension);
	}

}
