package com.melnevo.index.migration.v48_external_analysis_result.migrated;

import com.melnevo.index.migration.ClassNameMigrator;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Collection of multiple {@link MigratedV48ExternalAnalysisResult}s. */
public class MigratedV48ExternalAnalysisResults implements Serializable {

	/** Version for serialization. */
	private static final long serialVersionUID = 1;

	/** The individual results, grouped by serialized class name. */
	private final Map<String, List<MigratedV48ExternalAnalysisResult<?>>> results;

	/**
	 * Creates a collection.
	 */
	public MigratedV48ExternalAnalysisResults() {
		this.results = new HashMap<>();
	}

	/**
	 * Adds a single result to this collection.
	 */
	public void addResult(MigratedV48ExternalAnalysisResult<?> result,
			ClassNameMigrator classNameMigrator) {
		// Grouping uses the class name under which the result is serialized, not the Java runtime
		// name.
		String className = classNameMigrator
				.getSerializedClassName(result.getClass());
		// The list is created once per class name; later results of the same class are appended to
		// it.
		results.putIfAbsent(className, new ArrayList<>());
		results.get(className).add(result);
	}

	/** Returns <code>true</code> if no results are in this collection. */
	public boolean isEmpty() {
		// The map only gains keys through addResult, so empty means no result has been added.
		return results.isEmpty();
	}

}
