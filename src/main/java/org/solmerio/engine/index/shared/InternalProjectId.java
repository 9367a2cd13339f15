package org.solmerio.engine.index.shared;

import com.fasterxml.jackson.annotation.JsonCreator;

import java.util.UUID;

import org.solmerio.lib.commons.test.IndexValueClass;

/** Implementation for internal SolmeRio project IDs. */
@IndexValueClass
public class InternalProjectId extends ProjectIdBase {

	/** Needed for serialization. */
	private static final long serialVersionUID = 1L;

	/** Constructor. */
	@JsonCreator
	public InternalProjectId(String projectId) {
		super(projectId);

		// Only UUID-format IDs and the literal "##maintenance##" are accepted; anything else
		// throws IllegalArgumentException after super has run.
		if (!projectId.equals("##maintenance##") && !isUuidFormat()) {
			throw new IllegalArgumentException("Tried to create an internal project ID from \"" + projectId
					+ "\", which does not fit the expected format. Did you supply a public project ID by mistake?");
		}
	}

	/** Constructor. Generates a random {@link UUID}. */
	private InternalProjectId() {
		// Skips the format check of the public constructor.
		super(UUID.randomUUID().toString());
	}

	/** Creates a new instance. */
	public static InternalProjectId create() {
		return new InternalProjectId();
	}

	/** {@inheritDoc} */
	@Override
	public boolean isInternal() {
		return true;
	}

}
