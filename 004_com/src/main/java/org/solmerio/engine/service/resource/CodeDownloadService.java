/*
 * Answers a download request for one file of a project, optionally at a given commit. getCode maps
 * architecture paths back to plain uniform paths and turns the commit into a history option.
 * createResult then looks the path up in the binary element index and, if nothing is found there,
 * in the token element index. Binary content is sent back as raw bytes, while text content goes
 * out as an attachment named after the path's last segment.
 */
package org.solmerio.engine.service.resource;

import javax.ws.rs.Path;
import javax.ws.rs.core.Response;

import org.solmerio.engine.index.resource.BinaryElementIndex;
import org.solmerio.engine.index.resource.metrics.architecture.ArchitectureMetricsUtils;
import org.solmerio.engine.index.shared.TokenElementInfo;
import org.solmerio.engine.index.util.IndexUtils;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.service.api.ApiBase;
import org.solmerio.engine.service.error.InternalServiceException;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.lib.commons.uniformpath.UniformPath;
import org.solmerio.lib.commons.uniformpath.UniformPathCompatibilityUtil;

/**
 * API Service to download the source code of a file from a project as a download.
 */
@Path("api/projects/{project}/source-code-download/{uniformPath: .*}")
public class CodeDownloadService extends ApiBase implements CodeDownloadServiceApi {

	/** {@inheritDoc} */
	@Override
	public Response getCode(UniformPath uniformPath, String commit)
			throws ServiceException, StorageException {
		// Architecture paths carry a prefix, and stripping it and converting the rest lets the
		// same index lookups serve them.
		if (uniformPath.isArchitecturePath()) {
			uniformPath = UniformPathCompatibilityUtil
					.convert(ArchitectureMetricsUtils
							.removeArchitecturePathPrefix(uniformPath
									.toString()));
		}
		return createResult(uniformPath, determineHistoryOption(commit));
	}

	/** Creates the result for the given resource. */
	private Response createResult(UniformPath uniformPath,
			HistoryAccessOption historyOption) throws StorageException,
			InternalServiceException {
		// The binary index is tried first because a hit there is returned at once, so the token
		// index is not opened.
		byte[] binaryValue = (byte[]) openProjectIndex(
				BinaryElementIndex.class, historyOption).getValue(uniformPath);

		if (binaryValue != null) {
			return Response.ok(binaryValue, "application/octet-stream").build();
		}

		TokenElementInfo info = (TokenElementInfo) IndexUtils
				.openTokenElementIndex(getProjectStorageSystem(),
						historyOption).getValue(uniformPath);
		// A path found in neither index is reported as an internal error that names the path.
		if (info == null) {
			throw new InternalServiceException(
					"No code found for uniform path " + uniformPath);
		}

		String downloadedFileName = uniformPath.getLastSegment();
		return Response
				.ok(info.getText(), "application/octet-stream")
				.header("Content-Disposition",
						"attachment; filename=\"" + downloadedFileName + "\"")
				.build();
	}
}
