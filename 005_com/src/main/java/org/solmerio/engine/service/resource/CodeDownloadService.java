/*
 * Serves the stored content of one element of the current project, chosen by the path after the
 * service id, at the requested point in history. process checks read access to the project, cleans
 * the path and strips any architecture prefix. createResult then looks first in the binary element
 * index and returns those bytes as an octet stream. Only if no binary value exists does it fall
 * back to the token element index and return the element's text with a file download header. A
 * path found in neither index fails with an internal service exception.
 */
package org.solmerio.engine.service.resource;

import org.solmerio.engine.index.resource.BinaryElementIndex;
import org.solmerio.engine.index.resource.TokenElementIndex;
import org.solmerio.engine.index.resource.metrics.architecture.ArchitectureMetricsUtils;
import org.solmerio.engine.index.shared.TokenElementInfo;
import org.solmerio.engine.index.util.IndexUtils;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.resource.util.UniformPathUtils;
import org.solmerio.engine.service.base.SolmeRioServiceBase;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDoc;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.error.InternalServiceException;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.shared.EHttpMethod;
import org.solmerio.engine.service.shared.EMimeType;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * This service allows downloading the source code of one SolmeRio element.
 * 
 * It can be queried as {@code /source-code-download/<uniformPath>}.
 */
@ASolmeRioService(id = "source-code-download", scopes = { ESolmeRioServiceScope.PROJECT })
@ASolmeRioServiceDoc(description = "Allows downloading the source code of a file.")
@ASolmeRioServiceMethodDoc(method = EHttpMethod.GET, returnValue = "A download of the file.", description = "Starts"
		+ " a download of the file with the uniform path given after the slash")
public class CodeDownloadService extends SolmeRioServiceBase {

	/** {@inheritDoc} */
	@Override
	public HttpResult process(HttpQuery query) throws ServiceException, StorageException {
		getPermissions().checkReadCurrentProject();

		// Stripping the trailing slash makes a target ending in '/' look up the same key as the
		// one without it.
		String uniformPath = StringUtils.stripSuffix(UniformPathUtils.cleanPath(query.getTarget()), "/");

		// Architecture artifact paths are reduced to the plain element path before either index is
		// queried.
		if (ArchitectureMetricsUtils.isArchitectureArtifactPath(uniformPath)) {
			uniformPath = ArchitectureMetricsUtils.removeArchitecturePathPrefix(uniformPath);
		}

		return createResult(uniformPath, determineHistoryOption(query));
	}

	/** Creates the result */
	private HttpResult createResult(String uniformPath, HistoryAccessOption historyOption) throws StorageException,
			InternalServiceException {

		// Binary elements take precedence, so a non-null value here ends the lookup without
		// opening the token index.
		byte[] binaryValue = openProjectIndex(BinaryElementIndex.class, historyOption).getValue(uniformPath);
		if (binaryValue != null) {
			return new HttpResult(EMimeType.OCTET_STREAM, binaryValue);
		}

		TokenElementIndex index = IndexUtils.openTokenElementIndex(getProjectStorageSystem(), historyOption);
		TokenElementInfo info = index.getValue(uniformPath);
		if (info == null) {
			throw new InternalServiceException("No code found for uniform path " + uniformPath);
		}
		// The download file name is the element name alone, not the whole uniform path.
		String downloadedFileName = UniformPathUtils.getElementName(uniformPath);
		return createTextResult(info.getText(), HttpResult.getUnsafeFileDownloadHeader(downloadedFileName));

	}

}
