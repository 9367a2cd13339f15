/*
 * Wraps a Subversion working copy seen through the IntelliJ Subversion plugin to report its
 * branch, its recent revisions and the files changed since a given revision. open climbs from the
 * project base directory to the first directory under version control, and the constructor builds
 * info, history and status clients for that directory from the plugin's client factory. getChanges
 * joins committed changes read from svn log with local changes read from svn status, each mapped
 * to file references under the checkout root URI. All fields are final and set once in the
 * constructor.
 */
package com.melnevo.ide.intellij.vcs.svn;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vcs.AbstractVcs;
import com.intellij.openapi.vcs.ProjectLevelVcsManager;
import com.intellij.openapi.vcs.VcsException;
import com.intellij.openapi.vfs.VfsUtilCore;
import com.intellij.openapi.vfs.VirtualFile;
import com.melnevo.commons.lang.ToStringHelpers;
import com.melnevo.ide.commons.model.ResourceReference;
import com.melnevo.ide.commons.util.UriPathUtils;
import com.melnevo.ide.commons.vcs.ChangeSet;
import com.melnevo.ide.commons.vcs.ICheckout;
import com.melnevo.ide.commons.vcs.svn.SubversionUtils;

import java.io.File;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.index.shared.RepositoryException;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.idea.svn.SvnVcs;
import org.jetbrains.idea.svn.api.ClientFactory;
import org.jetbrains.idea.svn.api.Depth;
import org.jetbrains.idea.svn.api.Revision;
import org.jetbrains.idea.svn.api.Target;
import org.jetbrains.idea.svn.commandLine.SvnBindException;
import org.jetbrains.idea.svn.history.HistoryClient;
import org.jetbrains.idea.svn.history.LogEntry;
import org.jetbrains.idea.svn.history.LogEntryPath;
import org.jetbrains.idea.svn.info.Info;
import org.jetbrains.idea.svn.info.InfoClient;
import org.jetbrains.idea.svn.status.Status;
import org.jetbrains.idea.svn.status.StatusClient;
import org.jetbrains.idea.svn.status.StatusType;

/** Subversion implementation of {@link ICheckout}. */
public final class SvnCheckout implements ICheckout {

	private static final Logger LOGGER = LogManager.getLogger(SvnCheckout.class);

	/**
	 * Directory where a versioning VCS was first found. Equality and hashing use only this field.
	 */
	private final File checkoutRoot;
	/**
	 * File.toURI ends a directory URI with a slash when the directory exists, so resolve places
	 * relative paths inside the checkout rather than beside it.
	 */
	private final URI checkoutRootUri;

	/**
	 * The three clients are bound to checkoutRoot by the factory in the constructor.
	 */
	private final InfoClient svnInfo;
	private final HistoryClient svnLog;
	private final StatusClient svnStatus;

	/**
	 * Tries to open this SvnCheckout for the contents of the given project, returns
	 * an empty
	 * {@link Optional} if the project is not under Svn version control.
	 */
	public static Optional<SvnCheckout> open(Project project) {

		VirtualFile projectFile = project.getBaseDir();
		AbstractVcs<?> vcs = null;
		// unfortunately in some cases base dir is not the SVN checkout root.
		// searching up the file tree until this is resolved
		while (projectFile != null) {
			vcs = ProjectLevelVcsManager.getInstance(project).findVersioningVcs(projectFile);
			if (vcs != null) {
				break;
			}
			projectFile = projectFile.getParent();
		}
		if (vcs == null) {
			return Optional.empty();
		}
		// This name check is what makes the cast to SvnVcs below hold.
		if (!"svn".equals(vcs.getName())) {
			return Optional.empty();
		}
		if (!isIntelliJ2019orLater()) {
			return Optional.empty();
		}
		return Optional.of(new SvnCheckout(projectFile, (SvnVcs) vcs));
	}

	private static boolean isIntelliJ2019orLater() {
		try {
			// If any of these plugin classes cannot be loaded, the NoClassDefFoundError makes open
			// return empty instead of failing in a later call.
			ImmutableList.of(Revision.class, Depth.class, Info.class,
					LogEntry.class, StatusType.class); // NOTE: triggers load of the respective
							   // classes
		} catch (NoClassDefFoundError e) {
			return false;
		}
		return true;
	}

	private SvnCheckout(VirtualFile workingCopy, SvnVcs vcs) {
		this.checkoutRoot = VfsUtilCore.virtualToIoFile(workingCopy);
		this.checkoutRootUri = checkoutRoot.toURI();
		ClientFactory factory = vcs.getFactory(checkoutRoot);
		this.svnInfo = factory.createInfoClient();
		this.svnLog = factory.createHistoryClient();
		this.svnStatus = factory.createStatusClient();
	}

	@Override
	public Optional<String> getPrimaryBranch() throws RepositoryException {
		LOGGER.traceEntry();
		try {
			// The working copy URL and the repository root URL are both needed, since the branch
			// is guessed from where the checkout sits inside the repository.
			Info info = svnInfo.doInfo(checkoutRoot, null);
			URI checkoutUri = URI.create(info.getUrl().toString());
			URI repositoryRootUri = URI.create(info.getRepositoryRootUrl().toString());
			return LOGGER.traceExit(SubversionUtils.guessBranchName(checkoutUri, repositoryRootUri));
		} catch (SvnBindException e) {
			throw LOGGER.throwing(new RepositoryException(e));
		}
	}

	@Override
	public List<String> getMostRecentRevisions(int howMany) throws RepositoryException {
		LOGGER.traceEntry(null, howMany);
		try {
			List<LogEntry> logEntries = new ArrayList<>();
			// Walks the log from BASE back to revision 1, capped at howMany entries. The revisions
			// come out newest first; for example, with BASE at 120 and howMany 3, the result is
			// "120", "119", "118" if each of those revisions touched the checkout.
			svnLog.doLog(Target.on(checkoutRoot), Revision.BASE, Revision.of(1), true, false, false, howMany, null,
					logEntries::add);
			List<String> revisions = logEntries.stream().mapToLong(LogEntry::getRevision).mapToObj(Long::toString)
					.collect(Collectors.toList());
			return LOGGER.traceExit(revisions);
		} catch (VcsException e) {
			throw LOGGER.throwing(new RepositoryException(e));
		}
	}

	@Override
	public ChangeSet getChanges(String sinceRevision) throws RepositoryException {
		LOGGER.traceEntry(null, sinceRevision);

		try {
			Info info = svnInfo.doInfo(checkoutRoot, null);
			URI baseUri = URI.create(info.getUrl().toString());
			URI repositoryUri = URI.create(info.getRepositoryRootUrl().toString());
			String checkoutPrefix = "/" + repositoryUri.relativize(baseUri).toString();
			ChangeSet changesFromSvnLog = getChangesFromSvnLog(checkoutPrefix, sinceRevision);
			ChangeSet changesFromSvnStatus = getChangesFromSvnStatus(baseUri);
			// Committed changes come first and working-copy changes second, so local state is
			// applied on top of history.
			return LOGGER.traceExit(changesFromSvnLog.andThen(changesFromSvnStatus));
		} catch (VcsException e) {
			throw LOGGER.throwing(new RepositoryException(e));
		}
	}

	@NotNull
	private ChangeSet getChangesFromSvnLog(String checkoutPrefix, String sinceRevision) throws VcsException {
		LOGGER.traceEntry(null, checkoutPrefix, sinceRevision);

		List<LogEntry> logEntries = new ArrayList<>();
		// No entry limit here: every revision from BASE down to sinceRevision is read, newest
		// first.
		svnLog.doLog(Target.on(checkoutRoot),
				Revision.BASE, Revision.parse(sinceRevision), true, true, false, Integer.MAX_VALUE, null,
				logEntries::add);
		// Reversing gives oldest first, and the skipped entry is the oldest one. With
		// sinceRevision 100, BASE 103 and every revision listed, 101, 102 and 103 are folded in
		// that order.
		Iterable<LogEntry> historyAfterRevision = Iterables.skip(Lists.reverse(logEntries), 1);
		ChangeSet changes = ChangeSet.EMPTY;
		for (LogEntry logEntry : historyAfterRevision) {
			ChangeSet changesFromLogEntry = getChangesFromLogEntry(checkoutPrefix, logEntry);
			changes = changes.andThen(changesFromLogEntry);
		}
		return LOGGER.traceExit(changes);
	}

	@NotNull
	private ChangeSet getChangesFromLogEntry(@NotNull String checkoutPrefix, @NotNull LogEntry logEntry) {
		Set<ResourceReference> createdFiles = new HashSet<>();
		Set<ResourceReference> modifiedFiles = new HashSet<>();
		Set<ResourceReference> removedFiles = new HashSet<>();
		for (LogEntryPath changedPath : logEntry.getChangedPaths().values()) {
			LOGGER.trace("Considering log entry for {}", changedPath);
			// Only file paths become references, so added or deleted directories contribute
			// nothing here.
			if (changedPath.getNodeKind().isDirectory()) {
				continue;
			}
			// trimStart removes the prefix only when present. "/trunk/src/A.java" becomes
			// "/src/A.java", then "src/A.java", and resolves to src/A.java under the checkout
			// root.
			String checkoutRelativePath = StringUtil.trimStart(changedPath.getPath(), checkoutPrefix);
			checkoutRelativePath = StringUtil.trimLeading(checkoutRelativePath, '/');
			String checkoutRelativeUriPath = UriPathUtils.toRelativeUriPath(checkoutRelativePath);
			ResourceReference file = ResourceReference.forFile(checkoutRootUri.resolve(checkoutRelativeUriPath));
			// Change types other than A, D and M, such as R, fall through the switch and are not
			// recorded.
			switch (changedPath.getType()) {
			    case 'A':
				    createdFiles.add(file);
					break;
				case 'D':
				    removedFiles.add(file);
					break;
				case 'M':
				    modifiedFiles.add(file);
					break;
			}
		}
		return new ChangeSet(createdFiles, modifiedFiles, removedFiles);
	}

	@NotNull
	private ChangeSet getChangesFromSvnStatus(URI baseUri) throws SvnBindException {
		LOGGER.traceEntry(null, baseUri);
		List<Status> statuses = new ArrayList<>();
		// Reads the status of the whole tree under the checkout root, collecting each reported
		// entry into the list.
		svnStatus.doStatus(checkoutRoot, Depth.INFINITY, false, true, false, false, statuses::add);
		return LOGGER.traceExit(getChangesFromStatuses(baseUri, statuses));
	}

	@NotNull
	private ChangeSet getChangesFromStatuses(@NotNull URI checkoutUri, @NotNull List<Status> statuses) {
		Set<ResourceReference> createdFiles = new HashSet<>();
		Set<ResourceReference> modifiedFiles = new HashSet<>();
		Set<ResourceReference> removedFiles = new HashSet<>();
		for (Status status : statuses) {
			LOGGER.trace("Considering status {}", status);
			if (status.getNodeKind().isDirectory()) {
				continue;
			}
			URI remoteUri = URI.create(status.getUrl().toString());
			ResourceReference file = ResourceReference.forFile(checkoutRootUri.resolve(checkoutUri.relativize(remoteUri)));
			switch (status.getItemStatus()) {
				case STATUS_ADDED:
				// Unversioned files count as created, so new local files appear before anyone adds
				// them.
				case STATUS_UNVERSIONED:
				    createdFiles.add(file);
					break;
				case STATUS_MODIFIED:
				    modifiedFiles.add(file);
					break;
				case STATUS_DELETED:
				case STATUS_MISSING:
					// A deleted or missing file is reported as removed only when its status
					// carries a valid committed revision.
					if (status.getCommitInfo().getRevision().isValid()) {
					    removedFiles.add(file);
					}
					break;
			}
		}
		return new ChangeSet(createdFiles, modifiedFiles, removedFiles);
	}

	@Override
	public boolean treatsSymlinksAsRegularFiles() {
		return true;
	}

	@Override
	public void close() {    }

	@Override
	public boolean equals(Object other) {
		// Two instances are equal exactly when they wrap the same checkout root, matching hashCode
		// below.
		if (this == other) {
			return true;
		}
		if (other == null) {
			return false;
		}
		if (getClass() != other.getClass()) {
			return false;
		}
		SvnCheckout that = (SvnCheckout) other;
		return Objects.equals(checkoutRoot, that.checkoutRoot);
	}

	@Override
	public int hashCode() {
		return Objects.hash(checkoutRoot);
	}

	@Override
	public String toString() {
		return ToStringHelpers.toReflectiveStringHelper(this).toString();
	}
}
