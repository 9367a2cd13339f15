package com.melnevo.service.help;

import java.io.File;
import java.io.IOException;
import java.util.Set;

import org.solmerio.engine.service.base.ASolmeRioAnonymousService;
import org.solmerio.engine.service.core.AutoCachingServiceBase;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.error.BadRequestException;
import org.solmerio.engine.service.error.InternalServiceException;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.shared.EMimeType;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;
import org.solmerio.lib.commons.string.StringUtils;

/** Service to download the manuals contained in the release.. */
@ASolmeRioService(id = "documentation/", scopes = ESolmeRioServiceScope.GLOBAL)
@ASolmeRioAnonymousService
public class DocumentationDownloadService extends AutoCachingServiceBase {

	/**
	 * The name of the folder inside MelneVo which contains the user and admin
	 * manuals.
	 */
	private static final String DOCUMENTATION_DIRECTORY = "documentation";

	/** The known file names for the manuals. */
	public static final Set<String> KNOWN_DOCUMENTATION_NAMES = CollectionUtils.asHashSet("userguide.pdf",
			"adminguide.pdf");

	/** The number of seconds the result will be cached. */
	public static final int DOCUMENTATION_CACHE_SECONDS = 36000;

	@Override
	protected HttpResult createResult(HttpQuery query) throws ServiceException {
		// The target is checked against the fixed name set before it is used in a path, so only
		// the two listed PDFs can ever be resolved; any other name, including one with separators,
		// is rejected as a bad request.
		if (!KNOWN_DOCUMENTATION_NAMES.contains(query.getTarget())) {
			throw new BadRequestException("Unknown documentation file");
		}

		File file = locateDocumentation(query.getTarget());
		// A missing file is reported as a server error rather than a bad request, because a known
		// name that is absent means the installation layout differs.
		if (!file.canRead()) {
			throw new InternalServiceException(
					"Could not find documentation at expected location! Note that this only works from a unmodified distribution.");
		}

		try {
			return new HttpResult(EMimeType.PDF, FileSystemUtils.readFileBinary(file));
		} catch (IOException e) {
			throw new InternalServiceException("Could not load documentation!", e);
		}
	}

	/** Resolves links to resources from the documentation directory. */
	private static File locateDocumentation(String filename) {
		// With MELNEVO_HOME set and non-empty, the path is resolved under it, for example
		// "<home>/documentation/userguide.pdf"; otherwise it is relative to the working directory.
		String melnevoHome = System.getenv("MELNEVO_HOME");
		String expandedName = DOCUMENTATION_DIRECTORY + File.separator + filename;
		if (!StringUtils.isEmpty(melnevoHome)) {
			return new File(melnevoHome, expandedName);
		}

		return new File(expandedName);
	}

	@Override
	public int getMaxCacheSeconds(HttpQuery query) {
		// The same cache duration applies to every query: 36000 seconds, which is ten hours.
		return DOCUMENTATION_CACHE_SECONDS;
	}
}
