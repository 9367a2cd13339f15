package com.melnevo.ui.login;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.core.authenticate.github.GitHubApplicationDescription;
import com.melnevo.core.authenticate.github.GitHubUtils;
import com.melnevo.core.authenticate.saml.SamlAuthenticationOption;
import com.melnevo.ui.EMelnevoPerspective;
import com.melnevo.ui.base.MelnevoSinglePageBase;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.solmerio.engine.index.option.AdminContactUrlOption;
import org.solmerio.engine.index.option.ServerOptionIndex;
import org.solmerio.engine.index.option.ServerOptionRegistry;
import org.solmerio.engine.index.shared.IOption;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.authentication.SessionIndex;
import org.solmerio.engine.service.base.ASolmeRioAnonymousService;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.error.InternalServiceException;
import org.solmerio.engine.service.error.ServiceNotFoundException;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.html.HTMLWriter;
import org.solmerio.lib.commons.string.StringUtils;

/** Display login page. */
@ASolmeRioAnonymousService
@ASolmeRioService(id = "login.html", scopes = { ESolmeRioServiceScope.GLOBAL })
@ASolmeRioServiceDoc(description = "Displays the login page.")
public class MelnevoLoginService extends MelnevoSinglePageBase {

	/**
	 * The name of the optional query parameter indicating where to redirect the user after authentication succeeded.
	 */
	private static final String TARGET_QUERY_PARAM = "target";

	/** The registered decorators. */
	private static final List<ILoginPageDecorator> DECORATORS = new ArrayList<>();

	/** Placeholder for the redirection target in external login links. */
	private static final String TARGET_PLACEHOLDER = "#TARGET#";

	/** {@inheritDoc} */
	@Override
	public HttpResult process(HttpQuery query) throws StorageException, ServiceNotFoundException,
			InternalServiceException {
		// Opened only for the session check; a valid cookie skips the login form entirely.
		SessionIndex sessionIndex = info.getGlobalStorageSystem().openGlobalIndex(SessionIndex.class, null);
		if (info.getAuthenticationRequestHandler().hasValidSessionCookie(query, sessionIndex)) {
			// the user is already logged in, no need to ask her
			String targetPage = EMelnevoPerspective.DEFAULT.getHtmlPageName();
			String targetQueryParam = query.getStringParameter(TARGET_QUERY_PARAM);
			// Only relative targets are followed: a leading "/", any "//" (e.g.
			// "//other.host/x"), a backslash or a scheme prefix could point off-site, so such
			// values fall back to the default page.
			if (targetQueryParam != null && !targetQueryParam.startsWith("/") && !targetQueryParam.contains("//")
					&& !targetQueryParam.contains("\\") && !targetQueryParam.matches("(?s)[^/?#]*:.*")) {
				targetPage = targetQueryParam;
			}
			// redirect to the "ideal" page instead of the login page
			return HttpResult.createRedirect(targetPage, info);
		}
		// No valid session, so the login page itself is rendered.
		return super.process(query);
	}

	/** {@inheritDoc} */
	@Override
	protected String getJavaScriptEntryPoint() {
		return "ts.login.MelnevoLoginService";
	}

	/** {@inheritDoc} */
	@Override
	protected String getResourceName() {
		return "login";
	}

	/** {@inheritDoc} */
	@Override
	protected void addBody(HTMLWriter writer) {
		super.addBody(writer);

		// Decorators may be registered from other threads while a page renders, so reads and
		// writes share this lock.
		synchronized (DECORATORS) {
			for (ILoginPageDecorator decorator : DECORATORS) {
				LoginPageDecoration decoration = decorator.provideDecoration(info.getGlobalStorageSystem());
				// A null decoration means this decorator adds nothing for the current storage
				// state.
				if (decoration != null) {
					writer.insertJavaScript(
							javaScriptCall(getJavaScriptEntryPoint() + ".decorate", new Object[] { decoration }));
				}
			}
		}

	}

	/** Add a new decorator that will enhance the login page. */
	public static void addDecorator(ILoginPageDecorator decorator) {
		synchronized (DECORATORS) {
			DECORATORS.add(decorator);
		}
	}

	/** {@inheritDoc} */
	@Override
	protected Object[] createArguments() {
		// The order must match the parameters of the JavaScript entry point: admin contact first,
		// then external logins.
		return new Object[] { getAdminContact(), getExternalLogins() };
	}

	// Storage failures yield an empty string so the login page still renders without contact
	// details.
	private String getAdminContact() {
		try {
			return StringUtils
					.emptyIfNull(AdminContactUrlOption.getAdministratorContactInformation(info.getGlobalStorageSystem()));
		} catch (StorageException e) {
			return "";
		}
	}

	// On a storage error the list collected so far is returned, so the page shows fewer login
	// buttons instead of failing.
	private List<ExternalLogin> getExternalLogins() {
		List<ExternalLogin> externalLogins = new ArrayList<>();
		try {
			ServerOptionIndex serverOptions = info.getGlobalStorageSystem().openGlobalIndex(ServerOptionIndex.class,
					null);
			externalLogins.addAll(getSamlLogins(serverOptions));
			// GitHub is added after all SAML providers, so it appears last.
			getGitHubLogin(serverOptions).ifPresent(externalLogins::add);
		} catch (StorageException e) {
			info.getLogger().warn("Storage issues while displaying login page: " + e.getMessage(), e);
		}
		return externalLogins;
	}

	private static Optional<ExternalLogin> getGitHubLogin(ServerOptionIndex serverOptions) throws StorageException {
		GitHubApplicationDescription gitHubConfiguration = GitHubUtils.loadConfiguredApplication(serverOptions, null);
		// A configured GitHub application is shown only when it is enabled for single sign-on.
		if (gitHubConfiguration != null && gitHubConfiguration.useForSso) {
			return Optional
					.of(new ExternalLogin("Login with GitHub", "github", gitHubConfiguration.buildRedirectionLink(TARGET_PLACEHOLDER)));
		}
		return Optional.empty();
	}

	private static List<ExternalLogin> getSamlLogins(ServerOptionIndex serverOptions) throws StorageException {
		Map<String, IOption> configuredSamlOptions = ServerOptionRegistry.getInstance()
				.getServerMultiOptionAll("auth.saml", serverOptions);
		List<ExternalLogin> externalLogins = new ArrayList<>();
		for (IOption option : configuredSamlOptions.values()) {
			// Every option under "auth.saml" must be a SamlAuthenticationOption; anything else
			// fails the assertion.
			SamlAuthenticationOption samlOption = CCSMAssert.checkedCast(option, SamlAuthenticationOption.class);
			// Providers whose link cannot be built are skipped instead of shown with no URL.
			samlOption.buildRedirectionLink()
					.ifPresent(url -> externalLogins.add(new ExternalLogin(samlOption.displayName, url)));
		}
		return externalLogins;
	}

	/** An external login option shown on the login page. */
	private static class ExternalLogin {
		/**
		 * Serialized to the page script; the JSON names form the contract with the JavaScript
		 * code.
		 */
		@JsonProperty("name")
		private final String name;

		@JsonProperty("icon")
		private final String icon;

		@JsonProperty("url")
		private final String url;

		public ExternalLogin(String name, String url) {
			// SAML logins have no icon, so icon is serialized as null.
			this(name, null, url);
		}

		public ExternalLogin(String name, String icon, String url) {
			this.name = name;
			this.icon = icon;
			this.url = url;
		}
	}

	/**
	 * Optional decoration for the Melnevo login page with additional information for users.
	 * 
	 * @see MelnevoLoginService#addDecorator(ILoginPageDecorator)
	 */
	public static class LoginPageDecoration {
		/** First part of the actual decoration text. */
		@JsonProperty("leadText")
		private final String leadText;

		/** Link text. */
		@JsonProperty("linkText")
		private final String linkText;

		/** An optional link to provide additional information. */
		@JsonProperty("linkUrl")
		private final String linkUrl;

		/** Constructor. */
		public LoginPageDecoration(String leadText, String linkText, String linkUrl) {
			this.leadText = leadText;
			this.linkText = linkText;
			this.linkUrl = linkUrl;
		}
	}

	/** Represents an additional decoration for the Melnevo login page. */
	public interface ILoginPageDecorator {

		/**
		 * Provides the decoration information for a login page.
		 * 
		 * @return null if no decoration is to be added.
		 */
		LoginPageDecoration provideDecoration(SchemaAwareStorageSystem indexes);
	}
}
