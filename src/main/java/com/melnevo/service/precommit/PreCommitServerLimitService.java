/*
 * Serves the configured pre-commit limits over HTTP GET. It reads the "precommit.limit.options"
 * server option from the global server option index and turns its file size text into a byte
 * count. It then serializes the file count, file size and time limit back to the caller. The
 * upload-side limit checker reads the same option key, so clients see the values that uploads are
 * judged against.
 */
package com.melnevo.service.precommit;

import com.melnevo.index.precommit.PreCommitLimitsOption;

import org.solmerio.engine.index.option.ServerOptionIndex;
import org.solmerio.engine.index.option.ServerOptionRegistry;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.base.SolmeRioServiceBase;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDoc;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.shared.EHttpMethod;
import org.solmerio.engine.service.shared.data.PreCommitServerLimits;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;

/** Service that gets the limits of pre-commit analysis (such as the limit of filesize and filecount). */
@ASolmeRioService(id = "pre-commit-server-limits", scopes = ESolmeRioServiceScope.GLOBAL)
@ASolmeRioServiceDoc(description = "Service that returns the configured limits for pre-commit analysis.")
@ASolmeRioServiceMethodDoc(method = EHttpMethod.GET, returnValue = "PreCommitServerLimits", description = "Returns a DTO containing the information about configured server limits (file count, file size, etc.).")
public class PreCommitServerLimitService extends SolmeRioServiceBase {

	/** {@inheritDoc} */
	@Override
	public HttpResult process(HttpQuery query) throws ServiceException, StorageException {
		// Any method other than GET is rejected here, before any index is opened.
		query.checkMethod(EHttpMethod.GET);

		ServerOptionIndex serverOptionIndex = getGlobalStorageSystem().openGlobalIndex(ServerOptionIndex.class, null);
		PreCommitLimitsOption limits = ServerOptionRegistry.getInstance().getServerOption("precommit.limit.options",
				PreCommitLimitsOption.class, serverOptionIndex);

		// The file size goes out as a parsed byte count rather than the configured text. File
		// count and time limit pass through unchanged, and the time limit stays in seconds, since
		// the checker multiplies it by 1000 to get milliseconds.
		PreCommitServerLimits result = new PreCommitServerLimits(limits.fileCount,
				FileSystemUtils.parseDataSize(limits.fileSize), limits.timeLimit);

		return serializeObjectToHttp(result, query);
	}

}
