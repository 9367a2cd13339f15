/*
 * Anonymous web service that lets a visitor create an account while the registration option is
 * enabled. A PUT carries a JSON object of string values; the service checks email and username,
 * rejects a taken username, gives the user a random password and mails it, optionally subscribes
 * the address to newsletters, then adds the user to the configured groups and stores it.
 * Validation problems are answered with a serialized message string rather than an exception, and
 * the user is stored only after every earlier step has succeeded.
 */
package com.melnevo.landing.registration;

import tools.jackson.core.type.TypeReference;
import com.melnevo.core.mail.MailTemplateUtils;
import com.melnevo.landing.mailchimp.MailChimpGrouping;
import com.melnevo.landing.mailchimp.MailChimpUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.solmerio.engine.commons.util.JsonUtils;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.option.ServerOptionIndex;
import org.solmerio.engine.index.option.ServerOptionRegistry;
import org.solmerio.engine.index.util.IndexUtils;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.authentication.AuthenticationManager;
import org.solmerio.engine.service.authentication.IUserAuthenticator;
import org.solmerio.engine.service.base.ASolmeRioAnonymousService;
import org.solmerio.engine.service.base.SolmeRioServiceBase;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceParameterDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceParameterDocs;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.doc.ESolmeRioServiceType;
import org.solmerio.engine.service.error.InternalServiceException;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.error.ServiceNotFoundException;
import org.solmerio.engine.service.shared.EHttpMethod;
import org.solmerio.engine.service.shared.data.User;
import org.solmerio.engine.service.shared.data.UserGroup;
import org.solmerio.engine.service.user.UserGroupIndex;
import org.solmerio.engine.service.user.UserIndex;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.string.StringUtils;

@ASolmeRioAnonymousService
@ASolmeRioService(scopes = ESolmeRioServiceScope.GLOBAL, id = "register", type = ESolmeRioServiceType.WEB_UI)
@ASolmeRioServiceDoc(description = "Service to register new users.")
@ASolmeRioServiceMethodDoc(method = EHttpMethod.PUT, returnValue = "The string 'success'", description = "Registeres a new user.")
@ASolmeRioServiceParameterDocs({
		@ASolmeRioServiceParameterDoc(name = RegistrationService.USERNAME_PARAMETER, methods = EHttpMethod.PUT, required = true, description = "The username to use for the newly registered user."),
		@ASolmeRioServiceParameterDoc(name = RegistrationService.EMAIL_PARAMETER, methods = EHttpMethod.PUT, required = true, description = "The email address to save as contact for the new user. This address will be subscribed to the newsletter if the user so chose."),
		@ASolmeRioServiceParameterDoc(name = RegistrationService.BLOG_PARAMETER, methods = EHttpMethod.PUT, required = false, description = "Set this if the user should be subscribed to the blog newsletter."),
		@ASolmeRioServiceParameterDoc(name = RegistrationService.NEWS_PARAMETER, methods = EHttpMethod.PUT, required = false, description = "Set this if the user should be subscribed to the news newsletter.") })
public class RegistrationService extends SolmeRioServiceBase {

	/** The name of the parameter signaling if the user wants to subscribe to the news. */
	protected static final String NEWS_PARAMETER = "news";

	/** The name of the parameter signaling if the user wants to subscribe to the blog. */
	protected static final String BLOG_PARAMETER = "blog";

	/** The username parameter. */
	protected static final String USERNAME_PARAMETER = "username";

	/** The email parameter. */
	protected static final String EMAIL_PARAMETER = "emailAddress";

	/** The Id of the mail chimp mail list. */
	private static final String MAILCHIMP_LIST_ID = "<mailchimp-list-id>";

	/** Interest grouping ID */
	private static final String LIST_ID = "<mailchimp-grouping-id>";

	/** The demo server URL. */
	private static final String DEMO_SERVER_URL = "http://demo.example";

	/** Support mail address to send in mail in case of error. */
	private static final String SUPPORT_MAIL = "support@mail.example";;

	@Override
	public HttpResult process(HttpQuery query) throws StorageException, ServiceException {

		// The option check runs before the method check, so with registration disabled every
		// request gets ServiceNotFoundException whatever its HTTP method.
		checkRegistrationEnabled(getGlobalStorageSystem());
		query.checkMethod(EHttpMethod.PUT);
		UserIndex userIndex = openGlobalIndex(UserIndex.class, null);

		return registerUser(query, userIndex);
	}

	/**
	 * Check if the registration is enabled.
	 */
	public static void checkRegistrationEnabled(SchemaAwareStorageSystem globalStorageSystem)
			throws ServiceNotFoundException, StorageException {
		// A missing option counts as disabled, as in the login decorator.
		RegistrationOptions options = getRegistrationOptions(globalStorageSystem);
		if (options == null || !options.enabled) {
			throw new ServiceNotFoundException("User registration not enabled.");
		}
	}

	/**
	 * Returns the MailChimp API key.
	 * 
	 * @throws StorageException
	 *             If the API key could not be read for some reason.
	 */
	private static String getMailChimpAPIKey(SchemaAwareStorageSystem globalStorageSystem) throws StorageException {
		// The option is read again on each call; within process it has already been found present
		// and enabled by checkRegistrationEnabled.
		return getRegistrationOptions(globalStorageSystem).mailChimpApiKey;
	}

	/** Returns the {@link RegistrationOptions}. */
	private static RegistrationOptions getRegistrationOptions(SchemaAwareStorageSystem globalStorageSystem)
			throws StorageException {
		// Reads the server-scoped option from a freshly opened option index; callers such as
		// checkRegistrationEnabled treat a null result as disabled.
		ServerOptionIndex optionIndex = IndexUtils.openServerOptionIndex(globalStorageSystem);

		return ServerOptionRegistry.getInstance().getOption("server",
				RegistrationOptions.OPTION_NAME, null, RegistrationOptions.class, optionIndex);
	}

	/** Registers the user with information from the query and given user index. */
	private HttpResult registerUser(HttpQuery query, UserIndex userIndex) throws StorageException, ServiceException {

		// Malformed JSON makes getContentFromQuery throw InternalServiceException before any field
		// is checked.
		Map<String, String> queryContent = getContentFromQuery(query);

		String emailAddress = queryContent.get(EMAIL_PARAMETER);

		if (StringUtils.isEmpty(emailAddress)) {
			return serializeObjectToHttp("Email adress may not be empty", query);
		}

		String username = queryContent.get(USERNAME_PARAMETER);

		if (StringUtils.isEmpty(username)) {
			return serializeObjectToHttp("Username may not be empty", query);
		}

		// Checking the name before creating the user means a taken name sends no mail and
		// subscribes nothing.
		if (userIndex.getValue(username) != null) {
			return serializeObjectToHttp("A user with the username '" + username + "' already exists.", query);
		}

		// Only username and email come from the request; the other three constructor arguments are
		// left empty.
		User user = new User(username, "", "", emailAddress, "");

		// The password must be generated before the mail, since the plain text exists only as
		// setRandomPassword's return value and goes into the welcome mail.
		String password = setRandomPassword(user);
		// If the mail fails, the method returns before subscribing or storing, so no user exists
		// and the same name can be tried again.
		if (!MailTemplateUtils.sendWelcomeMail(user, password, getGlobalStorageSystem(), getLogger(),
				DEMO_SERVER_URL, SUPPORT_MAIL)) {
			return serializeObjectToHttp(
					"A problem occurred when sending you your login information, please try again!", query);
		}

		// A failed subscription throws InternalServiceException before finalizeUser runs, so the
		// user is not stored although the welcome mail was already sent.
		subscribeToNewsletter(queryContent, emailAddress);

		// Storing comes last so that each earlier return or exception leaves the user index
		// unchanged.
		finalizeUser(userIndex, user);
		return createSuccessResult();

	}

	/**
	 * Deploy the new User to the user Index
	 */
	public void finalizeUser(UserIndex userIndex, User user) throws StorageException {
		getLogger().info("Creating user " + user.getUsername());
		// Groups are attached to the user before setUser, so the stored user already carries its
		// memberships.
		addToGroups(user);
		userIndex.setUser(user, getServiceInfo().getMessageBroker());
	}

	/**
	 * Sets a random password for the given user
	 */
	public String setRandomPassword(User user) {
		// The authenticator registered as HashedStored turns the 10-character plain text into the
		// credential kept on the user; the plain text is returned only so it can be mailed.
		IUserAuthenticator authenticator = AuthenticationManager.getInstance()
				.getAuthenticator("HashedStored");
		String randomString = StringUtils.randomString(10);
		user.setAuthenticator(authenticator.generateNewAuthenticator(randomString));
		return randomString;
	}

	/** Extracts the content from the HTTP query. */
	private static Map<String, String> getContentFromQuery(HttpQuery query) throws InternalServiceException {

		try {
			// The anonymous subclass keeps the full generic type Map<String, String> available at
			// runtime for Jackson.
			return JsonUtils.deserializeFromJson(query.getContent(), new TypeReference<Map<String, String>>() {
				/* No additional functionality */
			});
		} catch (SolmeRioException e) {
			throw new InternalServiceException(e);
		}
	}

	/** Subscribes the user to the newsletter depending on the given content. */
	private void subscribeToNewsletter(Map<String, String> content, String emailAddress)
			throws StorageException, InternalServiceException {

		// Only the presence of a key matters: any value, e.g. {"news":"false"}, still selects that
		// newsletter.
		if (!content.containsKey(NEWS_PARAMETER) && !content.containsKey(BLOG_PARAMETER)) {
			return;
		}

		try {
			// E.g. both keys present give two group names, blog first then news, sent as one
			// grouping under the configured grouping id.
			List<String> groups = new ArrayList<>();
			if (content.containsKey(BLOG_PARAMETER)) {
				groups.add("CQSE Software Quality Blog Posts");
			}
			if (content.containsKey(NEWS_PARAMETER)) {
				groups.add("Melnevo Updates and Releases");
			}

			MailChimpGrouping grouping = new MailChimpGrouping(LIST_ID,
					CollectionUtils.toArray(groups, String.class));

			// The API key is read from the registration option here; an IOException from the HTTP
			// call, including an API error reply, is rewrapped with its message.
			MailChimpUtils.subscribeUser(getMailChimpAPIKey(getGlobalStorageSystem()), MAILCHIMP_LIST_ID, emailAddress,
					grouping);
		} catch (IOException e) {
			throw new InternalServiceException("Error contacting Mailchimp API: " + e.getMessage());
		}
	}

	/**
	 * Adds the given user to the groups configured via {@link RegistrationOptions#groups}.
	 */
	private void addToGroups(User user) throws StorageException {
		// Group names come from the option value split on commas and whitespace, e.g. "dev, ops"
		// gives dev and ops; an empty value yields no groups and the loop does nothing.
		List<String> groups = getRegistrationOptions(getGlobalStorageSystem()).getGroups();

		UserGroupIndex groupIndex = openGlobalIndex(UserGroupIndex.class, null);
		for (String groupName : groups) {
			// Membership is recorded on both sides and the group is written back at once, while
			// the user itself is written later by finalizeUser.
			UserGroup group = groupIndex.getValue(groupName);
			user.addGroup(group);
			group.addUser(user);
			groupIndex.put(group);
		}
	}

}
