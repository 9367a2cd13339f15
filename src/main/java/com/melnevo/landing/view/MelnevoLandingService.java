/*
 * Renders the landing page as a single-page web UI that needs no login, after first running the
 * registration check against the global storage system. The base class does the rendering from the
 * resource name and JavaScript entry point given here; this class only puts the check in front of
 * it.
 */
package com.melnevo.landing.view;

import com.melnevo.landing.registration.RegistrationService;
import com.melnevo.ui.base.MelnevoSinglePageBase;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.base.ASolmeRioAnonymousService;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.doc.ESolmeRioServiceType;
import org.solmerio.engine.service.error.InternalServiceException;
import org.solmerio.engine.service.error.ServiceNotFoundException;

/**
 * Service to display the Melnevo landing page.
 */
@ASolmeRioAnonymousService
@ASolmeRioService(id = MelnevoLandingService.SERVICE_NAME, scopes = ESolmeRioServiceScope.GLOBAL, type = ESolmeRioServiceType.WEB_UI)
@ASolmeRioServiceDoc(description = "Displays the landing page.")
public class MelnevoLandingService extends MelnevoSinglePageBase {

	/** The name of this service. */
	public static final String SERVICE_NAME = "landing.html";

	@Override
	public HttpResult process(HttpQuery query)
			throws StorageException, ServiceNotFoundException, InternalServiceException {
		// Runs before super.process, so if the check throws, no page is rendered and the exception
		// reaches the caller.
		RegistrationService.checkRegistrationEnabled(info.getGlobalStorageSystem());
		return super.process(query);
	}

	@Override
	protected String getJavaScriptEntryPoint() {
		return "ts.landing.MelnevoLandingService";
	}

	@Override
	protected String getResourceName() {
		return "landing";
	}

}
