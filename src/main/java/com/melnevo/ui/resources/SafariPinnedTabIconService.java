package com.melnevo.ui.resources;

import org.solmerio.engine.service.base.ASolmeRioAnonymousService;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDoc;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.doc.ESolmeRioServiceType;
import org.solmerio.engine.service.shared.EHttpMethod;
import org.solmerio.engine.service.shared.EMimeType;

/** Service for the pinned tab icon, i.e. the icon displayed for a webpage in a pinned Safari tab. */
@ASolmeRioAnonymousService
@ASolmeRioService(id = SafariPinnedTabIconService.ICON_NAME, scopes = { ESolmeRioServiceScope.GLOBAL }, type = ESolmeRioServiceType.WEB_UI)
@ASolmeRioServiceDoc(description = "Provides the pinned tab icon, i.e. the icon displayed for a webpage in a pinned Safari tab.")
@ASolmeRioServiceMethodDoc(method = EHttpMethod.GET, returnValue = "an svg icon", description = "Returns the svg icon.")
public class SafariPinnedTabIconService extends SingleFileResourceServiceBase {

	/** The file name (without path). */
	public static final String ICON_NAME = "safari_pinned_tab_icon.svg";

	/** The color of the icon. */
	public static final String ICON_COLOR = "#FD7B34";

	/** Constructor. */
	public SafariPinnedTabIconService() {
		// Served from images/, while the URL uses only the file name; ICON_COLOR is not used by
		// this service.
		super("images/" + ICON_NAME, EMimeType.SVG);
	}
}
