package com.melnevo.ui.resources;

import com.melnevo.ui.css.CssRegistry;

import java.io.File;
import java.io.IOException;
import java.util.List;

import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.service.base.ASolmeRioAnonymousService;
import org.solmerio.engine.service.core.AutoCachingServiceBase;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDoc;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.doc.ESolmeRioServiceType;
import org.solmerio.engine.service.error.InternalServiceException;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.shared.EHttpMethod;
import org.solmerio.engine.service.shared.EMimeType;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Service for downloading the CSS from the resources.
 */
@ASolmeRioAnonymousService
@ASolmeRioService(id = MelnevoCssService.CSS_BASE_PATH, type = ESolmeRioServiceType.WEB_UI, scopes = { ESolmeRioServiceScope.GLOBAL })
@ASolmeRioServiceDoc(description = "Returns the CSS style sheet for melnevo. This is created by concatenating all CSS files in the resources.")
@ASolmeRioServiceMethodDoc(method = EHttpMethod.GET, returnValue = "the style sheet", description = "Returns the style sheet.")
public class MelnevoCssService extends AutoCachingServiceBase {

	/** The base path for CSS files. */
	public static final String CSS_BASE_PATH = "melnevo_";

	/** The file extension. */
	public static final String FILE_EXTENSION = ".css";

	/** The timestamp of the most recently loaded css file. */
	private static long lastLoadedTimestamp = 0;

	/**
	 * Returns the name of the currently valid CSS file. The name contains a timestamp based on the last modification
	 * of any css file.
	 */
	public static String getFileName() throws InternalServiceException {
		// The static timestamp only ever grows, so deleting or restoring an older file never
		// lowers the name; access is not synchronized.
		try {
			for (File cssFile : CssRegistry.getInstance().getCssFiles()) {
				long lastModified = cssFile.lastModified();
				// For example, files modified at 1000 and 2500 give "2500.css"; with no files the
				// name stays "0.css".
				if (lastModified > lastLoadedTimestamp) {
					lastLoadedTimestamp = lastModified;
				}
			}
		} catch (SolmeRioException e) {
			throw new InternalServiceException(e);
		}
		// A changed timestamp changes the file name, so a cached old stylesheet is not reused
		// after any CSS file is edited.
		return lastLoadedTimestamp + FILE_EXTENSION;
	}

	/** {@inheritDoc} */
	@Override
	protected HttpResult createResult(HttpQuery query) throws ServiceException {
		try {
			// The requested target is ignored; every file name under melnevo_ gets the same
			// concatenation of the current files.
			List<File> cssFiles = CssRegistry.getInstance().getCssFiles();
			StringBuilder css = new StringBuilder();

			for (File cssFile : cssFiles) {
				css.append(FileSystemUtils.readFileUTF8(cssFile));
				// The separator keeps the last rule of one file apart from the first rule of the
				// next file when the first lacks a final newline.
				css.append(StringUtils.LINE_SEPARATOR);
			}
			return new HttpResult(EMimeType.CSS, css.toString());
		} catch (IOException | SolmeRioException e) {
			throw new InternalServiceException(e);
		}
	}

}
