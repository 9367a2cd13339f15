package org.solmerio.engine.service.shared.data.external_analysis;

import org.solmerio.engine.index.shared.MelnevoIssue;

import java.util.List;

/** Base class for the external analysis results for issue-like data (TS issues and spec items) */
public abstract class ExternalAnalysisResultIssueLikeBase<T extends MelnevoIssue> extends ExternalAnalysisResult<List<T>> {

	private static final long serialVersionUID = 1L;

	/** The connector ID */
	private final String connectorId;

	/** Constructor */
	protected ExternalAnalysisResultIssueLikeBase(String connectorId) {
		this.connectorId = connectorId;
	}

	/** Returns the connector id */
	public String getConnectorId() {
		return connectorId;
	}
}
