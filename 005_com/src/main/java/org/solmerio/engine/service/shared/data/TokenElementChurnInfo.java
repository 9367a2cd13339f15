package org.solmerio.engine.service.shared.data;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

import org.solmerio.engine.index.shared.ERepositoryChangeType;

/**
 * Contains churn information about a file.
 */
public class TokenElementChurnInfo implements Serializable, Comparable<TokenElementChurnInfo> {

	/** Version used for serialization. */
	private static final long serialVersionUID = 1L;

	/** The uniform path of this element without any prefix. */
	@JsonProperty("uniformPath")
	private final String uniformPath;

	/** The change type */
	@JsonProperty("changeType")
	private final ERepositoryChangeType changeType;

	/** Creates a new {@link TokenElementChurnInfo}. */
	public TokenElementChurnInfo(String uniformPath, ERepositoryChangeType changeType) {
		// No null checks are made; a null uniformPath would make compareTo throw.
		this.uniformPath = uniformPath;
		this.changeType = changeType;
	}

	/** Returns the uniform path of the file. */
	public String getUniformPath() {
		return uniformPath;
	}

	/** Returns the {@link ERepositoryChangeType} of the file */
	public ERepositoryChangeType getChangeType() {
		return changeType;
	}

	/** {@inheritDoc} */
	@Override
	public int compareTo(TokenElementChurnInfo other) {
		// only the uniform paths are compared
		return uniformPath.compareTo(other.uniformPath);
	}

}
