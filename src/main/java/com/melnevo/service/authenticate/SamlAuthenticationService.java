/*
 * Handles the SAML response that an identity provider POSTs back, and logs in the user it names.
 * process checks that the body starts with SAMLResponse= and passes the rest to
 * SamlConfigurationCache together with every configured auth.saml option from getSamlOptions. It
 * then looks up the returned username in the global user index. A known user is redirected to
 * index.html with a new session; an unknown user gets a plain-text message and no session. No user
 * is created here.
 */
package com.melnevo.service.authenticate;

import com.melnevo.core.authenticate.saml.SamlAuthenticationOption;
import com.melnevo.core.authenticate.saml.SamlConfigurationCache;

import java.util.List;

import org.solmerio.engine.index.option.ServerOptionIndex;
import org.solmerio.engine.index.option.ServerOptionRegistry;
import org.solmerio.engine.persistence.store.StorageException;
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
 * Endpoint for SAML authentication
 */
@ASolmeRioAnonymousService
@ASolmeRioService(id = "auth-saml", scopes = {ESolmeRioServiceScope.GLOBAL})
@ASolmeRioServiceDoc(description = "Handles the redirection of the SAML 2.0 authentication.")
@ASolmeRioServiceMethodDoc(method = EHttpMethod.POST, returnValue = "redirection to Melnevo", description = "Handled SAML response.")
public class SamlAuthenticationService extends LoginServiceBase {

    /**
     * The request parameter as defined in OASIS standards
     */
    private static final String SAML_RESPONSE_PARAMETER = "SAMLResponse";

    @Override
    public HttpResult process(HttpQuery query) throws ServiceException, StorageException {
        query.checkMethod(EHttpMethod.POST);
        String parameters = query.getContent();
        // The body must begin with the parameter: a form such as "RelayState=x&SAMLResponse=..."
        // is rejected even though it contains the response.
        if (!parameters.startsWith(SAML_RESPONSE_PARAMETER + "=")) {
            throw new BadRequestException(
                    "Invalid SAML response! Expecting parameter " + SAML_RESPONSE_PARAMETER + " in body!");
        }

        // Everything after "SAMLResponse=" is passed on as it is, including any later "&..."
        // parameters; no URL decoding or splitting is done in this method.
        String samlResponse = StringUtils.stripPrefix(parameters, SAML_RESPONSE_PARAMETER + "=");
        String username = SamlConfigurationCache.getInstance()
                .getUserFromResponse(samlResponse, getSamlOptions());

        UserIndex userIndex = openGlobalIndex(UserIndex.class, null);
        // The username from the response is used directly as the index key.
        User user = userIndex.getValue(username);
        // Unknown users get a plain-text message and no session, so a valid SAML login alone does
        // not grant access.
        if (user == null) {
            return new HttpResult(EMimeType.PLAIN,
                    "User " + username + " is not known to Melnevo. Please contact your administrator.");
        }

        HttpResult result = HttpResult.createRedirect("index.html", getServiceInfo());
        // The session is added to the redirect response, so the browser holds it when it loads
        // index.html.
        return appendNewSession(result, user, false);
    }

    /** Returns the SAML options */
    private List<SamlAuthenticationOption> getSamlOptions()
            throws StorageException {
        // Every multi-option registered under "auth.saml" is returned, and each value is cast, so
        // all of them must be SamlAuthenticationOption instances.
        ServerOptionIndex serverOptionIndex = openGlobalIndex(ServerOptionIndex.class, null);

        return CollectionUtils.map(
                ServerOptionRegistry.getInstance().getServerMultiOptionAll(
                        "auth.saml", serverOptionIndex).values(),
                option -> (SamlAuthenticationOption) option);
    }
}
