package com.melnevo.service.testgap.upload;

import com.melnevo.index.testgap.dotnet.DotNetMethodMappingIndex;
import com.melnevo.index.testgap.dotnet.DotNetVersionIndex;
import com.melnevo.index.testgap.dotnet.MethodMappingUtils;

import eu.galriro.solmerio.engine.testgap.melnevo.SourceLocation;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.solmerio.engine.index.core.JobDescriptor;
import org.solmerio.engine.index.run.RollbackTrigger;
import org.solmerio.engine.index.run.SchedulerCommunicator;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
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
import org.solmerio.engine.service.error.MethodNotSupportedException;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.handler.LazyMultiPartContent;
import org.solmerio.engine.service.shared.EHttpMethod;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;
import org.solmerio.lib.commons.io.SelfDeletingTempDirectory;

/**
 * Service for uploading .NET PDB/MDB files. This service will parse these files
 * for method mapping information, so that uniform paths and method names of all
 * covered methods can be extracted in the case of ephemeral test recording
 */
@ASolmeRioService(id = DotNetDebugInfoUploadService.SERVICE_NAME, scopes = { ESolmeRioServiceScope.PROJECT })
@ASolmeRioServiceDoc(description = "Service for importing method mapping information from PDB or MDB files.")
@ASolmeRioServiceMethodDocs(value = {
		@ASolmeRioServiceMethodDoc(method = EHttpMethod.POST, description = "Uploads PDB or MDB files for analysis.", returnValue = "success"),
		@ASolmeRioServiceMethodDoc(method = EHttpMethod.DELETE, description = "Deletes a program version.", returnValue = "success") })
@ASolmeRioServiceParameterDocs(value = {
		@ASolmeRioServiceParameterDoc(name = "t", description = "This parameter can be used to pass a timestamp "
				+ "giving the time (in milliseconds since 1970) for which the data should be provided. This can "
				+ "optionally be prefixed by the name of the branch, followed by a colon.", methods = EHttpMethod.POST, required = true),
		@ASolmeRioServiceParameterDoc(name = DotNetDebugInfoUploadService.VERSION_PARAMETER_NAME, methods = {
				EHttpMethod.POST,
				EHttpMethod.DELETE }, required = true, description = "Contains the program version to which the uploaded mappings belong."),
		@ASolmeRioServiceParameterDoc(name = DotNetDebugInfoUploadService.UPLOADED_FILE_PARAMETER_NAME, required = true, methods = EHttpMethod.POST, description = "Multipart form data parameter that may contain any number of symbol files of the specified type to be analyzed for method mappings") })
public class DotNetDebugInfoUploadService extends DotNetMappingServiceBase {

	/** Service name */
	public static final String SERVICE_NAME = "dotnet-debug-info-upload";

	/** The program version to which the uploaded file correspond */
	public static final String VERSION_PARAMETER_NAME = "version";

	/** The uploaded symbol files */
	public static final String UPLOADED_FILE_PARAMETER_NAME = "file";

	@Override
	protected HttpResult processSafe(HttpQuery query) throws ServiceException, StorageException {
		// Only POST and DELETE are handled; any other HTTP method is rejected.
		switch (query.getMethod()) {
		case POST:
			return processUpload(query);
		case DELETE:
			return processRemoval(query);
		default:
			throw new MethodNotSupportedException(query);
		}
	}

	/**
	 * Removes a program version that was processed at a specific timestamp
	 * 
	 * @throws InternalServiceException
	 */
	private HttpResult processRemoval(HttpQuery query)
			throws StorageException, BadRequestException, InternalServiceException {
		query.requireParameter(VERSION_PARAMETER_NAME);
		// Opened without a history option, so the version to commit relation is read and removed
		// outside branch history.
		DotNetVersionIndex index = openProjectIndex(DotNetVersionIndex.class, null);
		String version = query.getStringParameter(VERSION_PARAMETER_NAME);
		CommitDescriptor commitDescriptorOfVersion = index.getValue(version);
		// Removal needs the commit the version was stored at, since its mappings are rewritten at
		// that commit.
		if (commitDescriptorOfVersion == null) {
			throw new BadRequestException("The given program version is not known: " + version);
		}
		// The version entry goes first, then the mappings at its commit are reprocessed with
		// isRemoval set, which stores no new entries but still rolls back and replays newer
		// commits.
		index.removeValue(version);
		insertMethodMappings(query, commitDescriptorOfVersion, true);
		return createSuccessResult();
	}

	/** Handles upload of the provided symbol files */
	private HttpResult processUpload(HttpQuery query)
			throws BadRequestException, StorageException, InternalServiceException {
		query.requireParameter(VERSION_PARAMETER_NAME);
		query.requireParameter("t");

		// If the version already exists the stored commit is returned and used, so a repeated
		// upload targets the first commit, not the given "t".
		CommitDescriptor programVersionCommit = storeProgramVersion(query);

		insertMethodMappings(query, programVersionCommit, false);
		return createSuccessResult();
	}

	/**
	 * Stores relation between program version and commit descriptor, unless
	 * this version is already stored.
	 * 
	 * @return the commit for which the upload was processed
	 */
	private CommitDescriptor storeProgramVersion(HttpQuery query)
			throws StorageException, BadRequestException {
		DotNetVersionIndex programVersionIndex = openProjectIndex(DotNetVersionIndex.class, null);
		String programVersion = query.getStringParameter(VERSION_PARAMETER_NAME);
		CommitDescriptor commitDescriptor = parseCommit(query.getStringParameter("t"));
		return programVersionIndex.setCommitForVersionUnlessItExists(programVersion, commitDescriptor, getLogger());
	}

	/**
	 * Inserts the method mappings of the uploaded symbol files at the given
	 * commit
	 * 
	 * @throws StorageException
	 * 
	 */
	private void insertMethodMappings(HttpQuery query, CommitDescriptor commitDescriptor, boolean isRemoval)
			throws InternalServiceException, StorageException {
		// Perform 4 steps here:
		// 1. Perform rollback
		// 2. Store the new entries
		// 3. Re-insert the rolled back entries into the index
		// 4. Trigger builds on the branch if necessary

		CommitDescriptor rollbackCommit = commitDescriptor.cloneWithDecrementedTimestamp();

		IStore rawStore = openExternalResultRawStore();

		// Remember list of commits that will be rolled back
		List<byte[]> commitsToRollback = collectCommitKeysNewerThanCommit(rawStore, rollbackCommit);

		// Extract entries for those commits
		List<PairList<String, SourceLocation>> entriesPerRollbackedCommit = extractMethodMappings(rawStore,
				commitsToRollback);

		// Perform rollback
		boolean hasPerformedRollback = !entriesPerRollbackedCommit.isEmpty();
		if (!commitsToRollback.isEmpty()) {
			Map<String, Long> branchRollbackMap = Collections.singletonMap(rollbackCommit.getBranchName(),
					rollbackCommit.getTimestamp());
			BranchedStoreUtils.performRollback(rawStore, branchRollbackMap);
		}

		// New mappings are written before replaying newer commits so that later commits are
		// layered on top of them in time order.
		collectAndStoreUploadedMappings(isRemoval, query, commitDescriptor);
		updateRollbackedEntriesForReplay(commitDescriptor, commitsToRollback, entriesPerRollbackedCommit);
		restoreRollbackedMappingsToIndex(commitsToRollback, entriesPerRollbackedCommit);
		scheduleTriggers(hasPerformedRollback, commitDescriptor);
	}

	/**
	 * Opens an index for storing method mappings in the given commit
	 * 
	 * @throws StorageException
	 */
	private DotNetMethodMappingIndex openDotNetMethodMappingIndex(CommitDescriptor commit)
			throws StorageException {
		// Reads the head and writes at the commit's timestamp, so values land in that commit of
		// the branch history.
		return openProjectIndex(DotNetMethodMappingIndex.class,
				HistoryAccessOption.readHeadWriteTimestamp(commit.getBranchName(), commit.getTimestamp()));
	}

	/**
	 * Collects and stores method mappings obtained from uploaded PDB files, if
	 * this is no removal operation
	 * 
	 * @throws InternalServiceException
	 * @throws StorageException
	 */
	private void collectAndStoreUploadedMappings(boolean isRemoval, HttpQuery query, CommitDescriptor commitDescriptor)
			throws InternalServiceException, StorageException {
		if (isRemoval) {
			return;
		}

		// IO failures while saving uploads become an internal service error; storage errors pass
		// through unchanged.
		try {
			collectMappings(query, commitDescriptor);
		} catch (IOException e) {
			throw new InternalServiceException("Unable to collect mappings of the uploaded symbol files", e);
		}
	}

	/**
	 * Collects mappings from the given symbol files and stores them into the
	 * given commit
	 * 
	 */
	private void collectMappings(HttpQuery query, CommitDescriptor commitDescriptor)
			throws IOException, StorageException, InternalServiceException {
		// The temporary directory and all copied files are deleted when the block ends, after
		// extraction has read them.
		try (SelfDeletingTempDirectory tempDirectory = new SelfDeletingTempDirectory(
				DotNetDebugInfoUploadService.class.getSimpleName())) {
			File directory = tempDirectory.getDirectory();
			List<File> files = new ArrayList<>();
			for (LazyMultiPartContent multiPart : query.getMultiPartData(UPLOADED_FILE_PARAMETER_NAME)) {
				// Save the uploaded stream to a temporary file first, keeping
				// only the name part of the client-supplied file name
				File tempFile = new File(directory, new File(multiPart.getFilename()).getName());
				try (InputStream inputStream = multiPart.asStream();
						FileOutputStream outputStream = new FileOutputStream(tempFile)) {
					FileSystemUtils.copy(inputStream, outputStream);
				}
				files.add(tempFile);
			}
			// An upload with no file parts still calls extraction with an empty list.
			MethodMappingUtils.extractAndStoreMethodMappings(files, openDotNetMethodMappingIndex(commitDescriptor),
					getLogger());
		}
	}

	/**
	 * Extracts a list method mappings from the given list of commit keys
	 * hosting the mappings inside a store
	 * 
	 * @throws StorageException
	 */
	private static List<PairList<String, SourceLocation>> extractMethodMappings(IStore store,
			List<byte[]> newerCommitKeys) throws StorageException {
		// Results keep the order of the keys, which restoreRollbackedMappingsToIndex relies on to
		// pair entry i with commit i.
		return CollectionUtils.mapWithException(newerCommitKeys, commitKey -> {
			IStore mappingReadingStore = new BranchCommitReadingStore(store,
					BranchedStoreUtils.extractCommitNameFromCommitKey(commitKey));
			return new DotNetMethodMappingIndex(mappingReadingStore).getAllEntries();
		});
	}

	/**
	 * Restores rollbacked mappings to index
	 * 
	 * @throws StorageException
	 */
	private void restoreRollbackedMappingsToIndex(List<byte[]> commitKeys,
			List<PairList<String, SourceLocation>> entriesPerRollbackedCommit) throws StorageException {
		// Each commit's entries are written back at its own branch and timestamp.
		for (int i = 0; i < commitKeys.size(); ++i) {
			Pair<String, Long> commit = BranchedStoreUtils.parseCommitKey(commitKeys.get(i));
			CommitDescriptor descriptor = new CommitDescriptor(commit.getFirst(), commit.getSecond());
			openDotNetMethodMappingIndex(descriptor).setValues(entriesPerRollbackedCommit.get(i));
		}
	}

	/**
	 * Schedules the triggers needed after the upload
	 * 
	 * @throws StorageException
	 */
	private void scheduleTriggers(boolean hasPerformedRollback, CommitDescriptor commitDescriptor)
			throws StorageException {
		// The trigger uses the same decremented commit as the rollback so dependent results from
		// that point on are rebuilt.
		if (hasPerformedRollback) {
			CommitDescriptor rollbackCommit = commitDescriptor.cloneWithDecrementedTimestamp();
			JobDescriptor job = new JobDescriptor(getServiceInfo().getProjectName(), RollbackTrigger.class,
					rollbackCommit, "Scheduled due to PDB upload to an older commit.");
			SchedulerCommunicator.scheduleExternalJob(getServiceInfo().getMessageBroker(), job);
		}
	}

}
