/*
 * Supplies the ETag fragment from the analysis progress index, so a cached response's tag changes
 * whenever the stored analysis state tag changes.
 */
package org.solmerio.engine.service.api.cache.etag.contributor;

import javax.ws.rs.container.ContainerRequestContext;

import org.solmerio.engine.index.run.progress.AnalysisProgressIndex;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.core.ISolmeRioServiceInfo;

/**
 * An ETag contributor that reads the analysis state ETag from the {@link AnalysisProgressIndex}.
 */
public class AnalysisStateContributor implements IETagContributor {

	/** {@inheritDoc} */
	@Override
	public String generateETagFragment(ContainerRequestContext requestContext, ISolmeRioServiceInfo serviceInfo)
			throws StorageException {
		// The index is opened through the project storage system with a null second argument, and
		// each call opens it again.
		AnalysisProgressIndex index = serviceInfo.getProjectStorageSystem()
				.openProjectIndex(AnalysisProgressIndex.class, null);
		return index.getAnalysisStateEtag();
	}
}
