package com.melnevo.service.search.result;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.lib.commons.js_export.ExportToJavaScript;

/**
 * A harmonized data structure for all search hits that the client can display
 * in the search result page.
 */
@ExportToJavaScript
public class SearchResult {

	/** The title to be displayed in the search result list. */
	@JsonProperty("title")
	private final String title;

	/** The URL of the search result. */
	@JsonProperty("url")
	private final String url;

	/** The project the result is from. */
	@JsonProperty("project")
	private final String project;

	/** Additional search result specific info. */
	@JsonProperty("infos")
	protected final List<IResultInfo> infos = new ArrayList<>();

	/**
	 * Highlighted ranges; for code hits these are offsets into the whole file text.
	 */
	@JsonProperty("hits")
	private final List<SearchHitLocation> hits = new ArrayList<>();

	/**
	 * The 1-based line of the first code hit, or null when it was never set.
	 */
	@JsonProperty("firstSearchHitLine")
	private Integer firstSearchHitLine;

	public SearchResult(String title, String url, String project) {
		this.title = title;
		this.url = url;
		this.project = project;
	}

	public String getTitle() {
		return title;
	}

	public String getUrl() {
		return url;
	}

	public String getProject() {
		return project;
	}

	public void addInfo(IResultInfo info) {
		infos.add(info);
	}

	public void addHit(SearchHitLocation hit) {
		hits.add(hit);
	}

	public void setFirstSearchHitLine(Integer firstSearchHitLine) {
		this.firstSearchHitLine = firstSearchHitLine;
	}

	/**
	 * True when no highlight was added, as for path hits, commit hits, and results whose addHit is
	 * not called.
	 */
	public boolean hitsAreEmpty() {
		return hits.isEmpty();
	}
}
