package org.solmerio.engine.service.base;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.solmerio.engine.commons.util.JsonUtils;
import org.solmerio.engine.commons.util.NullableFieldValidator;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.core.CommitDescriptorIndex;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.ParentedCommitDescriptor;
import org.solmerio.engine.index.util.IndexUtils;
import org.solmerio.engine.persistence.index.IGlobalIndex;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.IProjectIndexWithDynamicName;
import org.solmerio.engine.persistence.index.IndexBase;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.core.ISolmeRioService;
import org.solmerio.engine.service.core.ISolmeRioServiceInfo;
import org.solmerio.engine.service.error.BadRequestException;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.permissions.ServicePermissions;
import org.solmerio.engine.service.shared.EMimeType;
import org.solmerio.engine.service.shared.XmlSerializationUtils;
import org.solmerio.engine.service.shared.data.User;
import org.solmerio.lib.commons.enums.EnumUtils;
import org.solmerio.lib.commons.factory.IFactory;
import org.solmerio.lib.commons.logging.ILogger;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Base class for all SolmeRio service implementations. It provides several
 * convenience methods for accessing various resources needed by service
 * implementations.
 * 
 * The lifecycle of a service is as follows:
 * <ol>
 * <li>Instantiate the service through the default constructor.</li>
 * <li>Invoke the init() method.</li>
 * <li>Process requests. Services are stateless, so multiple requests (even in
 * parallel) may be serviced.</li>
 * </ol>
 * 
 */
public abstract class SolmeRioServiceBase implements ISolmeRioService {

	/** Response string for success. */
	public static final String SUCCESS_STRING = "success";

	/** Response string for failure. */
	public static final String FAILURE_STRING = "failure";

	/** Create successful result object. */
	public static HttpResult createSuccessResult() {
		return new HttpResult(EMimeType.PLAIN, SUCCESS_STRING);
	}

	/** Create failed result object. */
	public static HttpResult createFailureResult() {
		return new HttpResult(EMimeType.PLAIN, FAILURE_STRING);
	}

	/** Create HTTP failure with detailed message. */
	public static HttpResult createDetailedHttpResult(int statusCode, String message) {
		return new HttpResult(statusCode, EMimeType.PLAIN, false, StringUtils.stringToBytes(message));
	}

	/** Info object passed during initialization. */
	protected ISolmeRioServiceInfo info;

	/**
	 * Name of request parameter for specifying timestamps in most SolmeRio web
	 * services (except of the viewer).
	 */
	public static final String TIMESTAMP_PARAMETER_NAME = "t";

	/** Description of timestamp parameter. */
	public static final String TIMESTAMP_PARAMETER_DESCRIPTION = "This parameter can be used to pass a timestamp giving the time (in milliseconds since 1970) for which the data should be provided. This can optionally be prefixed by the name of the branch, followed by a colon.";

	/** {@inheritDoc} */
	@Override
	public void init(ISolmeRioServiceInfo info) {
		this.info = info;
	}

	/** Returns the service infor object passed during initialization. */
	protected ISolmeRioServiceInfo getServiceInfo() {
		return info;
	}

	/** Returns the logger to be used for service logging. */
	protected ILogger getLogger() {
		return info.getLogger();
	}

	/** Returns the global storage system. */
	protected SchemaAwareStorageSystem getGlobalStorageSystem() {
		return info.getGlobalStorageSystem();
	}

	/**
	 * Returns the storage system of the project the request is referring to.
	 */
	protected SchemaAwareStorageSystem getProjectStorageSystem() {
		return info.getProjectStorageSystem();
	}

	/**
	 * Returns the storage system of the project with the specified project ID.
	 */
	protected SchemaAwareStorageSystem getProjectStorageSystem(String projectId) throws StorageException {
		return new SchemaAwareStorageSystem(
				getServiceInfo().getRootStorageSystemProvider().openStorageSystem(projectId));
	}

	/**
	 * Returns the permission manager. The project ID part of the specified
	 * permissions does not matter, since observers may access data from
	 * multiple projects.
	 */
	protected ServicePermissions getPermissions() {
		return info.getPermissions();
	}

	/** Returns the user currently logged in. */
	protected User getUser() {
		return info.getUser();
	}

	/**
	 * Provides a project index of the respective type for the project out of
	 * the given {@link #getProjectStorageSystem()}.
	 */
	protected <T extends IProjectIndex> T openProjectIndex(Class<T> indexClass, HistoryAccessOption historyAccessOption)
			throws StorageException {

		return getProjectStorageSystem().openProjectIndex(indexClass, historyAccessOption);
	}

	/** Same as {@link #openProjectIndex(Class, HistoryAccessOption)} but for indexes with dynamic names. */
	protected <T extends IProjectIndexWithDynamicName> T openProjectIndex(Class<T> indexClass, String indexName,
			HistoryAccessOption historyAccessOption)
					throws StorageException {

		return getProjectStorageSystem().openProjectIndex(indexClass, indexName, historyAccessOption);
	}

	/** Returns whether the project storage system contains an index with the given name. */
	protected boolean projectIndexExists(String indexName) {
		return getProjectStorageSystem().hasIndex(indexName);
	}

	/**
	 * Provides a global index of the respective type out of the
	 * {@link #getGlobalStorageSystem()}.
	 */
	protected <T extends IGlobalIndex> T openGlobalIndex(Class<T> indexClass, HistoryAccessOption historyAccessOption)
			throws StorageException {
		return getGlobalStorageSystem().openGlobalIndex(indexClass, historyAccessOption);
	}

	/**
	 * Provides a store of the respective type out of the
	 * {@link #getProjectStorageSystem()}.
	 */
	@SuppressWarnings("rawtypes")
	protected IStore openStoreInProject(String name, Class<? extends IndexBase> indexClass)
			throws StorageException {
		SchemaAwareStorageSystem storageSystem = getProjectStorageSystem();
		// Both store openers pass the same storage system twice and use the same fixed trailing
		// arguments, so project and global stores are opened the same way.
		return storageSystem.openStoreChecked(name, indexClass, storageSystem, true, null);
	}

	/**
	 * Provides a store of the respective type out of the
	 * {@link #getGlobalStorageSystem()}.
	 */
	@SuppressWarnings("rawtypes")
	protected IStore openStoreGlobal(String name, Class<? extends IndexBase> indexClass)
			throws StorageException {
		SchemaAwareStorageSystem storageSystem = getGlobalStorageSystem();
		return storageSystem.openStoreChecked(name, indexClass, storageSystem, true, null);
	}

	/**
	 * Serializes a given Object to {@link HttpResult} in JSON if the
	 * {@link HttpQuery} demands this, XML otherwise.
	 */
	protected HttpResult serializeObjectToHttp(Object object, HttpQuery query) {
		// A ready HttpResult is passed through unchanged instead of being serialized a second
		// time; the warning marks the call as a misuse.
		if (object instanceof HttpResult) {
			getLogger().warn("HttpResult should not be passed to serializeObjectToHttp!");
			return (HttpResult) object;
		}
		// A null query is accepted and falls back to XML.
		if (query != null && query.isJSONQuery()) {
			return new HttpResult(EMimeType.JSON, JsonUtils.serializeToJSONByteArray(object));
		}

		return new HttpResult(EMimeType.XML, XmlSerializationUtils.serializeToXML(object));
	}

	/** Creates an {@link HttpResult} with the given result text. */
	protected static HttpResult createTextResult(String resultText, Map<String, String> resultHeaders) {
		return new HttpResult(EMimeType.PLAIN, resultText, resultHeaders);
	}

	/** {@link #createTextResult(String, Map)} version without headers. */
	protected static HttpResult createTextResult(String resultText) {
		return createTextResult(resultText, Collections.emptyMap());
	}

	/**
	 * Parses an object out of the given {@link HttpQuery}. This method supports
	 * objects serialized both in JSON and in XML.
	 */
	protected static <T> T parseObjectFromHttp(HttpQuery query, Class<T> expectedClass)
			throws ServiceException {
		// The content type is checked first, so a body that is neither JSON nor XML is rejected
		// before any parsing. Any type other than JSON is then parsed as XML.
		query.checkContentType(EMimeType.JSON, EMimeType.XML);
		if (query.getContentType() == EMimeType.JSON) {
			try {
				return JsonUtils.deserializeFromJson(query.getContent(), expectedClass);
			} catch (SolmeRioException e) {
				throw new BadRequestException("Could not parse submitted JSON.", e);
			}
		}
		try {
			return XmlSerializationUtils.deserializeFromXML(query.getContent(), expectedClass);
		} catch (IOException e) {
			throw new BadRequestException("Could not parse submitted XML.", e);
		}
	}

	/**
	 * Parses an object out of the given {@link HttpQuery} and ensures that the parsed
	 * object is a valid one without null fields if applicable.
	 *
	 * @see #parseObjectFromHttp(HttpQuery, Class)
	 */
	protected static <T> T parseObjectFromHttpWithNullCheck(HttpQuery query, Class<T> expectedClass)
			throws ServiceException {
		T object = parseObjectFromHttp(query, expectedClass);
		try {
			// The raw content is passed in as well so the validator can work against the submitted
			// text and not only the parsed object.
			return NullableFieldValidator.ensureAllFieldsNonNull(object, query.getContent());
		} catch (SolmeRioException e) {
			throw new BadRequestException(e.getMessage(), e);
		}
	}

	/** Determines a history access option based on the specified query. */
	protected HistoryAccessOption determineHistoryOption(HttpQuery query)
			throws BadRequestException, StorageException {
		Map<String, String[]> parameters = query.getParameters();
		if (parameters.containsKey(TIMESTAMP_PARAMETER_NAME)) {
			// Only the first value of a repeated "t" parameter is used; any others are ignored.
			return IndexUtils.createReadHistoryAccessOption(parseCommit(parameters.get(TIMESTAMP_PARAMETER_NAME)[0]));
		}
		return readDefaultBranchHead();
	}

	/**
	 * @return {@link HistoryAccessOption} to link to the head of the branch
	 *         considered the default.
	 */
	protected HistoryAccessOption readDefaultBranchHead() throws StorageException {
		String defaultBranchName = getDefaultBranchName();
		// A null default branch means the project is unbranched, so its head is read without a
		// branch name.
		if (defaultBranchName != null) {
			return HistoryAccessOption.readHead(defaultBranchName);
		}
		return HistoryAccessOption.readHeadUnbranched();
	}

	/**
	 * @return name of the branch this query would fall back to, if no
	 *         particular branch was specified.
	 */
	protected String getDefaultBranchName() throws StorageException {
		return getDefaultBranchName(getProjectStorageSystem());
	}

	/**
	 * @return name of branch for given query. This may require opening the {@link CommitDescriptorIndex}, if no branch
	 *         was specified. In this case, the default branch will be returned.
	 */
	protected String getBranchName(HttpQuery query) throws BadRequestException, StorageException {
		Map<String, String[]> parameters = query.getParameters();
		if (parameters.containsKey(TIMESTAMP_PARAMETER_NAME)) {
			// This parses the whole commit string, parent suffix included, so a "p" suffix can
			// make it read the commit index just to obtain the branch name.
			return parseCommit(parameters.get(TIMESTAMP_PARAMETER_NAME)[0]).getBranchName();
		}
		return getDefaultBranchName();
	}

	/**
	 * Same as {@link #getDefaultBranchName()}, but for a different
	 * {@link SchemaAwareStorageSystem}.
	 */
	public static String getDefaultBranchName(SchemaAwareStorageSystem projectStorageSystem)
			throws StorageException {
		CommitDescriptorIndex commitDescriptorIndex = projectStorageSystem
				.openProjectIndex(CommitDescriptorIndex.class, null);
		return commitDescriptorIndex.getDefaultBranchName();
	}

	/**
	 * Requests the {@link CommitDescriptor} which is referenced by the
	 * provided string. If the string is malformed, a {@link BadRequestException} is thrown. Supported strings:
	 * <ul>
	 * <li>HEAD	(undefined commit, will fall back to the default branch head)</li>
	 * <li>[&lt;BRANCH&gt;:]&lt;TIMESTAMP&gt;</li>
	 * <li>[&lt;BRANCH&gt;:]&lt;TIMESTAMP&gt;p&lt;NUMBER&gt;</li>
	 * </ul>
	 * 
	 * In the latter two cases, the default branch will be used in case that
	 * the branch name is not given.
	 */
	public CommitDescriptor parseCommit(String commitString) throws BadRequestException, StorageException {
		// The index is opened lazily through the factory, so strings that name a branch and carry
		// no parent suffix never open it.
		return parseCommit(commitString, () -> openProjectIndex(CommitDescriptorIndex.class, null));
	}

	/** Same as {@link #parseCommit(String)} but with the given fallback branch and timestamp. */
	protected CommitDescriptor parseCommit(String commitString, String fallbackBranch, long fallbackTimestamp)
			throws BadRequestException, StorageException {
		return parseCommit(commitString, () -> openProjectIndex(CommitDescriptorIndex.class, null), fallbackBranch,
				fallbackTimestamp);
	}

	/**
	 * Requests the {@link CommitDescriptor}s which are referenced by the
	 * provided strings. For supported strings, see
	 * {@link #parseCommit(String)}.
	 */
	protected List<CommitDescriptor> parseCommits(List<String> commitStrings)
			throws BadRequestException, StorageException {
		List<CommitDescriptor> commitDescriptors = new ArrayList<>(commitStrings.size());
		for (String commitSpecifier : commitStrings) {
			commitDescriptors.add(parseCommit(commitSpecifier));
		}
		return commitDescriptors;
	}

	/**
	 * Static version of {@link #parseCommit(String)} which obtains the
	 * {@link CommitDescriptorIndex} from the given factory.
	 */
	public static CommitDescriptor parseCommit(String commitString,
			IFactory<CommitDescriptorIndex, StorageException> commitDescriptorIndexFactory)
			throws BadRequestException, StorageException {
		// Long.MAX_VALUE makes a null string or HEAD refer to the newest commit; a null fallback
		// branch means the index's default branch is used.
		return parseCommit(commitString, commitDescriptorIndexFactory, null, Long.MAX_VALUE);
	}

	/**
	 * Static version of {@link #parseCommit(String, String, long)} which
	 * obtains the {@link CommitDescriptorIndex} from the given factory.
	 */
	public static CommitDescriptor parseCommit(String commitString,
			IFactory<CommitDescriptorIndex, StorageException> commitDescriptorIndexFactory, String fallbackBranch,
			long fallbackTimestamp) throws BadRequestException, StorageException {
		// A null string is not an error: it gives the fallback or default branch at the fallback
		// timestamp, so a missing parameter acts like HEAD.
		if (commitString == null) {
			return new CommitDescriptor(getBranchName(fallbackBranch, commitDescriptorIndexFactory), fallbackTimestamp);
		}
		// The pattern is greedy on the branch group, so "a:b:123" yields branch "a:b" and
		// timestamp "123"; only the last colon separates branch from timestamp. A branch must be
		// non-empty, since ".+" needs at least one character.
		Matcher matcher = SERVICE_COMMIT_PATTERN.matcher(commitString);
		if (!matcher.matches()) {
			throw new BadRequestException(
					"Invalid timestamp format: " + commitString + " (expecting " + SERVICE_COMMIT_PATTERN.pattern()
							+ ")");
		}

		String branchName = matcher.group(1);
		// Group 1 is null only when the "branch:" prefix is absent; the default branch is then
		// looked up through the factory unless a fallback branch was passed.
		if (branchName == null) {
			branchName = getBranchName(fallbackBranch, commitDescriptorIndexFactory);
		}

		long timestamp;
		if ("HEAD".equals(matcher.group(2))) {
			// HEAD takes the fallback timestamp, which is Long.MAX_VALUE when the caller gives
			// none, so it reads as the latest state of the chosen branch.
			timestamp = fallbackTimestamp;
		} else {
			// Digits that overflow a long, such as twenty nines, throw NumberFormatException and
			// are reported as an invalid timestamp rather than an internal error.
			try {
				timestamp = Long.parseLong(matcher.group(2));
				// Zero is rejected along with negatives, although the pattern already admits only
				// digits, so "0" is the only non-positive value that can reach this check. The
				// BadRequestException thrown here is not caught by the NumberFormatException
				// handler below.
				if (timestamp <= 0) {
					throw new BadRequestException("Timestamp must be positive: " + commitString);
				}
			} catch (NumberFormatException e) {
				throw new BadRequestException("Invalid timestamp: " + commitString);
			}
		}

		CommitDescriptor commit = new CommitDescriptor(branchName, timestamp);

		if (matcher.group(3) != null) {
			// The index is created only when a parent suffix is present and is then reused for
			// every step, so plain timestamps need no index access here.
			CommitDescriptorIndex commitDescriptorIndex = commitDescriptorIndexFactory.create();
			// The group still carries its leading "p", hence substring(1); "p3" gives a count of
			// 3. A digit run too long for an int throws NumberFormatException here, which is not
			// turned into a BadRequestException.
			int count = Integer.parseInt(matcher.group(3).substring(1));
			// The walk stops after 1000 steps whatever count says, so "123p5000" resolves only
			// 1000 parents. Once a commit without a known parent is reached, every further step
			// keeps returning timestamp 1 on the same branch.
			for (int i = 0; i < Math.min(count, 1000); ++i) {
				commit = resolveParent(commit, commitDescriptorIndex);
			}
		}

		return commit;
	}

	/** Uses commitDescriptorFactory to determine the branch name */
	private static String getBranchName(String fallbackBranch,
			IFactory<CommitDescriptorIndex, StorageException> commitDescriptorIndexFactory)
			throws StorageException {
		if (fallbackBranch != null) {
			return fallbackBranch;
		}
		// The factory is called anew on each lookup, so one parse may create the index twice, once
		// for the branch and once for the parent walk.
		return commitDescriptorIndexFactory.create().getDefaultBranchName();
	}

	/**
	 * @return the first parent of the provided commit via the index, or a
	 *         commit with timestamp 1 on the same branch if it has none.
	 */
	protected static CommitDescriptor resolveParent(CommitDescriptor commit, CommitDescriptorIndex commitDescriptorIndex)
			throws StorageException {
		ParentedCommitDescriptor parentedCommit = commitDescriptorIndex.getCommit(commit);
		// A commit unknown to the index is treated the same as a root commit. Timestamp 1 is the
		// smallest value parseCommit accepts, so the result still counts as a valid commit.
		if (parentedCommit == null || parentedCommit.getParentCommits().isEmpty()) {
			return new CommitDescriptor(commit.getBranchName(), 1);
		}

		/*
		 * We simply take the first parent commit, ignoring potential others.
		 */
		return parentedCommit.getParentCommits().get(0);
	}

	/** Open {@link CommitDescriptorIndex}. */
	protected CommitDescriptorIndex openCommitDescriptorIndex() throws StorageException {
		return openProjectIndex(CommitDescriptorIndex.class, null);
	}

	/**
	 * Returns the parent of the provided commit. If it has none, returns a commit on the same branch with the
	 * timestamp set to 1.
	 */
	protected CommitDescriptor resolveParent(CommitDescriptor commit)
			throws StorageException {
		return resolveParent(commit, openCommitDescriptorIndex());
	}

	/** Churns a set of enum values from a enumeration separated by a commas */
	protected static <T extends Enum<T>> Set<T> parseEnumList(Class<T> clazz, String parameter, String printableName,
			boolean allowEmpty, HttpQuery query) throws BadRequestException {
		// Without allowEmpty the parameter must be present; with it, a missing or empty value
		// gives an empty set.
		if (!allowEmpty) {
			query.requireParameter(parameter);
		}
		Set<T> result = EnumSet.noneOf(clazz);
		String string = query.getStringParameter(parameter);

		if (StringUtils.isEmpty(string)) {
			return result;
		}

		// Entries are trimmed and matched case-insensitively, and duplicates collapse in the set.
		// An empty entry such as the one in "A,,B" fails as an unknown value.
		for (String value : string.split(",")) {
			T t = EnumUtils.valueOfIgnoreCase(clazz, value.trim());
			if (t == null) {
				throw new BadRequestException("Unknown " + printableName + ": " + value);
			}
			result.add(t);
		}

		// The loop either adds at least one value or throws, so this check cannot trigger once a
		// non-empty string has been parsed.
		if (result.isEmpty() && !allowEmpty) {
			throw new BadRequestException("No " + printableName + " provided!");
		}
		return result;
	}

	/**
	 * Returns the list of projects visible for the current user, without alias resolution.
	 */
	protected List<String> getVisibleProjectsWithoutAliasResolution() throws StorageException {
		return getPermissions().getVisibleProjects(false, false, false);
	}

	/**
	 * Returns the list of projects visible for the current user, with alias resolution.
	 */
	protected List<String> getVisibleProjectsWithAliasResolution() throws StorageException {
		return getPermissions().getVisibleProjects(true, false, false);
	}

	/**
	 * Return redirect to {@code location} if interactive request, i.e., accepted mime type is HTML. Otherwise just
	 * returns the {@link #createSuccessResult()}.
	 */
	protected HttpResult redirectIfInteractive(HttpQuery query, String location) {
		if (query.getAcceptedTypes().contains(EMimeType.HTML)) {
			return HttpResult.createRedirect(location, getServiceInfo());
		}
		return SolmeRioServiceBase.createSuccessResult();
	}
	
	/**
	 * Determines if a checkbox parameter is set.
	 * Checkboxes in jQueryMobile provide "on" as their value, checkboxes in Prototype provide "true" as value. 
	 */
	protected static boolean isCheckboxParameterSet(HttpQuery query, String parameter) {
		// Both "on" and a true boolean count as set, so either checkbox convention is accepted.
		return "on".equals(query.getStringParameter(parameter)) || query.getBooleanParameter(parameter);
	}

	/**
	 * Pattern for possible requests. First optional numbered group is for the
	 * branch name. It starts immediately after the beginning of the line and
	 * can be omitted (thus, no colon as added).
	 * 
	 * The second group is for the timestamp; HEAD can be used as a placeholder
	 * for the current SolmeRio repo state.
	 * 
	 * The third optional group is for a number of parent commits to jump back
	 * (at most 1000 are followed), e.g. to reach parent commits.
	 */
	protected static final Pattern SERVICE_COMMIT_PATTERN = Pattern.compile("(?:(.+):)?(HEAD|\\d+)(p\\d+)?");
}
