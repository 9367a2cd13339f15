package com.melnevo.service.architecture;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.index.architecture.ArchitectureEditorUtils;
import com.melnevo.index.architecture.ArchitectureInfo;
import com.melnevo.index.architecture.external.ArchitectureUploadAnalysisStateIndex;
import com.melnevo.index.architecture.external.ArchitectureUploadAnalysisStateIndex.EArchitectureUploadType;
import com.melnevo.index.architecture.external.ArchitectureUploadInfo;
import com.melnevo.index.architecture.external.ExternalArchitectureUploadChangeRetriever;
import com.melnevo.index.architecture.external.ExternalArchitectureUploadIndex;
import com.melnevo.index.utils.ProjectUtils;
import com.melnevo.service.upload.base.ExternalUploadServiceBase;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.locks.Lock;
import java.util.stream.Collectors;

import org.solmerio.engine.architecture.scope.ArchitectureDefinition;
import org.solmerio.engine.architecture.scope.ArchitectureDefinitionParser;
import org.solmerio.engine.commons.util.JsonUtils;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.lib.commons.logging.ILogger;
import org.solmerio.engine.index.core.JobDescriptor;
import org.solmerio.engine.index.resource.TokenElementIndex;
import org.solmerio.engine.index.run.RollbackTrigger;
import org.solmerio.engine.index.run.SchedulerCommunicator;
import org.solmerio.engine.index.shared.BasicTokenElementInfo;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.ParentedCommitDescriptor;
import org.solmerio.engine.index.util.HistoryUtils;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.branched.BranchCommitInfo;
import org.solmerio.engine.persistence.store.branched.BranchCommitReadingStore;
import org.solmerio.engine.persistence.store.branched.BranchedStoreUtils;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDocs;
import org.solmerio.engine.service.doc.ASolmeRioServiceParameterDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceParameterDocs;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.error.BadRequestException;
import org.solmerio.engine.service.error.InternalServiceException;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.handler.LazyMultiPartContent;
import org.solmerio.engine.service.permissions.UnauthorizedException;
import org.solmerio.engine.service.permissions.roles.EProjectPermission;
import org.solmerio.engine.service.shared.EHttpMethod;
import org.solmerio.engine.service.shared.EMimeType;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Service for uploading the architecture files to Melnevo.
 */
@ASolmeRioService(id = ArchitectureUploadService.SERVICE_ID, scopes = { ESolmeRioServiceScope.PROJECT })
@ASolmeRioServiceDoc(description = "Allows to upload .architecture files. They will be added to the existing ones (or get replaced).")
@ASolmeRioServiceMethodDocs({
		@ASolmeRioServiceMethodDoc(method = EHttpMethod.POST, returnValue = "Returns 'success or a message "
				+ "in case the architecture already exisits for the commit the service is called with.", description = "Upload (i.e. add/edit) of architectures. The architectures are given as multipart "
						+ "data where the name of the parameter is the uniform path of the architecture and the value is the "
						+ "content of the .architecture file. The file is expected to be in UTF-8 encoding."),
		@ASolmeRioServiceMethodDoc(description = "Deletes the architecture with the uniform path given after the slash.", method = EHttpMethod.DELETE, returnValue = "success") })
@ASolmeRioServiceParameterDocs({
		@ASolmeRioServiceParameterDoc(name = ArchitectureUploadService.COMMIT_MESSAGE_PARAMETER, description = "The commit message describing the changes made by the upload."),
		@ASolmeRioServiceParameterDoc(name = "t", description = "This parameter can be used to pass a timestamp giving the time (in milliseconds since 1970) for which the data "
				+ "should be provided. This can optionally be prefixed by the name of the branch, followed by a "
				+ "colon.") })
public class ArchitectureUploadService extends ExternalUploadServiceBase {

	/** Service ID. */
	static final String SERVICE_ID = "architecture-upload";

	/** Commit message parameter name. */
	static final String COMMIT_MESSAGE_PARAMETER = "message";

	/** Default commit message. */
	private static final String DEFAULT_COMMIT_MESSAGE = "Imported new architecture";

	/** Lock prefix. */
	private static final String LOCK_PREFIX = SERVICE_ID + "-lock-";

	/** {@inheritDoc} */
	@Override
	protected void checkPermissions(HttpQuery query) throws UnauthorizedException, StorageException {
		getPermissions().checkProjectPermission(EProjectPermission.EDIT_ARCHITECTURES);
	}

	/** {@inheritDoc} */
	@Override
	protected HttpResult processSafe(HttpQuery query) throws ServiceException, StorageException {
		query.checkMethod(EHttpMethod.POST, EHttpMethod.DELETE);

		String commitMessage = getCommitMessage(query);
		CommitDescriptor artificialUploadCommit = getUploadCommit(query);

		// There is one lock per project, so concurrent uploads and deletes cannot interleave. If
		// they did, their rollback and replay steps in insertArchitectureUpload could overwrite
		// each other. The lock is taken only after the commit message and upload commit have been
		// resolved.
		Lock lock = getServiceInfo().getLockProvider().obtainLock(LOCK_PREFIX + getServiceInfo().getProjectName());
		lock.lock();
		try {
			switch (query.getMethod()) {
			case POST:
				return processUploadRequest(query, commitMessage, artificialUploadCommit);

			case DELETE:
				deleteArchitecture(query.getTarget(), commitMessage, artificialUploadCommit);
				break;

			default:
				CCSMAssert.fail("Unexpected HTTP method: " + query.getMethod());
			}
		} finally {
			lock.unlock();
		}

		return createSuccessResult();
	}

	/** {@inheritDoc} */
	@Override
	protected CommitDescriptor getUploadCommit(HttpQuery query) throws ServiceException, StorageException {
		CommitDescriptor artificialCommit = super.getUploadCommit(query);
		// A head commit has no fixed timestamp, so it is pinned to the current time. Every later
		// timestamp comparison and rollback then works with a concrete value.
		if (artificialCommit.isHeadCommit()) {
			artificialCommit = new CommitDescriptor(artificialCommit.getBranchName(), System.currentTimeMillis());
		}
		return artificialCommit;
	}

	/**
	 * Processes an upload.
	 *
	 * @param query
	 *            the query containing the data to be uploaded
	 * @param commitMessage
	 *            the commit message for the upload
	 * @param artificialUploadCommit
	 *            the artificial commit under which the uploaded data should be committed
	 * @return the result to be sent to the client
	 */
	private HttpResult processUploadRequest(HttpQuery query, String commitMessage,
			CommitDescriptor artificialUploadCommit) throws ServiceException, StorageException {
		if (query.getContentType() == EMimeType.JSON) {
			processJsonData(query.getContent(), commitMessage, artificialUploadCommit);
		} else if (query.getContentType() == EMimeType.MULTIPART_FORM_DATA) {
			// The project alias is resolved for the redirect to the activity page. Multipart
			// uploads come from a browser form, while JSON uploads get a plain success result.
			String alias = ProjectUtils.resolveProjectAlias(getServiceInfo().getProjectName(), getGlobalStorageSystem());
			processMultiPartData(query.getMultipartData(), commitMessage, artificialUploadCommit);
			return HttpResult.createRedirect("/activity.html#/" + alias, getServiceInfo());
		} else {
			CCSMAssert.fail("Unexpected content type: " + query.getContentType());
		}
		return createSuccessResult();
	}

	/**
	 * Deletes the specified architecture
	 *
	 * @param uniformPath
	 *            the uniform path of the architecture to delete
	 * @param commitMessage
	 *            the commit message for the deletion
	 * @param artificialUploadCommit
	 *            the artifical commit for the deletion
	 */
	private void deleteArchitecture(String uniformPath, String commitMessage,
			CommitDescriptor artificialUploadCommit) throws ServiceException {
		try {
			BranchCommitInfo branchCommitInfo = BranchedStoreUtils.getNewestCommitBeforeOrAt(
					artificialUploadCommit.getBranchName(), artificialUploadCommit.getTimestamp(),
					openExternalResultRawStore());

			// A delete needs at least one earlier architecture upload commit on the branch at or
			// before the delete time.
			if (branchCommitInfo == null) {
				throw new BadRequestException("Can't perform architecture delete for project with no architecture commit.");
			}

			List<String> deletedPaths = Collections.singletonList(uniformPath);

			ArchitectureUploadInfo uploadInfo;
			// If the newest upload commit already sits at exactly this branch and timestamp, no
			// new upload info is written for the delete. The rollback in insertArchitectureUpload
			// removes that commit and leaves the delete as the only effect.
			if (Arrays.equals(branchCommitInfo.getCommitName(), BranchedStoreUtils
					.createCommitName(artificialUploadCommit.getBranchName(), artificialUploadCommit.getTimestamp()))) {
				uploadInfo = null;
			} else {
				uploadInfo = new ArchitectureUploadInfo(getServiceInfo().getUser().getUsername(), commitMessage,
						CollectionUtils.emptyList(), CollectionUtils.emptyList(), deletedPaths);
			}

			insertArchitectureUpload(artificialUploadCommit, EArchitectureUploadType.DELETE, uploadInfo, deletedPaths);
		} catch (StorageException e) {
			throw new InternalServiceException(e);
		}
	}

	/**
	 * Stores the given upload information in the analysis state index
	 *
	 * @param uniformPaths
	 *            the uniform paths of the uploaded or deleted architectures
	 * @param uploadType
	 *            the type of the upload
	 * @param uploadCommit
	 *            the commit under which the changes should be stored
	 */
	private void storeUploadInAnalysisStateIndex(Collection<String> uniformPaths, EArchitectureUploadType uploadType,
			CommitDescriptor uploadCommit) throws StorageException {
		ArchitectureUploadAnalysisStateIndex analysisStateIndex = openProjectIndex(
				ArchitectureUploadAnalysisStateIndex.class, null);
		// Each path gets the upload type at this commit, with no check for duplicates in the list.
		for (String path : uniformPaths) {
			analysisStateIndex.setValue(path, uploadCommit, uploadType);
		}
	}

	/**
	 * Processes an upload of a set of architectures
	 *
	 * @param architecturesAsXml
	 *            the new values of the uploaded architectures
	 * @param paths
	 *            the uniform paths of the architectures
	 * @param commitMessage
	 *            the message to be used for the upload commit
	 * @param artificialUploadCommit
	 *            the artificial commit for the upload
	 */
	private void processUpload(List<String> architecturesAsXml, List<String> paths, String commitMessage,
			CommitDescriptor artificialUploadCommit) throws ServiceException {
		try {
			Map<String, String> pathToArchitecture = buildCurrentPathToArchitectureMapping(paths,
					artificialUploadCommit);

			List<String> newPaths = new ArrayList<>();
			List<String> newArchitectureData = new ArrayList<>();

			// The paths list and the XML list are parallel, so index i in one matches index i in
			// the other. Unchanged architectures are dropped. If every entry is unchanged, an
			// empty upload is still stored and the change retriever is still scheduled.
			for (int i = 0; i < paths.size(); i++) {
				// Only add new architectures if the content is different from what we have in the index
				if (!architecturesAsXml.get(i).equals(pathToArchitecture.get(paths.get(i)))) {
					newPaths.add(paths.get(i));
					newArchitectureData.add(architecturesAsXml.get(i));
				}
			}

			storeArchitectures(newArchitectureData, newPaths, commitMessage, artificialUploadCommit);
		} catch (StorageException e) {
			throw new InternalServiceException(e);
		}
	}

	/**
	 * Build a mapping from paths to the current architecture content, for all given paths
	 */
	private Map<String, String> buildCurrentPathToArchitectureMapping(List<String> paths,
			CommitDescriptor artificialUploadCommit) throws StorageException {
		Map<String, String> pathToArchitecture = new HashMap<>();
		long newestTimestampInContentIndex = loadArchitecturesFromContentIndex(paths, artificialUploadCommit,
				pathToArchitecture);

		IStore rawArchitectureUploadIndex = openExternalResultRawStore();

		List<ParentedCommitDescriptor> architectureCommits = HistoryUtils
				.extractCommitDescriptorsFromRawBranchedStore(rawArchitectureUploadIndex,
						artificialUploadCommit.getBranchName());
		// The loop replays uploads strictly between the newest content index commit and the upload
		// commit, in the order the history returns them. Later puts overwrite earlier ones, so the
		// map ends with the most recent known content per path. An upload at exactly the upload
		// timestamp is excluded, because it will be rolled back and replaced.
		for (ParentedCommitDescriptor commit : architectureCommits) {
			if (commit.getTimestamp() > newestTimestampInContentIndex
					&& commit.getTimestamp() < artificialUploadCommit.getTimestamp()) {
				ExternalArchitectureUploadIndex uploadIndex = openProjectIndex(ExternalArchitectureUploadIndex.class,
						HistoryAccessOption.readTimestamp(commit.getBranchName(), commit.getTimestamp()));
				ArchitectureUploadInfo commitInfo = uploadIndex.getCommitInfo();
				for (int i = 0; i < commitInfo.getUniformPaths().size(); i++) {
					pathToArchitecture.put(commitInfo.getUniformPaths().get(i), commitInfo.getArchitectures().get(i));
				}
			}
		}

		return pathToArchitecture;
	}

	/**
	 * Load architecture data from content index and return the newest timestamp of this revision.
	 */
	private long loadArchitecturesFromContentIndex(List<String> paths, CommitDescriptor uploadCommit,
			Map<String, String> pathToArchitecture) throws StorageException {
		String branchName = uploadCommit.getBranchName();

		// The content index holds the architecture text already committed to the project. It is
		// read at the newest commit on or before the upload time.
		IStore rawContentIndex = openStoreInProject("content", TokenElementIndex.class);

		BranchCommitInfo newestCommitInContentIndex = BranchedStoreUtils.getNewestCommitBeforeOrAt(branchName,
				uploadCommit.getTimestamp(), rawContentIndex);
		// When the content index has no commit on or before the upload time, 0 is returned. Then
		// every upload commit with a positive timestamp on the branch is taken into account.
		if (newestCommitInContentIndex == null) {
			return 0;
		}
		TokenElementIndex contentIndex = new TokenElementIndex(
				new BranchCommitReadingStore(rawContentIndex, newestCommitInContentIndex.getCommitName()));

		// Paths with no content index entry come back as null and are skipped. Those paths are
		// absent from the map, so the lookup in processUpload yields null and the entry always
		// counts as changed.
		pathToArchitecture.putAll(contentIndex.getValues(paths).stream().filter(Objects::nonNull)
				.collect(Collectors.toMap(BasicTokenElementInfo::getUniformPath, BasicTokenElementInfo::getText)));

		// The timestamp part of the branch commit name marks where the content index stops. Only
		// upload commits after it still have to be applied on top.
		return BranchedStoreUtils.parseCommitName(newestCommitInContentIndex.getCommitName()).getSecond();
	}

	/**
	 * Processes JSON data containing a single architecture
	 *
	 * @param content
	 *            the JSON data
	 * @param commitMessage
	 *            the commit message for the upload
	 * @param artificialUploadCommit
	 *            the artificial commit under which the architecture should be uploaded
	 */
	private void processJsonData(String content, String commitMessage, CommitDescriptor artificialUploadCommit)
			throws ServiceException {
		try {
			ArchitectureInfoWithUniformPath architectureInfoWithUniformPath = JsonUtils
					.deserializeFromJsonWithNullCheck(content, ArchitectureInfoWithUniformPath.class);

			ArchitectureDefinition architecture = ArchitectureEditorUtils
					.writeArchitectureDefinition(architectureInfoWithUniformPath.architecture, getLogger());
			List<String> architecturesAsXml = Collections.singletonList(
					ArchitectureEditorUtils.architectureDefinitionToXML(architecture, getLogger(),
							info.getProjectName()));

			List<String> paths = Collections.singletonList(architectureInfoWithUniformPath.uniformPath);

			processUpload(architecturesAsXml, paths, commitMessage, artificialUploadCommit);
		} catch (SolmeRioException e) {
			throw new InternalServiceException(e);
		}
	}

	/**
	 * Processes multipart data, where each part with parameter name <code>p</code> and content <code>v</code> is
	 * interpreted as an architecture where <code>v</code> is the XML markup and <code>p</code> is the uniform path.
	 *
	 * @param multipartData
	 *            the parsed multipart data
	 * @param commitMessage
	 *            the message for the upload
	 * @param artificialUploadCommit
	 *            the artificial commit under which the upload should be stored
	 */
	private void processMultiPartData(PairList<String, LazyMultiPartContent> multipartData, String commitMessage,
			CommitDescriptor artificialUploadCommit) throws ServiceException {
		List<String> architecturesAsXml = new ArrayList<>(multipartData.size());
		List<String> paths = new ArrayList<>(multipartData.size());

		for (int i = 0; i < multipartData.size(); i++) {
			// The part name serves as the uniform path, and the part content is decoded as a
			// string. The service documentation expects UTF-8.
			String uniformPath = sanitizeArchitecturePath(multipartData.getFirst(i));
			paths.add(uniformPath);
			architecturesAsXml.add(StringUtils.bytesToString(multipartData.getSecond(i).asByteArray()));
		}

		processUpload(architecturesAsXml, paths, commitMessage, artificialUploadCommit);
	}

	/**
	 * Sanitizes an architecture path and verifies that it is valid
	 *
	 * @param uniformPath
	 *            the uniform path of the architecture
	 * @return the sanitized path
	 */
	private static String sanitizeArchitecturePath(String uniformPath) throws ServiceException {
		// The empty and extension checks run on the raw name, before trimming. So a name with
		// trailing whitespace after ".architecture" is rejected.
		if (StringUtils.isEmpty(uniformPath)) {
			throw new BadRequestException("No path for architecture given");
		}
		if (!uniformPath.endsWith(".architecture")) {
			throw new BadRequestException("Architecture path must have extension .architecture");
		}
		// Remove leading "/"
		return StringUtils.stripPrefix(uniformPath.trim(), "/");
	}

	/**
	 * Extracts the commit message from the given query
	 *
	 * @param query
	 *            the HTTP query containing the commit message
	 */
	private static String getCommitMessage(HttpQuery query) {
		return query.getStringParameter(COMMIT_MESSAGE_PARAMETER, DEFAULT_COMMIT_MESSAGE);
	}

	/**
	 * Stores the uploaded architectures in the index
	 *
	 * @param architecturesAsXml
	 *            the new values, as a list of XML strings
	 * @param paths
	 *            the uniform paths of the architectures
	 * @param commitMessage
	 *            the commit message
	 * @param artificialUploadCommit
	 *            the artificial commit for the upload
	 */
	private void storeArchitectures(List<String> architecturesAsXml, List<String> paths, String commitMessage,
			CommitDescriptor artificialUploadCommit) throws StorageException, ServiceException {

		validateArchitectureContent(paths, architecturesAsXml, getLogger());

		ArchitectureUploadInfo uploadInfo = new ArchitectureUploadInfo(getServiceInfo().getUser().getUsername(),
				commitMessage, paths, architecturesAsXml, CollectionUtils.emptyList());

		insertArchitectureUpload(artificialUploadCommit, ArchitectureUploadAnalysisStateIndex
				.EArchitectureUploadType.ADD, uploadInfo, paths);
	}

	// Inserts an upload at a commit that may lie before existing uploads on the branch. Uploads
	// newer than the commit are read out, both indexes are rolled back, the new upload is written,
	// and the newer uploads are written back under their original keys. The infos must be read
	// before the rollback, because the rollback removes them from the store. If uploadInfo is
	// null, nothing new is written, but the rollback and replay still happen.
	private void insertArchitectureUpload(
			CommitDescriptor artificialUploadCommit,
			EArchitectureUploadType uploadType, ArchitectureUploadInfo uploadInfo,
			List<String> paths) throws StorageException {

		// collect newer commits
		CommitDescriptor artificialRollbackCommit = artificialUploadCommit.cloneWithDecrementedTimestamp();
		IStore uploadStore = openExternalResultRawStore();
		List<byte[]> rollbackedCommitKeys = collectCommitKeysNewerThanCommit(uploadStore, artificialRollbackCommit);

		// read information to be able to replay below
		List<ArchitectureUploadInfo> rollbackedArchitecutreUploadInfos = extractArchitectureUploadInfos(uploadStore,
				rollbackedCommitKeys);
		// This is read before any store changes, because the list is the only record of whether
		// later uploads existed. It decides whether the analysis must also be rolled back.
		boolean needsRollback = !rollbackedArchitecutreUploadInfos.isEmpty();

		// rollback upload & analysis state index
		rollbackArchitectureIndexes(artificialRollbackCommit, uploadStore, rollbackedCommitKeys);

		// write data into upload index
		if (uploadInfo != null) {
			openExternalArchitectureUploadIndex(artificialUploadCommit).setCommitInfo(uploadInfo);

			storeUploadInAnalysisStateIndex(paths, uploadType, artificialUploadCommit);
		}

		// replay newer commits
		updateRollbackedEntriesForReplay(artificialUploadCommit, rollbackedCommitKeys,
				rollbackedArchitecutreUploadInfos);
		restoreArchitectureUploadStoreData(rollbackedCommitKeys, rollbackedArchitecutreUploadInfos);

		// schedule architecture change retriever
		scheduleArchitectureChangeRetriever(artificialUploadCommit, needsRollback);

	}

	/**
	 * Rollback upload and analysis state index to given commit
	 */
	private void rollbackArchitectureIndexes(CommitDescriptor rollbackCommit, IStore uploadStore,
			List<byte[]> rollbackedCommitKeys) throws StorageException {
		ArchitectureUploadAnalysisStateIndex architectureStateIndex = openProjectIndex(
				ArchitectureUploadAnalysisStateIndex.class, null);

		// no need to rollback if there are no newer commits
		if (!rollbackedCommitKeys.isEmpty()) {
			// The upload store is only rolled back when newer commits exist. The target is given
			// as a branch-to-timestamp map that holds only the upload commit's branch.
			BranchedStoreUtils.performRollback(uploadStore,
					Collections.singletonMap(rollbackCommit.getBranchName(), rollbackCommit.getTimestamp()));
		}

		// always perform state index rollback so that we can be sure it is up to date (also when deleting or when
		// upload is to head)
		architectureStateIndex.rollbackTo(rollbackCommit.getBranchName(), rollbackCommit.getTimestamp());
	}

	private static List<ArchitectureUploadInfo> extractArchitectureUploadInfos(IStore uploadStore,
			List<byte[]> newerCommitKeys) throws StorageException {
		return CollectionUtils.mapWithException(newerCommitKeys, key -> {
			IStore branchedView = new BranchCommitReadingStore(uploadStore,
					BranchedStoreUtils.extractCommitNameFromCommitKey(key));
			return new ExternalArchitectureUploadIndex(branchedView).getCommitInfo();
		});
	}

	private void restoreArchitectureUploadStoreData(List<byte[]> commitKeys,
			List<ArchitectureUploadInfo> infos) throws StorageException {
		// The commit keys and infos are parallel lists in the same order that
		// extractArchitectureUploadInfos produced.
		for (int i = 0; i < commitKeys.size(); i++) {
			Pair<String, Long> parsedKey = BranchedStoreUtils.parseCommitKey(commitKeys.get(i));
			ExternalArchitectureUploadIndex newIndex = openExternalArchitectureUploadIndex(
					new CommitDescriptor(parsedKey.getFirst(), parsedKey.getSecond()));
			newIndex.setCommitInfo(infos.get(i));
		}
	}

	/**
	 * Validates the uploaded architecture content and throw an exception if the content is invalid.
	 *
	 * @param paths
	 *            the paths of the uploaded architectures
	 * @param architectureData
	 *            the uploaded data
	 * @param logger
	 *            the logger used when converting the architecture to XML
	 * @throws InternalServiceException
	 *             thrown in case the uploaded architecture was invalid
	 */
	private void validateArchitectureContent(List<String> paths, List<String> architectureData, ILogger logger)
			throws InternalServiceException {
		for (int i = 0; i < paths.size(); i++) {
			// JSON input is converted to XML in place, so the caller's list ends up holding XML.
			// That is what gets stored in the upload info afterwards. The list must therefore be
			// mutable and at least as long as paths.
			architectureData.set(i, ensureArchitectureInXMLFormat(architectureData.get(i), logger));
			try {
				ArchitectureDefinitionParser architectureParser = new ArchitectureDefinitionParser(paths.get(i),
						architectureData.get(i), getLogger());
				architectureParser.parse();
			} catch (SolmeRioException e) {
				throw new InternalServiceException(e);
			}
		}
	}

	// Input that fails to parse as JSON architecture info is treated as XML and returned
	// unchanged. Whether it is valid XML is checked only by the parser in
	// validateArchitectureContent.
	private String ensureArchitectureInXMLFormat(String architectureData, ILogger logger) {
		try {
			ArchitectureInfo architectureInfo = JsonUtils.deserializeFromJson(architectureData,
					ArchitectureInfo.class);
			ArchitectureDefinition architecture = ArchitectureEditorUtils
					.writeArchitectureDefinition(architectureInfo, getLogger());
			return ArchitectureEditorUtils
					.architectureDefinitionToXML(architecture, logger, info.getProjectName());
		} catch (SolmeRioException e) {
			// Architecture is already in XML format
			return architectureData;
		}
	}

	// The index is opened to read from head and to write at the given branch and timestamp. This
	// places a commit info exactly at the upload or replayed commit.
	private ExternalArchitectureUploadIndex openExternalArchitectureUploadIndex(CommitDescriptor uploadCommit)
			throws StorageException {
		return openProjectIndex(ExternalArchitectureUploadIndex.class,
				HistoryAccessOption.readHeadWriteTimestamp(uploadCommit.getBranchName(), uploadCommit.getTimestamp()));
	}

	/**
	 * Tells the scheduler that an architecture upload has been performed. The scheduler will then trigger a change
	 * retriever in the analysis to compute the updated data for the commit resulting from the upload. In case that the
	 * upload was done at some commit that is not head, the analysis is told to roll back to the given commit before
	 * updating.
	 *
	 * @param uploadCommit
	 *            the commit under which the change was made
	 * @param rollbackNeeded
	 *            true if a rollback is needed
	 */
	private void scheduleArchitectureChangeRetriever(CommitDescriptor uploadCommit, boolean rollbackNeeded) {
		// The analysis has already processed later uploads, so it is first rolled back to just
		// before the upload commit. The change retriever then recomputes from there. This rollback
		// job is scheduled before the trigger.
		if (rollbackNeeded) {
			// Decrement the upload timestamp by one to trigger an analysis rollback to the commit just before the
			// upload

			CommitDescriptor rollbackCommit = uploadCommit.cloneWithDecrementedTimestamp();
			JobDescriptor rollbackJob = new JobDescriptor(getServiceInfo().getProjectName(), RollbackTrigger.class,
					rollbackCommit, "Scheduled due to architecture upload to a older commit.");
			SchedulerCommunicator.scheduleExternalJob(getServiceInfo().getMessageBroker(), rollbackJob);
		}
		SchedulerCommunicator.scheduleExternallyStartedTrigger(getServiceInfo().getMessageBroker(),
				getServiceInfo().getProjectName(), ExternalArchitectureUploadChangeRetriever.class.getSimpleName());
	}

	/** {@inheritDoc} */
	@Override
	protected IStore openExternalResultRawStore() throws StorageException {
		return openStoreInProject("external-architecture-uploads", ExternalArchitectureUploadIndex.class);
	}

	/**
	 * Simple class for parsing the architecture upload where each architecture carries its uniform path.
	 */
	static class ArchitectureInfoWithUniformPath {

		/** JSON property name of the uniform path. */
		private static final String UNIFORM_PATH_PROPERTY = "uniformPath";

		/** JSON property name of the architecture object. */
		private static final String ARCHITECTURE_PROPERTY = "architecture";

		/** The uniform path property. */
		@JsonProperty(UNIFORM_PATH_PROPERTY)
		final String uniformPath;

		/** The architecture. */
		@JsonProperty(ARCHITECTURE_PROPERTY)
		final ArchitectureInfo architecture;

		/** Constructor for JSON deserialization. */
		@JsonCreator
		ArchitectureInfoWithUniformPath(@JsonProperty(UNIFORM_PATH_PROPERTY) String uniformPath,
				@JsonProperty(ARCHITECTURE_PROPERTY) ArchitectureInfo architecture) {
			this.uniformPath = uniformPath;
			this.architecture = architecture;
		}

	}

}
