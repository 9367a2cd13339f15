package org.solmerio.engine.index.shared;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.Preconditions;

import java.io.Serializable;
import java.util.Objects;

import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.test.IndexValueClass;

/**
 * Identifies a merge request within a repository. Important: the merge request IDs identify the "internal ID" and not
 * the "global ID" (which might allow deriving the repository). Therefore, the repository needs to be provided
 * separately.
 */
@IndexValueClass
public class MergeRequestIdentifier implements Serializable {

	/** {@code SUID}. */
	private static final long serialVersionUID = 1;

	/** Separator between repository name and actual ID. */
	private static final char SEPARATOR = '/';

	/** The repository for which the merge request is and whose ID it has. */
	@JsonProperty("repositoryName")
	public final String repositoryName;

	/** The (identifying number of the) merge request. */
	@JsonProperty("id")
	public final long id;

	/** Constructor. */
	public MergeRequestIdentifier(String repositoryName, long id) {
		this.repositoryName = repositoryName;
		this.id = id;
	}

	/** Reverses {@link #toString()}. */
	public static MergeRequestIdentifier fromString(String value) {
		// Splits at the last '/', so repository names may contain '/': "group/repo/42" gives
		// repository "group/repo" and id 42.
		Pair<String, String> parts = StringUtils.splitAtLast(value, SEPARATOR);
		// A null id part fails with NullPointerException carrying this message.
		Preconditions.checkNotNull(parts.getSecond(), "Merge request identifier has wrong format: %s", value);

		// A non-numeric id such as "repo/abc" throws NumberFormatException.
		return new MergeRequestIdentifier(parts.getFirst(), Long.parseLong(parts.getSecond()));
	}

	@Override
	@JsonProperty("idWithRepository")
	public String toString() {
		// Also serialized as "idWithRepository". The format must stay in step with fromString.
		return repositoryName + SEPARATOR + id;
	}

	@Override
	public boolean equals(Object other) {
		if (this == other) {
			return true;
		}
		if (other == null || getClass() != other.getClass()) {
			return false;
		}
		MergeRequestIdentifier that = (MergeRequestIdentifier) other;
		// Uses the same two fields as hashCode, so equal identifiers hash alike.
		return id == that.id && repositoryName.equals(that.repositoryName);
	}

	@Override
	public int hashCode() {
		return Objects.hash(repositoryName, id);
	}

}
