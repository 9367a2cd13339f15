package com.melnevo.service.search.result;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.lib.commons.js_export.ExportToJavaScript;

/**
 * A {@link SearchResult} for issue hits.
 * <p>
 * Keeps track of the hits separately for the subject and the description.
 * Description hits are offset by the length of the subject (plus one separator
 * character), so they are relative to the start of the description.
 */
@ExportToJavaScript
public class IssueSearchResult extends SearchResult {

	@JsonProperty("subjectHits")
	private final List<SearchHitLocation> subjectHits = new ArrayList<>();

	@JsonProperty("descriptionHits")
	private final List<SearchHitLocation> descriptionHits = new ArrayList<>();

	@JsonProperty("subjectLength")
	private final int subjectLength;

	public IssueSearchResult(String title, String url, String project, int subjectLength) {
		super(title, url, project);
		this.subjectLength = subjectLength;
	}

	@Override
	public void addInfo(IResultInfo info) {
		infos.add(info);
	}

	@Override
	public void addHit(SearchHitLocation hit) {
		// An offset equal to subjectLength is still counted as a subject hit. Example: with
		// subject length 10, offset 15 becomes description offset 4.
		if (hit.getOffset() > subjectLength) {
			descriptionHits.add(new SearchHitLocation(hit.getOffset() - subjectLength - 1, hit.getLength()));
		} else {
			subjectHits.add(hit);
		}
	}
}
