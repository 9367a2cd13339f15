/*
 * Exposes the project's issue metric descriptors through the generic list service base, which
 * supplies the create, read, update and delete handling. The subclass only tells the base which
 * index to use, which key identifies a descriptor and which permission guards edits.
 */
package com.melnevo.service.issues;

import org.solmerio.engine.index.issue.IssueMetricDescriptor;
import org.solmerio.engine.index.issue.IssueMetricIndex;
import org.solmerio.engine.persistence.index.ValueIndexBase;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.base.SimpleValueIndexListServiceBase;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.permissions.UnauthorizedException;

/**
 * Allows to manage (i.e. CRUD) issue metrics.
 */
@ASolmeRioService(scopes = { ESolmeRioServiceScope.PROJECT }, id = "issue-metrics")
@ASolmeRioServiceDoc(description = "Allows to manage (i.e. CRUD) issue metrics.")
public class IssueMetricsService extends SimpleValueIndexListServiceBase<IssueMetricDescriptor> {

	/** Creates a new instance. */
	public IssueMetricsService() {
		super(IssueMetricDescriptor.class);
	}

	/** {@inheritDoc} */
	@Override
	protected ValueIndexBase<IssueMetricDescriptor> getIndex() throws StorageException {
		// Each call opens the project-scoped IssueMetricIndex, so the list is per project.
		return openProjectIndex(IssueMetricIndex.class, null);
	}

	/** {@inheritDoc} */
	@Override
	protected String getElementKey(IssueMetricDescriptor element) {
		// The descriptor name is the key, so two descriptors with the same name map to the same
		// entry in the index.
		return element.getName();
	}

	/** {@inheritDoc} */
	@Override
	protected void checkEditPermissions() throws StorageException, UnauthorizedException {
		// Edits require the issue-metric edit permission, which is separate from plain read
		// access.
		getPermissions().checkEditIssueMetrics();
	}

}
