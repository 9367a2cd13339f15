package com.melnevo.index.issues.rtc;

import com.melnevo.core.rest.HttpClientUtils;
import com.melnevo.index.issues.BugTrackerException;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.time.Instant;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.solmerio.lib.commons.date.DateUtils;
import org.solmerio.lib.commons.logging.ILogger;
import org.solmerio.lib.commons.string.StringUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Client of the work items of an RTC (Jazz) server. It logs in with the form-based authentication of the Jazz
 * server (the session is kept in the cookies of this client) and reads work items via the Reportable REST API
 * ({@code rpt/repository/workitem}), which answers in XML. Close the client to release its connections.
 */
public class RtcWorkItemApi implements Closeable {

	/** Header by which the Jazz server tells whether a request needs or failed authentication. */
	private static final String AUTH_MESSAGE_HEADER = "X-com-ibm-team-repository-web-auth-msg";

	/** Value of {@link #AUTH_MESSAGE_HEADER} if the request needs a login. */
	private static final String AUTH_REQUIRED = "authrequired";

	/** Value of {@link #AUTH_MESSAGE_HEADER} if the login failed. */
	private static final String AUTH_FAILED = "authfailed";

	/** Path of the identity resource, which needs an authenticated session. */
	private static final String IDENTITY_PATH = "authenticated/identity";

	/** Path that takes the form-based login. */
	private static final String LOGIN_PATH = "authenticated/j_security_check";

	/** Path of the work items in the Reportable REST API. */
	private static final String WORK_ITEM_PATH = "rpt/repository/workitem";

	/** Path under which a work item can be browsed, followed by its id. */
	private static final String WORK_ITEM_BROWSE_PATH = "resource/itemName/com.ibm.team.workitem.WorkItem/";

	/** The work item fields read from the Reportable REST API. */
	private static final String WORK_ITEM_FIELDS = "(id|summary|description|creationDate|modified|owner/name"
			+ "|creator/name|state/name|state/group)";

	/** Number of work items requested per page. */
	private static final int PAGE_SIZE = 100;

	/** Format of dates in the filters of the Reportable REST API. */
	private static final DateTimeFormatter FILTER_DATE_FORMAT = DateTimeFormatter
			.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSSZ").withZone(ZoneOffset.UTC);

	/** Format of the dates returned by the Reportable REST API (the offset may be written with or without colon). */
	private static final DateTimeFormatter RESPONSE_DATE_FORMAT = DateTimeFormatter
			.ofPattern("yyyy-MM-dd'T'HH:mm:ss[.SSS][XXX][XX]");

	/** The URL of the RTC server, without trailing slash. */
	private final String serverUrl;

	/** The user to log in with. */
	private final String username;

	/** The password of the user. */
	private final String password;

	/** Logger for the requests. */
	private final ILogger logger;

	/** The HTTP client. */
	private final CloseableHttpClient httpClient;

	/** The context holding the session cookies (and the credentials for servers using basic authentication). */
	private final HttpClientContext context;

	/** Whether this client has logged in. */
	private boolean loggedIn = false;

	/**
	 * Constructor. Does not contact the server yet.
	 *
	 * @throws URISyntaxException
	 *             if the server URL is not a valid URI
	 */
	public RtcWorkItemApi(String serverUrl, String username, String password, ILogger logger)
			throws URISyntaxException {
		this.serverUrl = StringUtils.stripSuffix(serverUrl, "/");
		this.username = StringUtils.emptyIfNull(username);
		this.password = StringUtils.emptyIfNull(password);
		this.logger = logger;
		context = HttpClientUtils.getContext(this.serverUrl, this.username, this.password, null);
		context.setCookieStore(new BasicCookieStore());
		httpClient = HttpClientUtils.createHttpClientBuilder(DateUtils.minutesToMilliseconds(1)).build();
	}

	/**
	 * Logs in to the server, also if this client is logged in already.
	 *
	 * @throws BugTrackerException
	 *             if the server could not be reached or refused the credentials
	 */
	public void forceLogin() throws BugTrackerException {
		loggedIn = false;
		try {
			// The first request opens the session that the login is bound to.
			URI identityUri = buildUri(IDENTITY_PATH).build();
			try (CloseableHttpResponse response = execute(identityUri)) {
				EntityUtils.consumeQuietly(response.getEntity());
			}

			HttpPost loginRequest = new HttpPost(buildUri(LOGIN_PATH).build());
			loginRequest.setEntity(new UrlEncodedFormEntity(Arrays.asList(new BasicNameValuePair("j_username", username),
					new BasicNameValuePair("j_password", password))));
			try (CloseableHttpResponse response = httpClient.execute(loginRequest, context)) {
				EntityUtils.consumeQuietly(response.getEntity());
				if (AUTH_FAILED.equals(getAuthMessage(response))) {
					throw new BugTrackerException("Login to the RTC server " + serverUrl + " as user '" + username
							+ "' failed. Username/password incorrect?");
				}
			}

			try (CloseableHttpResponse response = execute(identityUri)) {
				EntityUtils.consumeQuietly(response.getEntity());
				HttpClientUtils.checkStatusCode(response.getStatusLine(), "RTC", identityUri, BugTrackerException::new);
				if (getAuthMessage(response) != null) {
					throw new BugTrackerException("Login to the RTC server " + serverUrl + " as user '" + username
							+ "' failed: " + getAuthMessage(response));
				}
			}
		} catch (IOException | URISyntaxException e) {
			throw new BugTrackerException("Could not connect to the RTC server " + serverUrl + ": " + e.getMessage(), e);
		}
		loggedIn = true;
	}

	/**
	 * Returns the work items modified at or after the given time (all if it is not positive) in the given project
	 * areas (all if none is given) that also match the given additional filter expression of the Reportable REST API
	 * (may be null).
	 */
	public List<WorkItem> fetchModifiedWorkItems(Collection<String> projectAreas, long modifiedSince,
			String additionalFieldFilter) throws BugTrackerException {
		if (!loggedIn) {
			forceLogin();
		}
		List<WorkItem> workItems = new ArrayList<>();
		try {
			URI pageUri = buildUri(WORK_ITEM_PATH)
					.setParameter("fields",
							"workitem/workItem" + createFilter(projectAreas, modifiedSince, additionalFieldFilter)
									+ "/" + WORK_ITEM_FIELDS)
					.setParameter("size", String.valueOf(PAGE_SIZE)).build();
			while (pageUri != null) {
				logger.debug("Requesting RTC work items: " + pageUri);
				Element root = fetchXml(pageUri);
				for (Element item : getChildElements(root, "workItem")) {
					workItems.add(parseWorkItem(item));
				}
				pageUri = getNextPageUri(root);
			}
		} catch (URISyntaxException e) {
			throw new BugTrackerException("Invalid RTC server URL: " + serverUrl, e);
		}
		return workItems;
	}

	/** Returns the filter (in brackets) of the work item query, or the empty string if nothing is filtered. */
	private static String createFilter(Collection<String> projectAreas, long modifiedSince,
			String additionalFieldFilter) {
		List<String> conditions = new ArrayList<>();
		if (!projectAreas.isEmpty()) {
			conditions.add("(" + projectAreas.stream().map(area -> "projectArea/name='" + area.replace("'", "''") + "'")
					.collect(Collectors.joining(" or ")) + ")");
		}
		if (modifiedSince > 0) {
			conditions.add("modified>=" + FILTER_DATE_FORMAT.format(Instant.ofEpochMilli(modifiedSince)));
		}
		if (!StringUtils.isEmpty(additionalFieldFilter)) {
			conditions.add("(" + additionalFieldFilter + ")");
		}
		if (conditions.isEmpty()) {
			return "";
		}
		return "[" + String.join(" and ", conditions) + "]";
	}

	/** Reads the XML document at the given URI and returns its root element. Logs in again if the session ended. */
	private Element fetchXml(URI uri) throws BugTrackerException {
		try {
			CloseableHttpResponse response = execute(uri);
			if (AUTH_REQUIRED.equals(getAuthMessage(response))) {
				EntityUtils.consumeQuietly(response.getEntity());
				response.close();
				forceLogin();
				response = execute(uri);
			}
			try {
				HttpClientUtils.checkStatusCode(response.getStatusLine(), "RTC", uri, BugTrackerException::new);
				if (response.getEntity() == null) {
					throw new BugTrackerException("The RTC server returned no content for " + uri);
				}
				try (InputStream content = response.getEntity().getContent()) {
					return createDocumentBuilder().parse(content).getDocumentElement();
				}
			} finally {
				response.close();
			}
		} catch (IOException | URISyntaxException | SAXException | ParserConfigurationException e) {
			throw new BugTrackerException("Reading work items from the RTC server failed: " + e.getMessage(), e);
		}
	}

	/** Creates a parser that does not resolve external entities. */
	private static DocumentBuilder createDocumentBuilder() throws ParserConfigurationException {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		factory.setExpandEntityReferences(false);
		return factory.newDocumentBuilder();
	}

	/** Returns the URI of the next page, which the root element names if there is one, or null. */
	private static URI getNextPageUri(Element root) throws URISyntaxException {
		String href = root.getAttribute("href");
		if ("next".equals(root.getAttribute("rel")) && !StringUtils.isEmpty(href)) {
			return new URI(href);
		}
		return null;
	}

	/** Parses a work item element of the Reportable REST API. */
	private WorkItem parseWorkItem(Element item) throws BugTrackerException {
		String id = getChildText(item, "id");
		if (StringUtils.isEmpty(id)) {
			throw new BugTrackerException("The RTC server returned a work item without id.");
		}
		Element state = getFirstChildElement(item, "state");
		return new WorkItem(id, getChildText(item, "summary"), getChildText(item, "description"),
				getChildText(getFirstChildElement(item, "owner"), "name"),
				getChildText(getFirstChildElement(item, "creator"), "name"), parseDate(getChildText(item, "creationDate")),
				parseDate(getChildText(item, "modified")), getChildText(state, "name"), getChildText(state, "group"),
				serverUrl + "/" + WORK_ITEM_BROWSE_PATH + id);
	}

	/** Parses a date of the Reportable REST API, returning 0 for a missing one. */
	private static long parseDate(String date) throws BugTrackerException {
		if (StringUtils.isEmpty(date)) {
			return 0;
		}
		try {
			return OffsetDateTime.parse(date, RESPONSE_DATE_FORMAT).toInstant().toEpochMilli();
		} catch (DateTimeParseException e) {
			throw new BugTrackerException("The RTC server returned an unknown date format: " + date, e);
		}
	}

	/** Returns the child elements of the given element with the given name. */
	private static List<Element> getChildElements(Element parent, String name) {
		List<Element> elements = new ArrayList<>();
		NodeList children = parent.getChildNodes();
		for (int i = 0; i < children.getLength(); i++) {
			Node child = children.item(i);
			if (child instanceof Element && name.equals(child.getNodeName())) {
				elements.add((Element) child);
			}
		}
		return elements;
	}

	/** Returns the first child element with the given name, or null (also for a null parent). */
	private static Element getFirstChildElement(Element parent, String name) {
		if (parent == null) {
			return null;
		}
		List<Element> elements = getChildElements(parent, name);
		if (elements.isEmpty()) {
			return null;
		}
		return elements.get(0);
	}

	/** Returns the text of the first child element with the given name, or null. */
	private static String getChildText(Element parent, String name) {
		Element child = getFirstChildElement(parent, name);
		if (child == null) {
			return null;
		}
		return child.getTextContent().trim();
	}

	/** Returns a builder for the URI of the given path below the server URL. */
	private URIBuilder buildUri(String path) throws URISyntaxException {
		URIBuilder builder = new URIBuilder(serverUrl);
		return builder.setPath(StringUtils.ensureEndsWith(StringUtils.emptyIfNull(builder.getPath()), "/") + path);
	}

	/** Executes a GET request in the session of this client. */
	private CloseableHttpResponse execute(URI uri) throws IOException, URISyntaxException {
		return HttpClientUtils.executeGet(httpClient, uri, context);
	}

	/** Returns the value of the authentication message header of the response, or null. */
	private static String getAuthMessage(HttpResponse response) {
		Header header = response.getFirstHeader(AUTH_MESSAGE_HEADER);
		if (header == null) {
			return null;
		}
		return header.getValue();
	}

	/** {@inheritDoc} */
	@Override
	public void close() throws IOException {
		httpClient.close();
	}

	/** A work item as read from the Reportable REST API. Missing texts are null, missing dates 0. */
	public static final class WorkItem {

		/** The id of the work item. */
		public final String id;

		/** The summary. */
		public final String summary;

		/** The description. */
		public final String description;

		/** The name of the owner. */
		public final String owner;

		/** The name of the creator. */
		public final String creator;

		/** The creation time in milliseconds. */
		public final long created;

		/** The time of the last modification in milliseconds. */
		public final long modified;

		/** The name of the state. */
		public final String stateName;

		/** The group of the state (e.g. "open", "inprogress" or "closed"). */
		public final String stateGroup;

		/** The URL under which the work item can be browsed. */
		public final String url;

		/** Constructor. */
		public WorkItem(String id, String summary, String description, String owner, String creator, long created,
				long modified, String stateName, String stateGroup, String url) {
			this.id = id;
			this.summary = summary;
			this.description = description;
			this.owner = owner;
			this.creator = creator;
			this.created = created;
			this.modified = modified;
			this.stateName = stateName;
			this.stateGroup = stateGroup;
			this.url = url;
		}
	}
}
