package org.solmerio.engine.service.shared.data;

import com.fasterxml.jackson.annotation.JsonProperty;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.ERepositoryChangeType;

/** A churn entry for a {@link TokenElementUID} */
public class TokenElementChurnWithOriginInfo extends TokenElementChurnInfo {

	/** Version for serialization. */
	private static final long serialVersionUID = -8018020205573719462L;

        /** Uniform path of the {@link TokenElementUID} as of the origin commit. */
	@JsonProperty("originPath")
	private final String originPath;

	/** Last commit in which this element was seen with a different UID. */
	@JsonProperty("originCommit")
	private final CommitDescriptor originCommit;

	/** Constructor for elements that have an origin. */
        public TokenElementChurnWithOriginInfo(String uniformPath, ERepositoryChangeType changeType,
			String originPath, CommitDescriptor originCommit) {
		// The origin fields are extra to the base entry. compareTo is inherited, so entries still
		// sort only by uniform path and two entries differing only in origin compare as equal.
		super(uniformPath, changeType);
		// The origin path may differ from the uniform path when the element moved. Both values are
		// stored as given, without a null check.
		this.originPath = originPath;
		this.originCommit = originCommit;
	}

	/** Returns the path of the element as of the origin commit. */
	public String getOriginPath() {
		return originPath;
	}

	/** Returns the commit in which the element was last seen with its old UID. */
	public CommitDescriptor getOriginCommit() {
		return originCommit;
	}

}
