/*
 * Holds, for one architecture component, the changed file paths and their change types together
 * with the spec items mapped to that component. It is serializable and maps to JSON through
 * Jackson, using the annotated constructor for reading and the annotated fields for writing. The
 * values are stored exactly as passed, with no copying or null checks. Only the type infos have a
 * getter; the other fields reach JSON through their field annotations alone.
 */
package com.melnevo.index.requirements_tracing.merge_request;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.wia.MelnevoIssue.MelnevoIssueId;
import com.melnevo.wia.MelnevoIssueTypeInfo;

import java.io.Serializable;
import java.util.List;
import java.util.Set;

import org.solmerio.engine.index.shared.ERepositoryChangeType;
import org.solmerio.lib.commons.js_export.ExportToTypeScript;

/**
 * The changed files of an architecture component together with the spec items mapped to that component.
 */
@ExportToTypeScript
public class ArchitectureComponentSpecItemDelta implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Each constant is shared by a field annotation and the matching creator parameter, so
	 * renaming one changes the JSON name for both writing and reading.
	 */
	private static final String ARCHITECTURE_NAME_JSON_PROPERTY_NAME = "architectureName";
	private static final String COMPONENT_NAME_JSON_PROPERTY_NAME = "componentName";
	private static final String FILE_UNIFORM_PATHS_JSON_PROPERTY_NAME = "fileUniformPaths";
	private static final String FILE_CHANGE_TYPES_JSON_PROPERTY_NAME = "fileChangeTypes";
	private static final String SPEC_ITEM_MAPPING_JSON_PROPERTY_NAME = "specItemMapping";
	private static final String MATCHED_SPEC_ITEM_TYPE_INFOS_JSON_PROPERTY_NAME = "matchedSpecItemTypeInfos";
	private static final String MATCHED_SPEC_ITEM_COUNT_JSON_PROPERTY_NAME = "matchedSpecItemCount";
	private static final String MATCHED_SPEC_ITEM_IDS_JSON_PROPERTY_NAME = "matchedSpecItemIds";

	@JsonProperty(ARCHITECTURE_NAME_JSON_PROPERTY_NAME)
	private final String architectureName;

	@JsonProperty(COMPONENT_NAME_JSON_PROPERTY_NAME)
	private final String componentName;

	@JsonProperty(FILE_UNIFORM_PATHS_JSON_PROPERTY_NAME)
	private final List<String> fileUniformPaths;

	@JsonProperty(FILE_CHANGE_TYPES_JSON_PROPERTY_NAME)
	private final Set<ERepositoryChangeType> fileChangeTypes;

	@JsonProperty(SPEC_ITEM_MAPPING_JSON_PROPERTY_NAME)
	private final String specItemMapping;

	@JsonProperty(MATCHED_SPEC_ITEM_TYPE_INFOS_JSON_PROPERTY_NAME)
	private final Set<MelnevoIssueTypeInfo> matchedSpecItemTypeInfos;

	/**
	 * As built by the mapper, this is the number of items the index returned, while the ids set
	 * holds the deduplicated evaluated ids, so the two are not forced to agree.
	 */
	@JsonProperty(MATCHED_SPEC_ITEM_COUNT_JSON_PROPERTY_NAME)
	private final int matchedSpecItemCount;
	
	@JsonProperty(MATCHED_SPEC_ITEM_IDS_JSON_PROPERTY_NAME)
	private final Set<MelnevoIssueId> matchedSpecItemIds;

	/**
	 * Jackson calls this constructor with the named properties; collections are kept by reference,
	 * so callers should not change them afterwards.
	 */
	@JsonCreator
	public ArchitectureComponentSpecItemDelta(
			@JsonProperty(ARCHITECTURE_NAME_JSON_PROPERTY_NAME) String architectureName,
			@JsonProperty(COMPONENT_NAME_JSON_PROPERTY_NAME) String componentName,
			@JsonProperty(FILE_UNIFORM_PATHS_JSON_PROPERTY_NAME) List<String> fileUniformPaths,
			@JsonProperty(FILE_CHANGE_TYPES_JSON_PROPERTY_NAME) Set<ERepositoryChangeType> fileChangeTypes,
			@JsonProperty(SPEC_ITEM_MAPPING_JSON_PROPERTY_NAME) String specItemMapping,
			@JsonProperty(MATCHED_SPEC_ITEM_TYPE_INFOS_JSON_PROPERTY_NAME) Set<MelnevoIssueTypeInfo> matchedSpecItemTypeInfos,
			@JsonProperty(MATCHED_SPEC_ITEM_COUNT_JSON_PROPERTY_NAME) int matchedSpecItemCount,
			@JsonProperty(MATCHED_SPEC_ITEM_IDS_JSON_PROPERTY_NAME) Set<MelnevoIssueId> matchedSpecItemIds) {
		this.architectureName = architectureName;
		this.componentName = componentName;
		this.fileUniformPaths = fileUniformPaths;
		this.fileChangeTypes = fileChangeTypes;
		this.specItemMapping = specItemMapping;
		this.matchedSpecItemTypeInfos = matchedSpecItemTypeInfos;
		this.matchedSpecItemCount = matchedSpecItemCount;
		this.matchedSpecItemIds = matchedSpecItemIds;
	}

	public Set<MelnevoIssueTypeInfo> getMatchedSpecItemTypeInfos() {
		return matchedSpecItemTypeInfos;
	}
}
