package com.melnevo.index.repository.sap.abapsystem.rfc;

import com.sap.conn.jco.JCoException;
import com.sap.conn.jco.JCoFunctionUnitState;
import com.melnevo.index.repository.sap.abapsystem.AbapSystemDescription;
import com.melnevo.index.repository.sap.abapsystem.GlobalSapSystemConnectionOption;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.abap.jco.JcoUtils;
import org.solmerio.engine.index.shared.RepositoryException;

/**
 * Fetches the result of a backgroundRFC task from the SAP system.
 */
public class AsynchronousAbapExportFetcher extends AbapRfcFunctionExecuterBase {
	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * Import parameter: ID of the ABAP unit that exports asynchronously to the queue.
	 */
	private static final String IMPORT_PARAMETER_BGRFC_UNIT_ID = "I_BGRFC_UNIT_ID";
	/** Export parameter: Zipped result of the ABAP repository export. */
	private static final String EXPORT_PARAMETER_ZIP_CONTENT = "E_ZIP_CONTENT";
	/** Export parameter: `X` if the asynchronous output is ready. */
	private static final String EXPORT_PARAMETER_HAS_RESULT = "E_HAS_RESULT";
	private String unitId;

	/** Create a new query for a asynchronous export function unit. */
	public AsynchronousAbapExportFetcher(String connectionName, AbapSystemDescription abapSystemDescription,
			GlobalSapSystemConnectionOption globalSapOption, String unitId) {
		// The function name is fixed; the connection name is also used as the JCo destination
		// name.
		super(connectionName, "/CQSE/GET_ASYNC_TS_EXP_RESULT", abapSystemDescription, globalSapOption);
		this.unitId = unitId;
	}

	@Override
	protected void setImportParameters() {
		setImportParameter(IMPORT_PARAMETER_BGRFC_UNIT_ID, unitId);
	}

	/**
	 * Fetch the export result from the ABAP system.
	 * 
	 * @return `true` if the zipped output of the asynchronous export function is ready, otherwise `false`.
	 */
	public boolean execute() throws RepositoryException {
		executeRfcFunction();
		// Only the flag is read here; the zip is read separately and is valid only while this
		// fetcher is not executed again.
		return getBooleanExportParameter(EXPORT_PARAMETER_HAS_RESULT);
	}

	public byte[] getZipContent() {
		return getByteArrayExportParameter(EXPORT_PARAMETER_ZIP_CONTENT);
	}

	/** Returns the state of the scheduled asynchronous export. */
	public EScheduledJobState getJobState() throws RepositoryException {
		try {
			// The state is read through a fresh destination lookup, independent of any earlier
			// execute call.
			JCoFunctionUnitState jcoState = JcoUtils.getBackgroundRfcStateForUnitId(getDestination(), unitId);
			LOGGER.debug(
					() -> "Got JCoFunctionUnitState " + jcoState + " for unit " + unitId + " and connection "
							+ connectionName + ".");
			return EScheduledJobState.convertJcoState(jcoState);
		} catch (JCoException e) {
			throw new RepositoryException("Unable to read bgRFC unit state for " + unitId, e);
		}
	}
}
