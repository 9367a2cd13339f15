/*
 * Wraps a method history entry and adds the commit author, resolved through a user alias lookup,
 * serialized under the JSON key "resolvedAuthor". The constructor hands every other argument to
 * the parent unchanged and resolves the author once, so the lookup is needed only during
 * construction.
 */
package com.melnevo.service.testgap.method_history;

import com.fasterxml.jackson.annotation.JsonProperty;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.EMethodChangeType;
import org.solmerio.engine.index.shared.MethodHistoryEntry;
import org.solmerio.engine.index.shared.RepositoryLogEntry;
import org.solmerio.engine.service.shared.data.User;
import org.solmerio.engine.service.user.UserAliasLookup;
import org.solmerio.lib.commons.js_export.ExportToJavaScript;
import org.solmerio.lib.commons.region.OffsetBasedRegion;

/**
 * Extension of the {@link MethodHistoryEntry} that resolves the author to an aliased but sanitized version.
 */
@ExportToJavaScript
public class UserResolvedMethodHistoryEntry extends MethodHistoryEntry {

	/**
	 * Fixes the serialization version of this subclass so serialized entries stay compatible while
	 * its fields are unchanged.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * The sanitized and aliased author of this commit.
	 */
	@JsonProperty("resolvedAuthor")
	private final User resolvedAuthor;

	/** Constructor */
	public UserResolvedMethodHistoryEntry(CommitDescriptor commit, String uniformPath, OffsetBasedRegion region,
										  int startLine, String methodName, RepositoryLogEntry repositoryLog, EMethodChangeType methodChangeType,
										  String originPath, String originMethodName, String testPartition, UserAliasLookup userAliasLookup) {
		// Everything except the lookup goes straight to the parent, in the parent's parameter
		// order.
		super(commit, uniformPath, region, startLine, methodName, repositoryLog, methodChangeType, originPath,
				originMethodName, testPartition);
		// The author is taken from the repository log entry, so both that entry and the lookup
		// must be non-null here; the lookup is not kept, so later alias changes do not affect an
		// existing entry.
		resolvedAuthor = userAliasLookup.resolveUserAndSanitize(repositoryLog.getAuthor());
	}
}
