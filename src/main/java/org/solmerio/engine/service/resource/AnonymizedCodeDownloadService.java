/*
 * Serves a project file's anonymized token representation as a text download named after the last
 * element of its path. The request target is cleaned and stripped of a trailing slash to form the
 * uniform path, which keys a lookup in the token element index at the history point the query
 * selects. Architecture paths are refused with a bad request. Otherwise the element is rendered
 * through TokenElementDebugService in its anonymized representation.
 */
package org.solmerio.engine.service.resource;

import org.solmerio.engine.index.resource.TokenElementIndex;
import org.solmerio.engine.index.resource.metrics.architecture.ArchitectureMetricsUtils;
import org.solmerio.engine.index.shared.TokenElementInfo;
import org.solmerio.engine.index.util.IndexUtils;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.resource.util.UniformPathUtils;
import org.solmerio.engine.service.base.SolmeRioServiceBase;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDoc;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.error.BadRequestException;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.shared.EHttpMethod;
import org.solmerio.lib.commons.string.StringUtils;

/** Service delivering anonymized source code with the file's original name. */
@ASolmeRioService(id = "anonymized-source-code-download", scopes = ESolmeRioServiceScope.PROJECT)
@ASolmeRioServiceDoc(description = "Allows downloading the anonymized source code of a file. This does not work for architecture paths.")
@ASolmeRioServiceMethodDoc(method = EHttpMethod.GET, returnValue = "A download of the anonymized file.", description = "Starts a download of the file with the uniform path given after the slash")
public class AnonymizedCodeDownloadService extends SolmeRioServiceBase {

	/** {@inheritDoc} */
	@Override
	public HttpResult process(HttpQuery query) throws ServiceException, StorageException {
		// The read permission check runs first, so a caller without access to the current project
		// fails before any index is opened.
		getPermissions().checkReadCurrentProject();
		// stripSuffix removes one trailing slash, so a target such as "src/a/Foo.java/" still
		// yields the key "src/a/Foo.java".
		String uniformPath = StringUtils.stripSuffix(UniformPathUtils.cleanPath(query.getTarget()), "/");
		// determineHistoryOption(query) decides which version of the token element index is read.
		TokenElementIndex index = IndexUtils.openTokenElementIndex(getProjectStorageSystem(),
				determineHistoryOption(query));
		TokenElementInfo element = index.getValue(uniformPath);

		// Any path recognized as an architecture artifact ends the request with a bad request
		// error instead of content.
		if (ArchitectureMetricsUtils.isArchitectureArtifactPath(uniformPath)) {
			throw new BadRequestException("This does not work for architecture paths");
		}

		String content = TokenElementDebugService.buildRepresentation(element,
				TokenElementDebugService.ERepresentation.ANONYMIZED);

		// The last path element becomes the download name, e.g. "Foo.java" for "src/a/Foo.java".
		String downloadedFileName = UniformPathUtils.getElementName(uniformPath);

		// The anonymized content is sent as a text result together with a header that offers it as
		// a file download under that name.
		return createTextResult(content, HttpResult.getUnsafeFileDownloadHeader(downloadedFileName));
	}

}
