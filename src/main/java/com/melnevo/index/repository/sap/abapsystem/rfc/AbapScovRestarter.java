package com.melnevo.index.repository.sap.abapsystem.rfc;

import com.melnevo.index.repository.sap.abapsystem.AbapSystemDescription;
import com.melnevo.index.repository.sap.abapsystem.GlobalSapSystemConnectionOption;
import com.sap.conn.jco.JCoField;

import java.util.StringJoiner;

import org.solmerio.engine.abap.jco.JcoUtils;
import org.solmerio.engine.index.shared.RepositoryException;

/** RFC that restarts the collection of test coverage (SCOV) in an SAP system. */
public class AbapScovRestarter extends AbapRfcFunctionExecuterBase {

	/** Constructor. */
	public AbapScovRestarter(String configurationId, AbapSystemDescription abapSystemDescription,
			GlobalSapSystemConnectionOption globalSapOption) {
		super(configurationId, JcoUtils.FUNCTION_RESTART_SCOV, abapSystemDescription, globalSapOption);
	}

	/** {@inheritDoc} The restart takes no parameters. */
	@Override
	protected void setImportParameters() {
		// no import parameters
	}

	/** Restarts the coverage collection and returns the status reported by the SAP system. */
	public ScovRestartResponse restartScov() throws RepositoryException {
		executeRfcFunction();
		StringJoiner status = new StringJoiner(", ");
		for (JCoField field : getExportParameters()) {
			status.add(field.getName() + ": " + getStringExportParameter(field.getName()));
		}
		return new ScovRestartResponse(status.toString());
	}

	/** The response of the SAP system to the restart. */
	public static class ScovRestartResponse {

		/** The status reported by the SAP system (its export parameters). */
		public final String statusMessage;

		/** Constructor. */
		public ScovRestartResponse(String statusMessage) {
			this.statusMessage = statusMessage;
		}
	}
}
