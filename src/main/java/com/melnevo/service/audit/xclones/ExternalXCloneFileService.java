/*
 * Returns a file's text together with token information for display. The request target is used
 * directly as a file system path, read as UTF-8, and wrapped in a FormattedTokenElementInfo whose
 * language is derived from that same path. Access needs the same admin and audit license check as
 * the other external clone services, followed by a GET-only method check. A read failure is
 * reported as a BadRequestException.
 */
package com.melnevo.service.audit.xclones;

import eu.galriro.check.framework.scanner.ELanguage;

import java.io.File;
import java.io.IOException;

import org.solmerio.engine.index.resource.FormattedTokenElementInfo;
import org.solmerio.engine.index.shared.TokenElementInfo;
import org.solmerio.engine.service.base.SolmeRioServiceBase;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDoc;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.doc.ESolmeRioServiceType;
import org.solmerio.engine.service.error.BadRequestException;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.shared.EHttpMethod;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;

/**
 * Service that allows reading of arbitrary files from disk, along with their
 * AST. This is needed for displaying contents of external clone classes.
 */
@ASolmeRioService(id = "external-x-clone-file",

		scopes = { ESolmeRioServiceScope.GLOBAL }, type = ESolmeRioServiceType.CORE)
@ASolmeRioServiceDoc(description = "Service returning a file from disk.")
@ASolmeRioServiceMethodDoc(method = EHttpMethod.GET, returnValue = "TokenElementInfo", description = "Returns the file content.")
public class ExternalXCloneFileService extends SolmeRioServiceBase {

	/** Returns the content of the file at the requested path. */
	public HttpResult process(HttpQuery query) throws ServiceException {
		ExternalXCloneStatusService.checkLocalFileAccessForAuditXClones(getPermissions());
		query.checkMethod(EHttpMethod.GET);

		// The target is taken verbatim as a path, so relative paths resolve against the server
		// process's working directory, as with any java.io.File.
		String path = query.getTarget();
		String content;

		try {
			content = FileSystemUtils.readFileUTF8(new File(path));

			FormattedTokenElementInfo element = new FormattedTokenElementInfo(
					TokenElementInfo.createWithLocalPreprocessing(path, ELanguage.fromPath(path), content));
			return serializeObjectToHttp(element, query);
		} catch (IOException e) {
			// Every IOException, not only a missing file, is reported under the file-not-found
			// message, with the exception's own message appended and the exception kept as the
			// cause.
			throw new BadRequestException("File not found: " + path + ": " + e.getMessage(), e);
		}
	}
}
