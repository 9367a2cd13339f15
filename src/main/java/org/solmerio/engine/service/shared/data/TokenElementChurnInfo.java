package org.solmerio.engine.service.shared.data;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

import org.solmerio.engine.index.shared.ERepositoryChangeType;
import org.solmerio.lib.commons.js_export.ExportToJavaScript;

/** A churn entry for a {@link TokenElementUID} */
@ExportToJavaScript
public class TokenElementChurnInfo implements Serializable, Comparable<TokenElementChurnInfo> {

	/** Version for serialization. */
	private static final long serialVersionUID = 1;

	/** Uniform path of the {@link TokenElementUID} */
	@JsonProperty("uniformPath")
	private final String uniformPath;

	/** {@link ERepositoryChangeType} of the {@link TokenElementUID} */
	@JsonProperty("changeType")
	private final ERepositoryChangeType changeType;

	/** Constructor */
	public TokenElementChurnInfo(String uniformPath, ERepositoryChangeType changeType) {
		// Both fields are stored as given, without a null check. compareTo depends on uniformPath
		// being non-null.
		this.uniformPath = uniformPath;
		this.changeType = changeType;
	}

	/** Returns the uniform path of the element. */
	public String getUniformPath() {
		return uniformPath;
	}

	/** Returns the change type of the element. */
	public ERepositoryChangeType getChangeType() {
		return changeType;
	}

	/** Compares by the uniform path. */
	@Override
	public int compareTo(TokenElementChurnInfo other) {
		// Ordering uses only the uniform path and ignores the change type, so two entries for the
		// same path compare as 0. Sorting keeps both, but a sorted set would drop one. A null
		// uniform path throws here.
		return uniformPath.compareTo(other.uniformPath);
	}
}
