package org.solmerio.engine.service.shared.data.external_analysis;

import com.fasterxml.jackson.annotation.JsonProperty;
import org.solmerio.engine.index.shared.MelnevoIssue;

import java.util.List;

import org.solmerio.engine.service.shared.data.ExternalAnalysisImportInfo;

/**
 * Base class for external analysis import infos for {@link MelnevoIssue}s.
 */
public abstract class ExternalAnalysisImportInfoIssuesBase<ImportType extends MelnevoIssue> extends ExternalAnalysisImportInfo<List<ImportType>> {

	private static final long serialVersionUID = 1L;
	/**
	 * This is public so that subclasses can use the same JSON name for the connector ID in their
	 * own creators.
	 */
	public static final String CONNECTOR_ID_PROPERTY = "connectorId";

	@JsonProperty(CONNECTOR_ID_PROPERTY)
	protected final String connectorId;

	/** Constructor */
	protected ExternalAnalysisImportInfoIssuesBase(String uniformPath, String connectorId) {
		super(uniformPath);
		this.connectorId = connectorId;
	}

	/**
	 * Returns connector ID (for which processing should be performed). May be <code>null</code> if processing should
	 * be applied for all connectors.
	 */
	public String getConnectorId() {
		return connectorId;
	}
}
