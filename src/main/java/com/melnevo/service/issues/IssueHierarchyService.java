/*
 * Returns the ancestors and descendants of one issue as a nested tree for a project-scoped GET
 * request. process loads the requested issue from the project's IssueIndex and climbs parent ids
 * up to the top-most issue it can find, collecting the ids it passes. It then calls
 * getChildrenOfIssue on that top issue, which queries for each issue's children and recurses, so
 * the whole subtree below the top is built depth-first. The result is an IssueHierarchy tree whose
 * root alone carries the list of ancestor ids, and it is serialized to the response.
 */
package com.melnevo.service.issues;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.index.issues.IssueIndex;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.index.shared.MelnevoIssue;
import org.solmerio.engine.persistence.index.keyed.query.error.QueryCompilationException;
import org.solmerio.engine.persistence.index.keyed.query.error.QueryParsingException;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.base.SolmeRioServiceBase;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDoc;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.error.BadRequestException;
import org.solmerio.engine.service.error.InternalServiceException;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.issue.IssueMetricQueryUtils;
import org.solmerio.engine.service.shared.EHttpMethod;
import org.solmerio.lib.commons.js_export.ExportToJavaScript;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Service that returns all ancestors and all descendants of an issue
 *
 * @see SolmeRioServiceBase
 */
@ASolmeRioService(id = "issue-hierarchy/", scopes = ESolmeRioServiceScope.PROJECT) //$NON-NLS-1$
@ASolmeRioServiceDoc(description = "Returns the hierarchy of issues the given issue is part of.")
@ASolmeRioServiceMethodDoc(method = EHttpMethod.GET, returnValue = "IssueHierarchyElement", description = "Root element of the issue hierarchy of the requested issue.")
@SuppressWarnings("common-java:DuplicatedBlocks")
public class IssueHierarchyService extends SolmeRioServiceBase {

	private static final String ISSUE_QUERY_PARAMETER_PARENT = "parent";

	/** {@inheritDoc} */
	@Override
	public HttpResult process(HttpQuery query) throws StorageException, ServiceException {

		// Read access to the current project is checked before anything is looked up, so a caller
		// without it gets no information about whether the issue exists.
		getPermissions().checkReadCurrentProject();

		// The request target is the issue id; a null or empty target is rejected as a bad request
		// before the index is opened.
		String issueId = query.getTarget();
		if (StringUtils.isEmpty(issueId)) {
			throw new BadRequestException(
					"No issue id provided: To look up the hierarchy of an issue, an issue id has to be provided.");
		}

		IssueIndex issueIndex = openProjectIndex(IssueIndex.class, null);
		MelnevoIssue originatingIssue = issueIndex.getValue(issueId);
		if (originatingIssue == null) {
			throw new BadRequestException("For the provided issue id, no issue was found.");
		}

		// Ancestor ids in the order they are reached, from nearest parent to top-most root,
		// excluding the requested issue; for C with parent B with parent A the list is [B, A], and
		// an issue without a parent gives an empty list.
		List<String> allParentIssueIds = new ArrayList<>();
		// First, find all parents of the given issue
		while (!StringUtils.isEmpty(originatingIssue.getParentId())) {
			MelnevoIssue current = issueIndex.getValue(originatingIssue.getParentId());
			// A parent id that the index cannot resolve ends the climb early, so the last issue
			// that was found becomes the root of the returned tree.
			if (current == null) {
				getLogger().warn("Did not find parent issue " + originatingIssue.getParentId() + " of issue " + originatingIssue.getId() + ". Maybe connection problems during issue retrieval occurred?");
				break;
			}
			// originatingIssue is reused as the cursor, so after the loop it holds the top-most
			// issue found, not the one requested.
			originatingIssue = current;
			allParentIssueIds.add(originatingIssue.getId());
		}

		// Then, build the hierarchy of all descendants starting at the top-most parent found.
		IssueHierarchy result = new IssueHierarchy(
				originatingIssue,
				getChildrenOfIssue(originatingIssue, issueIndex),
				allParentIssueIds
		);

		return serializeObjectToHttp(result, query);
	}

	/**
	 * Builds the list of child subtrees of one issue by running an issue query for direct children
	 * and recursing into each child, so the call returns only once the whole subtree is built and
	 * costs one query per issue in it; an issue without children yields an empty list.
	 */
	private List<IssueHierarchy> getChildrenOfIssue(MelnevoIssue issue, IssueIndex issueIndex) throws StorageException, ServiceException {
		// Find all children and perform recursion on them, to build the full (sub-) hierarchy.
		// Note that an issue might not have any children, in which case an empty list is returned.
		List<String> childrenIssueIds;
		try {
			// The filter has the form parent='<id>', so for issue A the query is parent='A' and
			// returns the ids of issues whose parent field is A.
			childrenIssueIds = IssueMetricQueryUtils.runIssueQueryNow(
					ISSUE_QUERY_PARAMETER_PARENT + "='" + issue.getId() + "'",
					getProjectStorageSystem(), getGlobalStorageSystem(),
					getUser()
			);
		} catch (QueryParsingException | QueryCompilationException e) {
			// Parse or compile errors of this generated query are reported as an internal service
			// error, since the client did not write the query.
			throw new InternalServiceException("Failed fetching issue hierarchy.", e);
		}

		List<IssueHierarchy> children = new ArrayList<>();
		// Each child is loaded from the same index and expanded before the next sibling, so the
		// tree is built depth-first in the order the query returned the ids.
		for (String childIssueId: childrenIssueIds) {
			MelnevoIssue childIssue = issueIndex.getValue(childIssueId);
			children.add(new IssueHierarchy(
					childIssue,
					getChildrenOfIssue(childIssue, issueIndex)
			));
		}
		return children;
	}

	/**
	 * Data container for hierarchies. Contains all the information to create a hierarchy element and its nesting,
	 * even if the element does not have any ancestors or descendants.
	 */
	@ExportToJavaScript
	static
	class IssueHierarchy {
		/**
		 * The same name constants are used on the fields and on the JsonCreator parameters, so
		 * serialized JSON and deserialization use matching property names.
		 */
		private static final String ID_PROPERTY = "id";
		private static final String SUBJECT_PROPERTY = "subject";
		private static final String CHILDREN_PROPERTY = "children";
		private static final String STATUS_PROPERTY = "status";
		private static final String PATH_TO_ISSUE_OF_INTEREST_PROPERTY = "pathToIssueOfInterest";

		@JsonProperty(ID_PROPERTY)
		final String id;

		@JsonProperty(SUBJECT_PROPERTY)
		private final String subject;

		@JsonProperty(STATUS_PROPERTY)
		private final String status;

		@JsonProperty(CHILDREN_PROPERTY)
		private List<IssueHierarchy> children;

		/**
		 * Set only on the root built in process; nested elements get null here.
		 */
		@JsonProperty(PATH_TO_ISSUE_OF_INTEREST_PROPERTY)
		private final List<String> pathToIssueOfInterest;

		/**
		 * Used for descendants, passing null for the path to the issue of interest.
		 */
		public IssueHierarchy(MelnevoIssue issue, List<IssueHierarchy> children) {
			this(issue, children, null);
		}

		public IssueHierarchy(MelnevoIssue issue, List<IssueHierarchy> children, List<String> pathToIssueOfInterest) {
			this.id = issue.getId();
			this.subject = issue.getSubject();
			this.status = issue.getStatus();
			this.children = children;
			this.pathToIssueOfInterest = pathToIssueOfInterest;
		}

		/**
		 * Lets Jackson rebuild an element from its JSON properties, including nested children,
		 * without a MelnevoIssue.
		 */
		@JsonCreator
		public IssueHierarchy(@JsonProperty(ID_PROPERTY) String id,
							  @JsonProperty(SUBJECT_PROPERTY) String subject,
							  @JsonProperty(STATUS_PROPERTY) String status,
							  @JsonProperty(CHILDREN_PROPERTY) List<IssueHierarchy> children,
							  @JsonProperty(PATH_TO_ISSUE_OF_INTEREST_PROPERTY) List<String> pathToIssueOfInterest) {
			this.id = id;
			this.subject = subject;
			this.status = status;
			this.children = children;
			this.pathToIssueOfInterest = pathToIssueOfInterest;
		}
	}
}
