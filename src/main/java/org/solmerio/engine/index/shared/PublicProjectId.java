package org.solmerio.engine.index.shared;

import com.fasterxml.jackson.annotation.JsonCreator;

import java.util.List;
import java.util.Set;

import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.test.IndexValueClass;

/**
 * A public project ID. Must not be in the format of an internal (UUID) project
 * ID.
 */
@IndexValueClass
public class PublicProjectId extends ProjectIdBase {

	private static final long serialVersionUID = 1L;

	/** Constructor for jackson de-serialization */
	@JsonCreator
	public PublicProjectId(String projectId) {
		super(projectId);
		// The check runs after super has stored the ID. A UUID-shaped ID is rejected with
		// IllegalArgumentException, so an internal ID cannot pass as a public one.
		if (isUuidFormat()) {
			throw new IllegalArgumentException("Tried to create a public project ID from \""
					+ projectId + "\", which does not fit the expected format. "
							+ "Did you supply an internal project ID by mistake?");
		}
	}

	/** {@inheritDoc} */
	@Override
	public boolean isInternal() {
		return false;
	}

	/** Convenience method for generating an instance. */
	public static PublicProjectId of(String projectId) {
		return new PublicProjectId(projectId);
	}

	/** Convenience method for generating a list of elements */
	public static List<PublicProjectId> of(String... projectIds) {
		// Each element goes through the checking constructor, so a single UUID-shaped string makes
		// the whole call throw.
		return CollectionUtils.map(projectIds, PublicProjectId::new);
	}

	/** Convenience method for generating a list of elements */
	public static List<PublicProjectId> of(List<String> projectIds) {
		return CollectionUtils.map(projectIds, PublicProjectId::new);
	}

	/** Convenience method for generating a set of elements */
	public static Set<PublicProjectId> of(Set<String> projectIds) {
		return CollectionUtils.mapToSet(projectIds, PublicProjectId::new);
	}
}
