/*
 * Serves the original content of a project file as a binary download over a JAX-RS path that takes
 * the project and any uniform path. getCode maps an architecture path to a plain source path by
 * removing its architecture prefix, resolves the commit to a history option, and passes both to
 * createResult. createResult prefers the binary element index and falls back to the text from the
 * token element index. It fails with an internal service error when neither index holds the path.
 */
package org.solmerio.engine.service.resource;

import javax.ws.rs.Path;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.solmerio.engine.index.resource.BinaryElementIndex;
import org.solmerio.engine.index.resource.TokenElementIndex;
import org.solmerio.engine.index.resource.metrics.architecture.ArchitectureMetricsUtils;
import org.solmerio.engine.index.shared.TokenElementInfo;
import org.solmerio.engine.index.shared.UnresolvedCommitDescriptor;
import org.solmerio.engine.index.util.IndexUtils;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.service.api.ApiBase;
import org.solmerio.engine.service.error.InternalServiceException;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.lib.commons.uniformpath.UniformPath;
import org.solmerio.lib.commons.uniformpath.UniformPathCompatibilityUtil;

/** Service delivering original file content. */
@Path("api/projects/{project}/source-code-download/{uniformPath: .*}")
public class CodeDownloadService extends ApiBase implements CodeDownloadServiceApi {

	/** {@inheritDoc} */
	@Override
	public Response getCode(UniformPath uniformPath, UnresolvedCommitDescriptor commit)
			throws ServiceException, StorageException {
		// The architecture prefix is removed on the string form and the result is converted back
		// to a UniformPath, so both index lookups below use the plain source path.
		if (uniformPath.isArchitecturePath()) {
			uniformPath = UniformPathCompatibilityUtil
					.convert(ArchitectureMetricsUtils.removeArchitecturePathPrefix(uniformPath.toString()));
		}

		// The commit from the "t" query parameter selects which version of the indexes is read.
		return createResult(uniformPath, determineHistoryOption(commit));
	}

	/**
	 * Creates the original code as a result for a given element of the given history.
	 * 
	 * @param uniformPath
	 *            uniform path of wanted element
	 * @param historyOption
	 *            describes which version should be used.
	 */
	private Response createResult(UniformPath uniformPath, HistoryAccessOption historyOption)
			throws StorageException, InternalServiceException {
		// The binary index is checked first, so files stored as binary are returned byte for byte
		// and never go through the token index.
		BinaryElementIndex binaryIndex = openProjectIndex(BinaryElementIndex.class, historyOption);
		byte[] binaryValue = binaryIndex.getValue(uniformPath);
		if (binaryValue != null) {
			// Binary content is returned without a Content-Disposition header, unlike the text
			// branch below.
			return Response.ok(binaryValue, MediaType.APPLICATION_OCTET_STREAM).build();
		}

		// This is reached only when the binary index has no value for the path.
		TokenElementIndex index = IndexUtils.openTokenElementIndex(getProjectStorageSystem(), historyOption);
		TokenElementInfo info = index.getValue(uniformPath);
		// A null here means neither index knows the path, and it is reported as an internal
		// service error.
		if (info == null) {
			throw new InternalServiceException("No code found for uniform path " + uniformPath);
		}
		// The last segment names the download, e.g. "Foo.java" for "src/Foo.java".
		String downloadedFileName = uniformPath.getLastSegment();
		// The text is sent as an octet stream with an attachment disposition, so the client saves
		// it as a file instead of showing it.
		return Response.ok(info.getText(), MediaType.APPLICATION_OCTET_STREAM)
				.header("Content-Disposition", "attachment; filename=\"" + downloadedFileName + "\"")
				.build();
	}
}
