/*
 * Serves the JSON app descriptor that Bitbucket requests when installing the app, to anonymous GET
 * callers. process reads the configured base URL from the global server option index and makes
 * sure it ends in a slash. It then builds a BitbucketAppDescriptor, whose nested static classes
 * supply the vendor, authentication, lifecycle and webhook parts, and serializes it with
 * JsonUtils. The descriptor classes hold only preset field values and have no logic. Nothing in
 * the shown code reads their fields; they exist to be serialized, which is why each class
 * suppresses unused warnings.
 */
package com.melnevo.service.authenticate;

import com.melnevo.core.options.BaseUrlOption;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.solmerio.engine.commons.util.JsonUtils;
import org.solmerio.engine.index.option.ServerOptionIndex;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.base.ASolmeRioAnonymousService;
import org.solmerio.engine.service.base.SolmeRioServiceBase;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDoc;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.error.InternalServiceException;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.shared.EHttpMethod;
import org.solmerio.engine.service.shared.EMimeType;

/**
 * The {@link BitbucketInstallationService} gives out the needed app descriptor
 * for installing the Bitbucket app to a Bitbucket server.
 */
@ASolmeRioAnonymousService
@ASolmeRioService(id = "bitbucket-install", scopes = ESolmeRioServiceScope.GLOBAL)
@ASolmeRioServiceDoc(description = "Handles the installation of the Bitbucket App.")
@ASolmeRioServiceMethodDoc(method = EHttpMethod.GET,
		returnValue = "Returns Bitbucket app descriptor required for installing the app.",
		description = "Returns the Bitbucket app descriptor that is needed to successfully install the app on the Bitbucket server.")
public class BitbucketInstallationService extends SolmeRioServiceBase {

	/** Returns the app descriptor as JSON, based on the configured base URL. */
	public HttpResult process(HttpQuery query) throws ServiceException, StorageException {
		// Any method other than GET is rejected here, before the option index is opened.
		query.checkMethod(EHttpMethod.GET);

		ServerOptionIndex serverConfig = openGlobalIndex(ServerOptionIndex.class, null);

		String baseUrl = BaseUrlOption.getBaseUrl(serverConfig);
		// The descriptor URL cannot be built without a base URL, so the request fails with an
		// internal error instead of returning a descriptor that contains a null base.
		if (baseUrl == null) {
			throw new InternalServiceException(
					"No base URL configured in Melnevo. Please correctly configure the base URL to successfully install the app.");
		}
		// The slash is added so that the constructor can append "bitbucket-app" directly: a base
		// of "host/x" becomes "host/x/" and then "host/x/bitbucket-app". A base that already ends
		// in a slash is left as it is, which avoids a double slash.
		if (!baseUrl.endsWith("/")) {
			baseUrl += "/";
		}
		return new HttpResult(EMimeType.JSON, JsonUtils.serializeToJSON(new BitbucketAppDescriptor(baseUrl)));
	}

	/** Class that holds all the required Bitbucket parameters for a Bitbucket app descriptor. */
	@SuppressWarnings("unused")
	private static final class BitbucketAppDescriptor {
		private String key = "melnevo-bitbucket-app";
		private String name = "Melnevo App";
		private String description = "This app shows a summary of the Melnevo Findings that a pull request introduces to the code base.";
		private String baseUrl;
		private List<String> scopes;
		private List<String> contexts;
		private Vendor vendor;
		private AOauth authentication;
		private LifeCycle lifecycle;
		private Modules modules;

		public BitbucketAppDescriptor(String baseUrl) {
			// The descriptor's baseUrl is the server base plus a fixed "bitbucket-app" segment.
			// The lifecycle and webhook paths below are plain strings that begin with a slash.
			this.baseUrl = baseUrl + "bitbucket-app";
			// Of the requested scopes, only the pull request scope carries a write suffix.
			this.scopes = Arrays.asList("account", "issue", "pullrequest:write", "repository", "team");
			this.contexts = Collections.singletonList("account");
			this.vendor = new Vendor();
			this.authentication = new AOauth();
			this.lifecycle = new LifeCycle();
			this.modules = new Modules();
		}
	}

	/** The Vendor information used by Bitbucket. */
	@SuppressWarnings("unused")
	private static final class Vendor {

		private String name = "Example Vendor";
		private String url = "https://vendor.example";
	}

	/** OAuth authentication info used by Bitbucket. */
	@SuppressWarnings("unused")
	private static final class AOauth {

		private String type = "jwt";
	}

	/** LifeCycle information used by Bitbucket. */
	@SuppressWarnings("unused")
	private static final class LifeCycle {

		private String installed = "/installed";
		private String uninstalled = "/uninstalled";
	}

	/** Module information used by Bitbucket. */
	@SuppressWarnings("unused")
	private static final class Modules {
		/**
		 * Exactly one webhook entry is declared, so the serialized modules part holds a
		 * one-element list.
		 */
		private List<Hook> webhooks = Collections.singletonList(new Hook());
	}

	/** Webhook information used by Bitbucket. */
	@SuppressWarnings("unused")
	private static final class Hook {

		private String event = "*";
		private String url = "/web-hook";
	}
}
