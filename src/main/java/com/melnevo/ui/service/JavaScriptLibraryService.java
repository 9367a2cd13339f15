/*
 * Serves JavaScript library files packaged as bundle resources. getScript takes the request target
 * as a file name and prefixes it through getResourceName. It then resolves that name to a file
 * through the bundle's resource manager and returns the file's text read as UTF-8. A read failure
 * reaches the caller as an internal service error.
 */
package com.melnevo.ui.service;

import com.melnevo.ui.BundleContext;

import java.io.File;
import java.io.IOException;

import org.solmerio.engine.service.base.ASolmeRioAnonymousService;
import org.solmerio.engine.service.base.JavaScriptServiceBase;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDoc;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.doc.ESolmeRioServiceType;
import org.solmerio.engine.service.error.InternalServiceException;
import org.solmerio.engine.service.shared.EHttpMethod;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;

/**
 * This service returns the JavaScript libraries contained in the plugin code.
 */
@ASolmeRioAnonymousService
@ASolmeRioService(id = JavaScriptLibraryService.SERVICE_NAME, scopes = {
		ESolmeRioServiceScope.GLOBAL }, type = ESolmeRioServiceType.WEB_UI)
@ASolmeRioServiceDoc(description = "Returns the Javascript file based on the SolmeRio JavaScript manager.")
@ASolmeRioServiceMethodDoc(method = EHttpMethod.GET, returnValue = "the JavaScript file", description = "Returns the JavaScript library.")
public class JavaScriptLibraryService extends JavaScriptServiceBase {

	/** Service name. */
	public static final String SERVICE_NAME = "js-libs";

	/** Returns the JavaScript file. */
	@Override
	protected String getScript(HttpQuery query) throws InternalServiceException {
		try {
			// The target is used unchanged as the file name, with no check of its form before the
			// lookup.
			File libraryfile = BundleContext.getInstance()
					.getResourceManager()
					.getResourceAsFile(getResourceName(query.getTarget()));
			return FileSystemUtils.readFileUTF8(libraryfile);
		} catch (IOException e) {
			// Only IOException is caught here; its message is added to the error text and the
			// exception is kept as the cause.
			throw new InternalServiceException(
					"Could not obtain JavaScript: " + e.getMessage(), e);
		}
	}

	/**
	 * Returns the resource name to be used with the resource manager.
	 * 
	 * @param libraryFileName
	 *            the JavaScript file name.
	 */
	public static String getResourceName(String libraryFileName) {
		// Public, so other code can build the same resource path; the service id acts as the
		// directory prefix, so lib.js gives js-libs/lib.js.
		return SERVICE_NAME + "/" + libraryFileName;
	}
}
