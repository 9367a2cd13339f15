/*
 * Accepts the SAML identity provider's POST after a login. process requires the raw body to begin
 * with "SAMLResponse=" and passes the rest, together with every configured SAML option, to
 * SamlConfigurationCache to get a user id. It then looks that user up in the global user index. It
 * answers with either a plain-text refusal or a redirect to index.html that carries a new session
 * from LoginServiceBase. getSamlOptions gathers the "auth.saml" multi-options from the server
 * option registry.
 */
package com.melnevo.service.authenticate;

import com.melnevo.core.authenticate.saml.SamlAuthenticationOption;
import com.melnevo.core.authenticate.saml.SamlConfigurationCache;

import java.util.List;

import org.solmerio.engine.index.option.ServerOptionIndex;
import org.solmerio.engine.index.option.ServerOptionRegistry;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.authentication.AuthenticationManager;
import org.solmerio.engine.service.authentication.LoginServiceBase;
import org.solmerio.engine.service.base.ASolmeRioAnonymousService;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDoc;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.error.BadRequestException;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.shared.EHttpMethod;
import org.solmerio.engine.service.shared.EMimeType;
import org.solmerio.engine.service.shared.data.User;
import org.solmerio.engine.service.user.UserIndex;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * The {@link SamlAuthenticationService} is called by the SAML IDP server after a
 * successful login attempt of the user. It resolves the SSO token and creates a
 * user session
 */
@ASolmeRioAnonymousService
@ASolmeRioService(id = "auth-saml", scopes = ESolmeRioServiceScope.GLOBAL)
@ASolmeRioServiceDoc(description = "Handles the redirection of the SAML 2.0 authentication.")
@ASolmeRioServiceMethodDoc(method = EHttpMethod.POST, returnValue = "redirection to Melnevo",
		description = "Handled SAML response.")
public class SamlAuthenticationService extends LoginServiceBase {

	/** Parameter set by the SAML IDP containing the login response. */
	private static final String SAML_RESPONSE_PARAMETER = "SAMLResponse";

	/** Resolves the user from the SAML response and creates a session for a known user. */
	public HttpResult process(HttpQuery query) throws ServiceException, StorageException {
		query.checkMethod(EHttpMethod.POST);

		String content = query.getContent();

		// The check applies only to the start of the body: a body whose first parameter is a
		// different one is rejected, even if SAMLResponse appears later.
		if (!content.startsWith(SAML_RESPONSE_PARAMETER + "=")) {
			throw new BadRequestException("Invalid SAML response! Expecting parameter "
					+ SAML_RESPONSE_PARAMETER + " in body!");
		}

		// Everything after the prefix is passed on unchanged, including any further form
		// parameters; no URL decoding is done in this method.
		String response = StringUtils.stripPrefix(content, SAML_RESPONSE_PARAMETER + "=");

		SamlConfigurationCache samlConfigurationCache = SamlConfigurationCache.getInstance();
		String userId = samlConfigurationCache.getUserFromResponse(response, getSamlOptions());

		UserIndex index = openGlobalIndex(UserIndex.class, null);
		User user = index.getValue(userId);
		// An unknown user and a user blocked by deny-all get the same plain-text message, which
		// names the resolved user id, and no session is created.
		if (user == null || AuthenticationManager.isDenyAll(user)) {
			return new HttpResult(EMimeType.PLAIN,
					"User " + userId + " is not known to Melnevo or is blocked via 'deny all'. Please contact your administrator.");
		}

		HttpResult result = HttpResult.createRedirect("index.html", getServiceInfo());

		// The new session is attached to the redirect result, so the browser follows index.html
		// already logged in.
		return appendNewSession(result, user, false);
	}

	/**
	 * Each registered "auth.saml" option is cast to SamlAuthenticationOption, so an option of
	 * another type under that key would throw ClassCastException. The list follows the iteration
	 * order of the registry's map values.
	 */
	private List<SamlAuthenticationOption> getSamlOptions() throws StorageException {
		ServerOptionIndex index = openGlobalIndex(ServerOptionIndex.class, null);
		return CollectionUtils.map(ServerOptionRegistry.getInstance()
						.getServerMultiOptionAll("auth.saml", index).values(),
				option -> (SamlAuthenticationOption) option);
	}
}
