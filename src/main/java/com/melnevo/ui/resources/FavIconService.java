/*
 * Serves the browser favicon as an anonymous, globally scoped web UI service whose id equals the
 * icon's file name. Loading, mime type and error handling are inherited from
 * SingleFileResourceServiceBase.
 */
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
 * Service for the favicon, i.e. the icon displayed for a webpage in the browser.
 */
@ASolmeRioAnonymousService
@ASolmeRioService(id = FavIconService.ICON_NAME, scopes = { ESolmeRioServiceScope.GLOBAL }, type = ESolmeRioServiceType.WEB_UI)
@ASolmeRioServiceDoc(description = "Provides the favicon, i.e. the icon displayed for a webpage in the browser.")
@ASolmeRioServiceMethodDoc(method = EHttpMethod.GET, returnValue = "an icon", description = "Returns the icon.")
public class FavIconService extends SingleFileResourceServiceBase {

	/** The file name (without path) */
	public static final String ICON_NAME = "favicon.ico";

	/** Constructor */
	public FavIconService() {
		// The service id is the bare name, but the file lives under images/, so the base class
		// reads images/favicon.ico from the bundle resources and labels it EMimeType.ICON.
		super("images/" + ICON_NAME, EMimeType.ICON);
	}
}
