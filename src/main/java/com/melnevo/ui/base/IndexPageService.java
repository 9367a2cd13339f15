/*
 * Anonymous, global entry page. Every request to index.html, whatever its parameters, gets a
 * redirect to the default perspective, so no HTML is rendered here and no user is needed.
 */
package com.melnevo.ui.base;

import com.melnevo.ui.EMelnevoPerspective;

import org.solmerio.engine.service.base.ASolmeRioAnonymousService;
import org.solmerio.engine.service.base.SolmeRioServiceBase;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.doc.ESolmeRioServiceType;

/**
 * Always redirects to the default perspective.
 */
@ASolmeRioAnonymousService
@ASolmeRioService(id = "index.html", scopes = ESolmeRioServiceScope.GLOBAL, type = ESolmeRioServiceType.WEB_UI)
@ASolmeRioServiceDoc(description = "Always answers with a redirect to the default perspective.")
public class IndexPageService extends SolmeRioServiceBase {

	@Override
	public HttpResult process(HttpQuery query) {
		// The target comes from EMelnevoPerspective.DEFAULT, so changing that constant changes
		// where index.html leads.
		String link = EMelnevoPerspective.DEFAULT.createLink();
		// The service info is passed along with the link to build the redirect result.
		return HttpResult.createRedirect(link, getServiceInfo());
	}
}
