package com.melnevo.index.repository.sap.abapsystem.rfc;

import com.sap.conn.jco.JCoException;
import com.sap.conn.jco.JCoFunctionUnitState;
import com.melnevo.index.repository.sap.abapsystem.AbapSystemDescription;
import com.melnevo.index.repository.sap.abapsystem.GlobalSapSystemConnectionOption;

import org.solmerio.engine.abap.jco.JcoUtils;
import org.solmerio.engine.index.shared.RepositoryException;

/** Fetcher for results of asynchronous ABAP exports */
public class AsynchronousAbapExportFetcher extends AbapRfcFunctionExecuterBase {

	/** RFC import parameter for BGRFC unit ID */
	private static final String IMPORT_PARAMETER_BGRFC_UNIT_ID = "I_BGRFC_UNIT_ID";

	/** RFC export parameter for ZIP content */
	private static final String EXPORT_PARAMETER_ZIP_CONTENT = "E_ZIP_CONTENT";

	/** RFC export parameter for has content flag */
	private static final String EXPORT_PARAMETER_HAS_RESULT = "E_HAS_RESULT";

	/** ID of the bgRFC unit which is supposed to hold the asynchronous export job */
	private String unitId;

	/** Constructor */
	public AsynchronousAbapExportFetcher(String connectionName, AbapSystemDescription abapSystemDescription,
			GlobalSapSystemConnectionOption globalSapOption, String unitId) {
		super(connectionName, "/CQSE/GET_ASYNC_TS_EXP_RESULT", abapSystemDescription, globalSapOption);
		this.unitId = unitId;
	}

	@Override
	protected void setImportParameters() {
		// The unit ID links this fetch to the bgRFC unit returned when the export was scheduled.
		setImportParameter(IMPORT_PARAMETER_BGRFC_UNIT_ID, unitId);
	}

	/** Fetches result from SAP system. Returns true if result is available, false otherwise */
	public boolean execute() throws RepositoryException {
		executeRfcFunction();
		// Only when this is true is getZipContent meaningful; it reads from the same executed
		// function.
		return getBooleanExportParameter(EXPORT_PARAMETER_HAS_RESULT);
	}

	/** Returns the zipped result of the ABAP export */
	public byte[] getZipContent() {
		return getByteArrayExportParameter(EXPORT_PARAMETER_ZIP_CONTENT);
	}

	/** Returns the job state according to {@link JcoUtils#getBackgroundRfcStateForUnitId} */
	public EScheduledJobState getJobState() throws RepositoryException {
		JCoFunctionUnitState jcoState = null;
		try {
			// The state is read through the destination without calling the result function, so
			// this needs no prior execute.
			jcoState = JcoUtils.getBackgroundRfcStateForUnitId(getDestination(), unitId);
		} catch (JCoException e) {
			throw new RepositoryException("Unable to read bgRFC unit state for " + unitId, e);
		}

		EScheduledJobState state = null;
		if (jcoState != null) {
			state = EScheduledJobState.convertJcoState(jcoState);
		}
		// A null state from JCo and a state without a mapping both end in this exception.
		if (state == null) {
			throw new RepositoryException("Unexpcted bgRFC unit state '" + jcoState + "' for " + unitId);
		}

		return state;
	}
}
