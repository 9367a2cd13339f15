package com.melnevo.ui.resources;

import org.solmerio.engine.service.base.ASolmeRioAnonymousService;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDoc;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.doc.ESolmeRioServiceType;
import org.solmerio.engine.service.shared.EHttpMethod;
import org.solmerio.engine.service.shared.EMimeType;

/**
 * Service for the robots.txt file that web crawlers request and that rules how pages can be indexed.
 */
@ASolmeRioAnonymousService
@ASolmeRioService(id = RobotsService.FILE_NAME, scopes = { ESolmeRioServiceScope.GLOBAL }, type = ESolmeRioServiceType.WEB_UI)
@ASolmeRioServiceDoc(description = "Returns the robots.txt file.")
@ASolmeRioServiceMethodDoc(method = EHttpMethod.GET, returnValue = "The robots file", description = "Returns information that this site should not be indexed/crawled")
public class RobotsService extends SingleFileResourceServiceBase {

	/** The file name (without path). */
	protected static final String FILE_NAME = "robots.txt";

	/** Constructor. */
	public RobotsService() {
		// Unlike the icon services, the path has no images/ prefix, so robots.txt is read from the
		// resource root.
		super(FILE_NAME, EMimeType.PLAIN);
	}
}
