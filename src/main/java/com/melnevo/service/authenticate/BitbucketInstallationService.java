/*
 * Returns, for an anonymous GET, the JSON app descriptor that Bitbucket needs to install the app.
 * process reads the configured base URL from the global server options and makes sure it ends with
 * a slash. It then serializes a BitbucketAppDescriptor built from that URL. The nested classes
 * hold fixed values only, and they make up the nested objects of the descriptor.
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

/** Service to handle Bitbucket app installation */
@ASolmeRioAnonymousService
@ASolmeRioService(id = "bitbucket-install", scopes = { ESolmeRioServiceScope.GLOBAL })
@ASolmeRioServiceDoc(description = "Handles the installation of the Bitbucket App.")
@ASolmeRioServiceMethodDoc(method = EHttpMethod.GET, returnValue = "Returns Bitbucket app descriptor required for installing the app.", description = "Returns the Bitbucket app descriptor that is needed to successfully install the app on the Bitbucket server.")
public class BitbucketInstallationService extends SolmeRioServiceBase {

	@Override
	public HttpResult process(HttpQuery query) throws ServiceException, StorageException {
		// Any other HTTP method is rejected before the server options are read.
		query.checkMethod(EHttpMethod.GET);

		ServerOptionIndex serverOptions = openGlobalIndex(ServerOptionIndex.class, null);
		String baseUrl = BaseUrlOption.getBaseUrl(serverOptions);

		// Without a base URL the descriptor could not name the address Bitbucket should call back,
		// so the request fails as an internal error instead of returning a descriptor with a null
		// base URL.
		if (baseUrl == null) {
			throw new InternalServiceException("No base URL configured in Melnevo. "
					+ "Please correctly configure the base URL to successfully install the app.");
		}

		if (!baseUrl.endsWith("/")) {
			baseUrl += "/";
		}
		return new HttpResult(EMimeType.JSON, JsonUtils.serializeToJSON(new BitbucketAppDescriptor(baseUrl)));
	}

	/**
	 * Descriptor to fulfill Bitbucket app installation requirements
	 */
	private static final class BitbucketAppDescriptor {

		/**
		 * The key, name and description are the same in every descriptor; only baseUrl depends on
		 * the server configuration.
		 */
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

		/** Instantiates bitbucket descriptor with Melnevo API endpoints setup */
		public BitbucketAppDescriptor(String baseUrl) {
			// The argument already ends with "/", so no separator is added here; the lifecycle and
			// webhook paths in the nested objects are given as paths starting with "/".
			this.baseUrl = baseUrl + "bitbucket-app";
			// The fixed set of five Bitbucket scopes the app requests at installation.
			this.scopes = Arrays.asList("account", "issue", "pullrequest:write", "repository", "team");
			// A single context, "account", is declared.
			this.contexts = Collections.singletonList("account");
			this.vendor = new Vendor();
			this.authentication = new AOauth();
			this.lifecycle = new LifeCycle();
			this.modules = new Modules();
		}
	}

	/** Used for bitbucket descriptor */
	private static final class Vendor {
		/**
		 * Constant vendor details shown by Bitbucket for the app; they do not depend on
		 * configuration.
		 */
		private String name = "Example Vendor";
		private String url = "https://vendor.example";

		/** Instantiates Vendor */
		public Vendor() {
			// constructor used by serialization
		}
	}

	/** Used for bitbucket descriptor */
	private static final class AOauth {
		/**
		 * Declares JWT as the authentication type in the descriptor.
		 */
		private String type = "jwt";

		/** Instantiates OAuth descriptor */
		public AOauth() {
			// constructor used by serialization
		}
	}

	/** Used for bitbucket descriptor */
	private static final class LifeCycle {
		/**
		 * Paths for the install and uninstall lifecycle callbacks.
		 */
		private String installed = "/installed";
		private String uninstalled = "/uninstalled";

		/** Instantiates Lifecycle */
		public LifeCycle() {
			// constructor used by serialization
		}
	}

	/** Used for Bitbucket descriptor */
	private static final class Modules {
		/**
		 * Exactly one webhook entry is declared.
		 */
		private List<Hook> webhooks = Collections.singletonList(new Hook());

		/** Instantiates Modules */
		public Modules() {
			// constructor used by serialization
		}
	}

	/** Used for Bitbucket descriptor */
	private static final class Hook {

		/**
		 * The "*" wildcard event is delivered to the "/web-hook" path.
		 */
		private String event = "*";
		private String url = "/web-hook";

		/** Instantiates Hook */
		public Hook() {
			// constructor used by serialization
		}
	}

}
