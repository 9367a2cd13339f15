package com.melnevo.service.testgap.method_history;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;
import java.util.SortedSet;

import org.solmerio.lib.commons.js_export.ExportToJavaScript;

/** Wrapper for method history entries. */
@ExportToJavaScript
public class MethodHistoryEntriesWrapper {

	/** A set of {@link UserResolvedMethodHistoryEntry}s. */
	@JsonProperty(value = "methodEntries")
	private final SortedSet<UserResolvedMethodHistoryEntry> methodEntries;

	/** A list of the names of projects used for annotating the method history entries. */
	@JsonProperty(value = "crossAnnotationProjects")
	private final List<String> crossAnnotationProjects = new ArrayList<>();

	/** Constructor */
	public MethodHistoryEntriesWrapper(SortedSet<UserResolvedMethodHistoryEntry> methodEntries) {
		// The given set is stored as is, so its ordering is what gets serialized; the
		// cross-annotation project list stays empty.
		this.methodEntries = methodEntries;
	}

	/** Constructor with the list of cross-annotation projects */
	public MethodHistoryEntriesWrapper(SortedSet<UserResolvedMethodHistoryEntry> methodEntries,
									   List<String> crossAnnotationProjects) {
		this.methodEntries = methodEntries;
		// Entries are copied into the wrapper's own list, so later changes to the caller's list
		// are not reflected here.
		this.crossAnnotationProjects.addAll(crossAnnotationProjects);
	}

	/** Returns the set of {@link UserResolvedMethodHistoryEntry}s. */
	public SortedSet<UserResolvedMethodHistoryEntry> getMethodEntries() {
		return methodEntries;
	}

	/** Returns the list of the names of projects used for annotating the method history entries. */
	public List<String> getCrossAnnotationProjects() {
		return crossAnnotationProjects;
	}
}
