/*
 * Binds the query parameters of a task request onto fields through JAX-RS @QueryParam and
 * documents each with a Swagger @Parameter. The fields carry sorting, filtering, paging and detail
 * options and are read back only through the getters, as nothing here sets them after binding.
 */
package com.melnevo.service.tasks;

import io.swagger.v3.oas.annotations.Parameter;

import java.util.List;

import javax.ws.rs.DefaultValue;
import javax.ws.rs.QueryParam;

import org.solmerio.engine.service.shared.data.ETaskStatus;

/** Query representation in Task Service Requests */
public class TaskServiceQueryOptions {

	/** Parameter describing the assignee filter to be given. Multiple users are allowed. */
	protected static final String ASSIGNEE_PARAMETER_NAME = "assignee";

	/** Parameter describing the author filter to be given. Multiple users are allowed. */
	protected static final String AUTHOR_PARAMETER_NAME = "author";
	/**
	 * An absent sort-by is filled with the text ID and converted, so the field holds an
	 * ETaskSortProperty rather than null in that case.
	 */
	@QueryParam("sort-by")
	@DefaultValue("ID")
	@Parameter(description = "Specifies the field to sort tasks by.")
	private ETaskSortProperty sortBy;
	/**
	 * Named status here, while TaskServiceFilterBase reads statuses; each repeated parameter adds
	 * one element, and an absent one gives an empty list under JAX-RS rules.
	 */
	@QueryParam("status")
	@Parameter(description = "Task status filter")
	private List<ETaskStatus> statuses;
	@QueryParam("tag")
	@Parameter(description = "Task tag filter")
	private List<String> tags;
	@QueryParam("assignee")
	@Parameter(description = "Task assignee filter")
	private List<String> assignees;
	@QueryParam("author")
	@Parameter(description = "Task author filter")
	private List<String> authors;
	@QueryParam("sort-order")
	@DefaultValue("ASCENDING")
	@Parameter(description = "Specifies the sort order of requested tasks. One of ascending or descending")
	private ETaskSortOrder sortOrder;
	/**
	 * Without a default value, an absent max leaves the int at 0, the value the description maps
	 * to returning all results.
	 */
	@QueryParam("max")
	@Parameter(description = "Limits the number of tasks returned to the given number. 0 means that all results "
			+ "should be returned.")
	private int maxResultCount;
	/**
	 * An absent start is 0, so results begin at the first task.
	 */
	@QueryParam("start")
	@Parameter(description = "Specifies start index of requested tasks." +
			"The tasks returned will start from this index (0 based).")
	private int startIndex;

	@QueryParam("details")
	@DefaultValue("false")
	@Parameter(description = "Defines whether details (list of findings, discussion history) are retrieved. " +
			"This can be used to reduce the amount of data transferred when retrieving all tasks.)")
	private boolean details;

	public ETaskSortProperty getSortBy() {
		return sortBy;
	}

	public List<ETaskStatus> getStatuses() {
		return statuses;
	}

	public List<String> getTags() {
		return tags;
	}

	public List<String> getAssignees() {
		return assignees;
	}

	public List<String> getAuthors() {
		return authors;
	}

	public ETaskSortOrder getSortOrder() {
		return sortOrder;
	}

	public int getMaxResultCount() {
		return maxResultCount;
	}

	public int getStartIndex() {
		return startIndex;
	}

	public boolean isDetailsRequested() {
		return details;
	}
}
