package com.melnevo.service.audit.exceptions_hierarchy;

import java.util.ArrayList;

import org.solmerio.lib.commons.collections.Pair;

/**
 * This class specializes {@link ExporterExceptionsDot} for the C# programming language
 */
public class ExporterCSharpExceptionsDot extends ExporterExceptionsDot {

	@Override
	@SuppressWarnings("unchecked")
	protected ArrayList<Pair<String, String>> exportAPIExceptionHierarchy() {
		ArrayList<Pair<String, String>> result = new ArrayList<>();

		// Generate the edges representing the exceptions hierarchy. The first
		// elements of the pairs represents the exception while the last elements
		// represent the parent exceptions
		result.add(new Pair<>("System.SystemException", "System.Exception"));
		result.add(new Pair<>("System.ApplicationException", "System.Exception"));

		return result;
	}
}
