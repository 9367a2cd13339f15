package org.solmerio.engine.abap.jco;

import com.sap.conn.jco.JCo;
import com.sap.conn.jco.JCoDestination;
import com.sap.conn.jco.JCoDestinationManager;
import com.sap.conn.jco.JCoException;
import com.sap.conn.jco.JCoFunction;
import com.sap.conn.jco.JCoUnitIdentifier;
import com.sap.conn.jco.JCoFunctionUnitState;
import com.sap.conn.jco.JCoRepository;

import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Class containing utility methods for JCo usage.
 */
public abstract class JcoUtils {

	/** SAP function module for streaming full TS exports */
	public static final String FUNCTION_GET_MELNEVO_EXPORT = "/CQSE/GET_MELNEVO_EXPORT";

	/** SAP function module for streaming full SolmeRio code artifact exports */
	private static final String FUNCTION_GET_SOLMERIO_CODE_EXPORT = "/CQSE/GET_SOLMERIO_CODE_EXPORT";

	/** SAP function module for streaming full SolmeRio TGA exports */
	private static final String FUNCTION_GET_SOLMERIO_TGA_EXPORT = "/CQSE/GET_SOLMERIO_TGA_EXPORT";

	/** SAP function module for running ABAP sCov restart */
	public static final String FUNCTION_RESTART_SCOV = "/CQSE/RESTART_SCOV";

	/** SAP function module to start asynchronous ABAP export to TS */
	public static final String FUNCTION_SCHEDULE_BTC_TS_EXPORT = "/CQSE/SCHEDULE_BTC_TS_EXPORT";

	/** SAP function module to get the result of an asynchronous ABAP export to TS */
	public static final String FUNCTION_GET_ASYNC_TS_EXP_RESULT = "/CQSE/GET_ASYNC_TS_EXP_RESULT";

	/**
	 * Retrieves the destination with the given name.
	 */
	public static JCoDestination getJcoDestination(String destinationName) throws SolmeRioException {
		try {
			return JCoDestinationManager.getDestination(destinationName);
		} catch (JCoException e) {
			throw new SolmeRioException("Unable to retrieve destination " + destinationName, e);
		}
	}

	/**
	 * Retrieves the JCO function with the given name for the given destination.
	 * Also considers older function module names for the export functions.
	 */
	public static JCoFunction getJcoFunction(JCoDestination destination, String functionName) throws SolmeRioException {
		// Only the three export functions have a legacy name; any other name is looked up once,
		// with no fallback.
		String legacyFunctionName = getLegacyFunctionName(functionName);

		JCoFunction function;
		try {
			JCoRepository repository = destination.getRepository();
			if (legacyFunctionName != null) {
				function = getFunctionOrAlternativeLegacyFunction(repository, functionName, legacyFunctionName);
			} else {
				function = repository.getFunction(functionName);
			}

		} catch (JCoException e) {

			// Both getRepository and a failed lookup by a name that has no fallback end up here.
			throw new SolmeRioException(
					"Unable to access SAP system for RFC function execution. This could be caused by incorrect credentials.",
					e);
		}

		// A null lookup result becomes an exception, so callers never receive null.
		if (function == null) {
			String legacyFunctionMessage = "";
			if(legacyFunctionName != null) {
				legacyFunctionMessage = ", nor its legacy alternative " + legacyFunctionName;
			}
			throw new SolmeRioException(
				"Function " + functionName + " not found in SAP system" + legacyFunctionMessage +
				".");
		}
		return function;
	}

	/**
	 * First gets the function by its preferred name and return it, if available.
	 * Otherwise return the function by its legacy name.
	 */
	private static JCoFunction getFunctionOrAlternativeLegacyFunction(JCoRepository repository, String preferredFunction,
			String legacyFunction) throws JCoException {
		// A JCoException on the preferred name is treated like a null result and falls through to
		// the legacy name; only an exception from the legacy lookup propagates.
		try {
			JCoFunction function = repository.getFunction(preferredFunction);
			if (function != null) {
				return function;
			}
		} catch (JCoException e) {
			// Preferred function name does not exist, try with the legacy name
		}

		// This may be null when neither name exists; the caller then reports both names.
		return repository.getFunction(legacyFunction);
	}

	/**
	 * Retrieves the legacy function name (older name for the function module), or
	 * <code>null</code> if there is none.
	 */
	private static String getLegacyFunctionName(String functionName) {
		String legacyName;
		// A null functionName throws NullPointerException here, since switch on a String rejects
		// null.
		switch (functionName) {
		case FUNCTION_GET_MELNEVO_EXPORT:
			legacyName = "Z_CQSE_MELNEVO_EXPORT";
			break;
		case FUNCTION_GET_SOLMERIO_CODE_EXPORT:
			legacyName = "Z_CQSE_ABAP_EXPORT_FULL";
			break;
		case FUNCTION_GET_SOLMERIO_TGA_EXPORT:
			legacyName = "Z_CQSE_TGA_EXPORT";
			break;
		default:
			legacyName = null;
			break;
		}
		return legacyName;
	}

	/**
	 * Formats a certificate string into a single-line string, removing the
	 * BEGIN/END CERTIFICATE markers and line breaks.
	 */
	public static String formatCertificateInSingleLine(String certificateString) {
		// Dash runs of any length match, and other PEM markers are kept. For example, "-----BEGIN
		// CERTIFICATE-----\nMIIB\nAbc=\n-----END CERTIFICATE-----" becomes "MIIBAbc=".
		String singleLineCertificateString = certificateString.replaceAll("-+(BEGIN|END) CERTIFICATE-+", "");
		singleLineCertificateString = StringUtils.replaceLineBreaks(singleLineCertificateString, "");
		return singleLineCertificateString;
	}

	/**
	 * Validates that Melnevo Connector for SAP AS ABAP is available on the
	 * destination.
	 * 
	 * @return <code>null</code> if Melnevo Connector for SAP AS ABAP is available
	 *         or an error message otherwise.
	 */
	public static String validateMelnevoConnectorIsAvailableOnSapSystem(String jcoConnectionName, boolean executeFullSynchronizationAsynchronously) throws SolmeRioException {
		// An unreachable destination throws instead of returning a message; messages are returned
		// only for missing functions.
		JCoDestination destination = getJcoDestination(jcoConnectionName);
		try {
			destination.ping();
		} catch (JCoException e) {
			throw new SolmeRioException("Unable to ping destination " + jcoConnectionName, e);
		}

		try {
			// Any SolmeRioException, including a repository access error, is reported as the
			// connector not being deployed.
			getJcoFunction(destination, FUNCTION_GET_MELNEVO_EXPORT);
		} catch (SolmeRioException e) {
			return "RFC function " + FUNCTION_GET_MELNEVO_EXPORT
					+ " not available in SAP system. Melnevo Connector for SAP AS ABAP must be deployed on SAP system first.";
		}

		// check for asynchronous connector extensions as well
		if (!executeFullSynchronizationAsynchronously) {
			// A null result means the connector is available.
			return null;
		}

		String asynchronusFunctionName = FUNCTION_SCHEDULE_BTC_TS_EXPORT;
		try {
			// Only the scheduling function is probed to detect the asynchronous extension.
			getJcoFunction(destination, asynchronusFunctionName);
		} catch (SolmeRioException e) {
			return "RFC function " + asynchronusFunctionName
					+ " not available in SAP system. Melnevo Connector for SAP AS ABAP requires to be updated on the SAP system.";
		}

		return null;
	}

	/** Returns the state of the bgRFC unit (queued, type Q) with the given ID on the destination. */
	public static JCoFunctionUnitState getBackgroundRfcStateForUnitId(JCoDestination destination, String unitId)
			throws JCoException {
		return destination.getFunctionUnitState(JCo.createUnitIdentifier(unitId, JCoUnitIdentifier.Type.TYPE_Q));
	}

	/**
	 * Returns whether the environment variable SECUDIR (the directory with the credentials for SNC logon) is set.
	 */
	public static boolean isSecudirSet() {
		String secudir = System.getenv("SECUDIR");
		return secudir != null && !secudir.trim().isEmpty();
	}

	/**
	 * Returning the JCo version.
	 * @return JCo version.
	 */
	public static String getJcoVersion(){
		return JCo.getVersion();
	}

}
