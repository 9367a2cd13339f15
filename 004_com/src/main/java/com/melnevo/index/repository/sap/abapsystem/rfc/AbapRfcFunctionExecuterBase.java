package com.melnevo.index.repository.sap.abapsystem.rfc;

import com.sap.conn.jco.JCo;
import com.sap.conn.jco.JCoDestination;
import com.sap.conn.jco.JCoException;
import com.sap.conn.jco.JCoField;
import com.sap.conn.jco.JCoFunction;
import com.sap.conn.jco.JCoFunctionUnit;
import com.sap.conn.jco.JCoUnitIdentifier;
import com.melnevo.index.repository.sap.abapsystem.AbapSystemDescription;
import com.melnevo.index.repository.sap.abapsystem.GlobalSapSystemConnectionOption;

import org.solmerio.engine.abap.AbapUtils;
import org.solmerio.engine.abap.jco.JcoUtils;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.shared.RepositoryException;

/**
 * Base class for executing ABAP RFC functions.
 */
public abstract class AbapRfcFunctionExecuterBase {
	protected final AbapSystemDescription abapSystemDescription;
	private final GlobalSapSystemConnectionOption globalSapOption;
	private JCoFunction function;
	private final String functionName;
	protected final String connectionName;

	/**
	 * Create a new query.
	 * 
	 * @param connectionName
	 *            Name of the JCo destination to use
	 * @param functionName
	 *            Name of the ABAP RFC function to call
	 * @param abapSystemDescription
	 *            ABAP system description object, used to set the connection settings for the JCo destination.
	 * @param globalSapOption
	 *            a global ABAP option object, used to set the connection settings for the JCo destination.
	 */
	protected AbapRfcFunctionExecuterBase(String connectionName, String functionName,
			AbapSystemDescription abapSystemDescription, GlobalSapSystemConnectionOption globalSapOption) {
		this.connectionName = connectionName;
		this.functionName = functionName;
		this.abapSystemDescription = abapSystemDescription;
		this.globalSapOption = globalSapOption;
	}

	/**
	 * The connection properties are registered again on every call, so changes to the description
	 * or options are used by the next call.
	 */
	public JCoDestination getDestination() throws RepositoryException {
		JcoDestinationDataProvider.getInstance().setPropertiesFromSystemDescription(connectionName,
				abapSystemDescription, globalSapOption);
		try {
			return JcoUtils.getJcoDestination(connectionName);
		} catch (SolmeRioException e) {
			throw new RepositoryException("Could not access SAP JCo connection " + connectionName);
		}
	}

	/** Execute the query. */
	public void executeRfcFunction() throws RepositoryException {
		JCoDestination destination = getDestination();

		try {
			// A new function object is fetched for each call and replaces the earlier one, so the
			// get...ExportParameter methods always read the latest execution.
			this.function = JcoUtils.getJcoFunction(destination, functionName);
		} catch (SolmeRioException e) {
			throw new RepositoryException("Error when accessing RFC function", e);
		}
		// Must follow fetching the function, because the import setters write into that function's
		// parameter list.
		setImportParameters();

		try {
			function.execute(destination);
		} catch (JCoException e) {
			throw new RepositoryException("Error during executing ABAP function " + function.getName(), e);
		}
	}

	/**
	 * Calls the RFC function in a background task instead of a direct synchronous RFC call.
	 * For that, an {@link JCoFunctionUnit} is created, the ID of this unit in returned by this method.
	 * The unit is committed and then confirmed with a call to {@link JCoDestination#confirmFunctionUnit(JCoUnitIdentifier)}.
	 * <p>
	 * The queue name is added to the function unit.
	 */
	public String executeBackgroundRfcFunctiond(String queueName) throws RepositoryException {
		JCoDestination destination = getDestination();

		try {
			this.function = JcoUtils.getJcoFunction(destination, functionName);
		} catch (SolmeRioException e) {
			throw new RepositoryException("Error when accessing RFC function", e);
		}
		setImportParameters();

		try {
			// A background unit runs asynchronously in the SAP system; only its identifier comes
			// back here, and the result is fetched later by unit id.
			JCoFunctionUnit functionUnit = JCo.createFunctionUnit(JCo.createBackgroundUnitAttributes());
			functionUnit.addFunction(function);
			functionUnit.addQueueName(queueName);
			// The identifier is read before the commit so it can be returned and stored for later
			// lookups.
			String unitIdentifier = functionUnit.getIdentifier().getID();
			functionUnit.commit(destination);
			// The unit is confirmed as queued (TYPE_Q) using the identifier taken before the
			// commit.
			destination.confirmFunctionUnit(JCo.createUnitIdentifier(unitIdentifier, JCoUnitIdentifier.Type.TYPE_Q));
			return unitIdentifier;
		} catch (JCoException e) {
			throw new RepositoryException("Error during executing ABAP function " + function.getName(), e);
		}
	}

	/**
	 * Valid only after an execute call; before that the function field is null.
	 */
	public byte[] getByteArrayExportParameter(String parameterName) {
		return function.getExportParameterList().getByteArray(parameterName);
	}

	public boolean getBooleanExportParameter(String parameterName) {
		// The ABAP flag is a single character, which AbapUtils turns into a boolean.
		return AbapUtils.toBoolean(function.getExportParameterList().getChar(parameterName));
	}

	public String getStringExportParameter(String parameterName) {
		return function.getExportParameterList().getString(parameterName);
	}

	public int getIntExportParameter(String parameterName) {
		return function.getExportParameterList().getInt(parameterName);
	}

	/**
	 * Set the import parameters from the context. Must be implemented in child classes.
	 * <p>
	 * Use {@link #setImportParameterIfAvailable(String, boolean)} for
	 * safer import parameter handling - this only sets a parameter if available.
	 */
	protected abstract void setImportParameters() throws RepositoryException;

	/**
	 * Set a single import parameter (string value) to the JCo object.
	 */
	protected void setImportParameter(String name, String value) {
		function.getImportParameterList().setValue(name, value);
	}

	/**
	 * Set a single import parameter (boolean value, `X` for true) to the JCo object.
	 */
	protected void setImportParameter(String name, boolean value) {
		function.getImportParameterList().setValue(name, AbapUtils.toAbapBool(value));
	}

	/**
	 * Sets the import parameter to the given value if the parameter is set in the API.
	 * Difference to {@link #setImportParameter(String, boolean)}: does not set a parameter that is not set in the SAP system.
	 */
	protected void setImportParameterIfAvailable(String name, boolean value) {
		if (hasImportParameter(name)) {
			setImportParameter(name, value);
		}
	}

	/**
	 * Sets the import parameter to the given value if the parameter is set in the API.
	 * Difference to {@link #setImportParameter(String, String)}: does not set a parameter that is not set in the SAP system.
	 */
	protected void setImportParameterIfAvailable(String name, String value) {
		if (hasImportParameter(name)) {
			setImportParameter(name, value);
		}
	}

	/** Returns `true` if the given parameter name is avialable in this function. */
	private boolean hasImportParameter(String name) {
		// Linear scan over the import parameter list; lets optional parameters that an older
		// function version lacks be skipped.
		for (JCoField parameter : function.getImportParameterList()) {
			if (parameter.getName().equals(name)) {
				return true;
			}
		}
		return false;
	}
}
