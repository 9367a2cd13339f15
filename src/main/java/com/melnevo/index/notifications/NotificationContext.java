package com.melnevo.index.notifications;

import com.melnevo.core.mail.MailUtils;
import com.melnevo.core.mail.SmtpServerOptions;
import com.melnevo.index.utils.ProjectUtils;

import org.solmerio.engine.index.core.CommitResolver;
import org.solmerio.engine.index.core.IStorageInfo;
import org.solmerio.engine.index.core.JobDescriptor;
import org.solmerio.engine.index.repository.RepositoryLogIndex;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.RepositoryLogEntry;
import org.solmerio.engine.index.util.IndexUtils;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.IStorageSystemProvider;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.user.UserAliasLookup;
import org.solmerio.engine.service.user.UserGroupIndex;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.logging.ILogger;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Wraps some immutable state that is needed in different places when
 * generating notifications.
 */
public class NotificationContext implements IStorageInfo {

	/** The project storage system. */
	private SchemaAwareStorageSystem projectStorageSystem;

	/** The global storage system. */
	private SchemaAwareStorageSystem globalStorageSystem;

	/** Mail utils that can be used to send mails. */
	private MailUtils mailUtils;

	/** The user group index. */
	private UserGroupIndex userGroupIndex;

	/** The repository log index. */
	private RepositoryLogIndex repositoryLogIndex;

	/** The commit scheduled. */
	private CommitDescriptor commit;

	/**The name of the project this commit is from.*/
	private String projectName;
	/** The project alias. */
	private String projectAlias;

	/** The repository info of the committed repository. */
	private final RepositoryLogEntry logEntry;

	/** The logger to be used. */
	private final ILogger logger;

	/**
	 * The username of the commit author retrieved from the user mapping (or the
	 * repository log entry author if no user mapping existed).
	 */
	private String commitUserName;

	/**
	 * Constructor.
	 * 
	 * @throws StorageException
	 *             if anything goes wrong when reading the indexes from the
	 *             storage system.
	 * @throws IllegalStateException
	 *             if the job descriptor doesn't have a scheduling commit.
	 */
	private NotificationContext(JobDescriptor jobDescriptor, IStorageSystemProvider rootStorageSystemProvider,
			SchemaAwareStorageSystem globalStorageSystem, ILogger logger, MailUtils mailUtils)
			throws StorageException, IllegalStateException {

		// This check must come first, because openIndexes reads the project name from the
		// descriptor.
		CCSMAssert.isNotNull(jobDescriptor, "Should not be scheduled without a job descriptor.");

		this.logger = logger;
		this.globalStorageSystem = globalStorageSystem;
		this.mailUtils = mailUtils;

		// Requires globalStorageSystem to be assigned above. Must run before the log-entry lookup
		// below, which uses repositoryLogIndex.
		openIndexes(jobDescriptor, rootStorageSystemProvider);

		commit = jobDescriptor.getSchedulingCommit();
		CCSMAssert.isNotNull(commit, "Should not be scheduled without valid commit!");

		// A commit missing from the repository log aborts construction. A constructed context
		// therefore never returns null from getRepositoryLogEntry.
		logEntry = repositoryLogIndex.getEntry(commit);
		if (logEntry == null) {
			throw new StorageException("Could not retrieve log entry at commit " + commit + ".");
		}

		// Resolved once here, so every notification built from this context shows the same user
		// name.
		commitUserName = UserAliasLookup.createInstance(globalStorageSystem).resolveUsername(logEntry.getAuthor());

		this.projectName = jobDescriptor.getProjectName();
		// The alias is what appears in UI links. The name is what the storage and the mail body
		// use.
		this.projectAlias = ProjectUtils.resolveProjectAlias(projectName, globalStorageSystem);
	}

	/**
	 * Factory for {@link NotificationContext}s that checks if a mail server is
	 * configured. In that case, this method returns a valid
	 * {@link NotificationContext}, else it returns null.
	 * 
	 * @throws StorageException
	 *             if anything goes wrong when requesting the global partition.
	 */
	public static NotificationContext createNotificationContext(JobDescriptor jobDescriptor,
			IStorageSystemProvider rootStorageSystem, ILogger logger) throws StorageException {
		// Returns null instead of throwing when mail is not configured. Both absent options and an
		// empty host count as not configured, so callers must check for null before building
		// notifications.
		SchemaAwareStorageSystem globalStorageSystem = IndexUtils.getGlobalPartition(rootStorageSystem);
		SmtpServerOptions mailOptions = MailUtils.getMailOptions(globalStorageSystem);
		if (mailOptions == null) {
			return null;
		}
		if (StringUtils.isEmpty(mailOptions.host)) {
			return null;
		}
		return new NotificationContext(jobDescriptor, rootStorageSystem, globalStorageSystem, logger,
				new MailUtils(mailOptions));
	}

	/** Open indexes. */
	private void openIndexes(JobDescriptor jobDescriptor, IStorageSystemProvider rootStorageSystemProvider)
			throws StorageException {

		// The project partition must be open before the repository log index is read from it. The
		// user group index comes from the global partition.
		projectStorageSystem = IndexUtils.openProjectStorageSystem(rootStorageSystemProvider,
				jobDescriptor.getProjectName(), new CommitResolver(), false);

		userGroupIndex = globalStorageSystem.openGlobalIndex(UserGroupIndex.class, null);
		repositoryLogIndex = projectStorageSystem.openProjectIndex(RepositoryLogIndex.class, null);
	}

	/** {@inheritDoc} */
	@Override
	public SchemaAwareStorageSystem getProjectStorageSystem() {
		return projectStorageSystem;
	}

	/** {@inheritDoc} */
	@Override
	public SchemaAwareStorageSystem getGlobalStorageSystem() {
		return globalStorageSystem;
	}

	/** See {@link #mailUtils}. */
	public MailUtils getMailUtils() {
		return mailUtils;
	}

	/** See {@link #userGroupIndex}. */
	public UserGroupIndex getUserGroupIndex() {
		return userGroupIndex;
	}

	/** See {@link #logEntry}. */
	public RepositoryLogEntry getRepositoryLogEntry() {
		return logEntry;
	}

	/** See {@link #commit}. */
	public CommitDescriptor getCommit() {
		return commit;
	}

	/** See {@link #projectName}. */
	@Override
	public String getProjectName() {
		return projectName;
	}

	/** See {@link #projectAlias}. */
	public String getProjectAlias() {
		return projectAlias;
	}

	/**See {@link #logger}.*/
	public ILogger getLogger() {
		return logger;
	}

	/**See {@link #commitUserName}.*/
	public String getCommitUserName() {
		return commitUserName;
	}

	/**See {@link #repositoryLogIndex}.*/
	public RepositoryLogIndex getRepositoryLogIndex() {
		return repositoryLogIndex;
	}

}
