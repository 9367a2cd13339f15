package org.solmerio.engine.index.dependencies.hana_view;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.solmerio.engine.core.core.SolmeRioException;

/** Methods to map Hana Identifiers and Ids to qualified Type Names */
abstract class HanaViewDependenciesUtils {

	/** Pattern to parse uniform paths of old style Hana views */
	private static final Pattern UNIFORM_PATH_PATTERN = Pattern
			.compile("(?<path>.*/)(?<name>[^/]+)\\.(?<type>[^/.]+)$");

	/** Pattern to parse resource URIs. */
	private static final Pattern RESOURCE_URI_VIEW_PATTERN = Pattern
			.compile("/(?<path>[^/]+/)(?<typeAndName>[^/]+/[^/]+)");

	/**
	 * Pattern to parse table IDs. Parsed string looks like (with the slash
	 * being optional):
	 *
	 * <pre>
	 *   (schema/)projectId.table::tableName
	 * </pre>
	 */
	private static final Pattern TABLE_ID_PATTERN = Pattern
			.compile("^(.*\\$+)?(?<path>.*?)\\.table::(?<name>.*?)\\$*$");

	/**
	 * Transform a resource URI to a qualified type name.
	 * 
	 * @throws SolmeRioException
	 *             If parsing the resourceUri fails.
	 */
	static String resourceUriToTypeName(String resourceUri)
			throws SolmeRioException {
		// matches() needs the whole URI to be "/seg/seg/seg", e.g. "/pkg/calculationviews/V"
		// becomes "pkg.calculationviews.V".
		Matcher m = RESOURCE_URI_VIEW_PATTERN.matcher(resourceUri);

		if (!m.matches()) {
			throw new SolmeRioException("Cannot create dependency, resource URI "
					+ resourceUri + " does not match "
					+ RESOURCE_URI_VIEW_PATTERN.pattern());
		}
		return (m.group("path").replace('/', '.')
				+ m.group("typeAndName").replace('/', '.'));
	}

	/**
	 * Transform a uniform path to a qualified type name.
	 * 
	 * @throws SolmeRioException
	 *             If parsing the uniform path fails.
	 */
	static String uniformPathToTypeName(String uniformPath)
			throws SolmeRioException {
		// The path must contain a slash. "a/b/V.calculationview" becomes "a.b.calculationviews.V".
		// The extension is pluralized with "s".
		Matcher m = UNIFORM_PATH_PATTERN.matcher(uniformPath);

		if (!m.matches()) {
			throw new SolmeRioException("Cannot create dependency, uniform path "
					+ uniformPath + " does not match "
					+ UNIFORM_PATH_PATTERN.pattern());
		}
		return (m.group("path").replace('/', '.') + m.group("type") + "s."
				+ m.group("name"));
	}

	/**
	 * Transform a table ID to a qualified type name. If the ID cannot be
	 * parsed, returns the ID itself if standard tables are included, otherwise
	 * null.
	 */
	static String tableIdToTypeName(String tableId,
			boolean includeStandardTables) {
		// A prefix ending in '$' and any trailing '$' are dropped. "S/p.table::T" becomes
		// "S.p.table.T".
		Matcher m = TABLE_ID_PATTERN.matcher(tableId);

		if (!m.matches()) {
			if (includeStandardTables) {
				// IDs without ".table::", such as schema-qualified standard tables, are passed
				// through unchanged.
				return tableId;
			}
			return null;
		}
		return (m.group("path").replace('/', '.') + ".table."
				+ m.group("name"));
	}
}
