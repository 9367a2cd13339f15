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

/**
 * Services for the login page.
 */
@ASolmeRioAnonymousService
@ASolmeRioService(id = "login.html", scopes = ESolmeRioServiceScope.GLOBAL)
@ASolmeRioServiceDoc(description = "Displays the login page.")
public class MelnevoLoginService extends MelnevoSinglePageBase {

	/**
	 * List of decorators for this service.
	 */
	private static final List<ILoginPageDecorator> DECORATORS = new ArrayList<>();

	/** Placeholder for the redirection target passed to the GitHub login link. */
	private static final String TARGET_PLACEHOLDER = "#TARGET#";

	/** {@inheritDoc} */
	@Override
	public HttpResult process(HttpQuery query) throws StorageException, ServiceNotFoundException, InternalServiceException {
		SessionIndex sessionIndex = info.getGlobalStorageSystem()
				.openGlobalIndex(SessionIndex.class, null);
		// A user who already holds a valid session skips the login page and is sent straight to
		// the default perspective.
		if (info.getAuthenticationRequestHandler().hasValidSessionCookie(query, sessionIndex)) {
			return HttpResult.createRedirect(EMelnevoPerspective.DEFAULT.getHtmlPageName(), info);
		}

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

		// DECORATORS is a shared static list that addDecorator may change at any time, so
		// iteration holds the same lock to avoid a concurrent modification.
		synchronized (DECORATORS) {
			for (ILoginPageDecorator decorator : DECORATORS) {
				LoginPageDecoration decoration = decorator.provideDecoration(info.getGlobalStorageSystem());
				if (decoration != null) {
					// A separate decorate call is emitted for each non-null decoration, in
					// registration order.
					writer.insertJavaScript(javaScriptCall(getJavaScriptEntryPoint() + ".decorate", decoration));
				}
			}
		}
	}

	/**
	 * Adds a decorator to the login page.
	 */
	public static void addDecorator(ILoginPageDecorator decorator) {
		// Same lock as addBody, so adding a decorator never happens during an iteration over the
		// list.
		synchronized (DECORATORS) {
			DECORATORS.add(decorator);
		}
	}

	/** {@inheritDoc} */
	@Override
	protected Object[] createArguments() {
		// The argument order is passed positionally to the JavaScript entry point, so it must
		// match the order the script expects.
		return new Object[]{getAdminContact(), getExternalLogins()};
	}

	/** Returns the admin contact information */
	private String getAdminContact() {
		try {
			return StringUtils.emptyIfNull(
					AdminContactUrlOption.getAdministratorContactInformation(info.getGlobalStorageSystem()));
		} catch (StorageException e) {
			// A storage failure yields an empty contact rather than breaking the login page.
			return "";
		}
	}

	/** Returns the external logins */
	private List<MelnevoLoginService.ExternalLogin> getExternalLogins() {
		List<ExternalLogin> externalLogins = new ArrayList<>();
		try {
			ServerOptionIndex optionIndex = info.getGlobalStorageSystem()
					.openGlobalIndex(ServerOptionIndex.class, null);
			externalLogins.addAll(getSamlLogins(optionIndex));
			getGitHubLogin(optionIndex).ifPresent(externalLogins::add);
		} catch (StorageException e) {
			// On a storage failure the page is still shown, with whatever logins were collected
			// before the error, possibly none.
			info.getLogger().warn("Storage issues while displaying login page: " + e.getMessage(), e);
		}
		return externalLogins;
	}

	/**
	 *
	 * @return data for a link redirecting to a GitHub login (an external authentication flow) if GitHub is
	 *         configured for SSO. The redirection link is built with the #TARGET# placeholder.
	 */
	private static Optional<ExternalLogin> getGitHubLogin(ServerOptionIndex optionIndex) throws StorageException {
		GitHubApplicationDescription applicationDescription = GitHubUtils
				.loadConfiguredApplication(optionIndex, null);
		// A configured GitHub application that is not enabled for SSO gives no login option.
		if (applicationDescription != null && applicationDescription.useForSso) {
			// The redirect link carries the placeholder instead of a real target, to be replaced
			// by the actual target later.
			return Optional.of(new ExternalLogin("Login with GitHub", "github",
					applicationDescription.buildRedirectionLink(TARGET_PLACEHOLDER)));
		}
		return Optional.empty();
	}

	/**
	 *
	 * @return data for links to all configured SAML-based login options that provide a redirection link.
	 */
	private static List<ExternalLogin> getSamlLogins(ServerOptionIndex optionIndex) throws StorageException {
		Map<String, IOption> options = ServerOptionRegistry.getInstance()
				.getServerMultiOptionAll("auth.saml", optionIndex);
		List<ExternalLogin> logins = new ArrayList<>();
		for (IOption value : options.values()) {
			// Every value under "auth.saml" is expected to be a SamlAuthenticationOption; any
			// other type fails the checked cast.
			SamlAuthenticationOption samlOption = CCSMAssert.checkedCast(value, SamlAuthenticationOption.class);
			// SAML options that cannot build a redirect link are skipped silently.
			samlOption.buildRedirectionLink()
					.ifPresent(url -> logins.add(new ExternalLogin(samlOption.displayName, url)));
		}

		return logins;
	}

	/**
	 * Represents an option that will be displayed on the login page offering an
	 * alternative login method that is not username/password-based.
	 */
	private static class ExternalLogin {

		/** The text to display. */
		@JsonProperty("name")
		private final String name;

		/**
		 * The icon to display. This is a value for the CSS class of the i element.
		 * Can be null.
		 */
		@JsonProperty("icon")
		private final String icon;

		/** The URL this login option points to. */
		@JsonProperty("url")
		private final String url;

		/** Creates a new ExternalLogin without icon. */
		public ExternalLogin(String name, String url) {
			// SAML logins use this constructor, so their icon is null, while the GitHub login sets
			// "github".
			this(name, null, url);
		}

		/** Creates a new ExternalLogin. */
		public ExternalLogin(String name, String icon, String url) {
			this.name = name;
			this.icon = icon;
			this.url = url;
		}
	}

	/**
	 * Represents a decoration for the page.
	 */
	public static class LoginPageDecoration {

		/** Lead-in text. */
		@JsonProperty("leadText")
		private final String leadText;

		/** Text for the link. */
		@JsonProperty("linkText")
		private final String linkText;

		/** URL of the link. */
		@JsonProperty("linkUrl")
		private final String linkUrl;

		/** Create a new decoration. */
		public LoginPageDecoration(String leadText, String linkText, String linkUrl) {
			this.leadText = leadText;
			this.linkText = linkText;
			this.linkUrl = linkUrl;
		}

	}

	/** Interface for decorating the login page. */
	public interface ILoginPageDecorator {

		/** Get the decoration for the page, or <code>null</code> for no decoration. */
		LoginPageDecoration provideDecoration(SchemaAwareStorageSystem store);

	}

}
