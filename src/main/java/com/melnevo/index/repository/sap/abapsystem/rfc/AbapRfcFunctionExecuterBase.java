package com.melnevo.index.repository.sap.abapsystem.rfc;

import com.sap.conn.jco.JCo;
import com.sap.conn.jco.JCoDestination;
import com.sap.conn.jco.JCoException;
import com.sap.conn.jco.JCoField;
import com.sap.conn.jco.JCoFunction;
import com.sap.conn.jco.JCoParameterList;
import com.sap.conn.jco.JCoFunctionUnit;
import com.sap.conn.jco.JCoUnitIdentifier;
import com.melnevo.index.repository.sap.abapsystem.AbapSystemDescription;
import com.melnevo.index.repository.sap.abapsystem.GlobalSapSystemConnectionOption;

import org.solmerio.engine.abap.AbapUtils;
import org.solmerio.engine.abap.jco.JcoUtils;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.shared.RepositoryException;

/** Executor of ABAP RFCs via SAP JCo. */
public abstract class AbapRfcFunctionExecuterBase {

	/** ABAP system description */
	protected final AbapSystemDescription abapSystemDescription;

	/** Global SAP system connection settings */
	protected final GlobalSapSystemConnectionOption globalSapOption;

	/** The JCo function to be executed. */
	private JCoFunction function;

	/** The name of the ABAP RFC function to be executed. */
	private final String functionName;

	/** The ID of the SAP connection configuration */
	private String connectionName;

	/** Constructor */
	public AbapRfcFunctionExecuterBase(String connectionName, String functionName,
			AbapSystemDescription abapSystemDescription, GlobalSapSystemConnectionOption globalSapOption) {
		this.connectionName = connectionName;
		this.functionName = functionName;
		this.abapSystemDescription = abapSystemDescription;
		this.globalSapOption = globalSapOption;
	}

	/** Returns the JCo destination for the SAP connection. */
	public JCoDestination getDestination() throws RepositoryException {
		try {
			return JcoUtils.getJcoDestination(connectionName);
		} catch (SolmeRioException e) {
			// The SolmeRioException cause is not attached, so only the connection name reaches the
			// caller.
			throw new RepositoryException("Could not access SAP JCo connection " + connectionName);
		}
	}

	/** Executes the RFC function */
	public void executeRfcFunction() throws RepositoryException {
		// Destination properties are refreshed from the current system description before every
		// call, so configuration changes take effect without reconnecting.
		JcoDestinationDataProvider.getInstance().setPropertiesFromSystemDescription(connectionName, abapSystemDescription,
				globalSapOption);
		JCoDestination destination = getDestination();

		try {
			this.function = JcoUtils.getJcoFunction(destination, functionName);
		} catch (SolmeRioException e) {
			throw new RepositoryException("Error when accessing RFC function", e);
		}

		// Import parameters can only be set after the function is created; subclasses rely on
		// function being non-null here.
		setImportParameters();

		try {
			function.execute(destination);
		} catch (JCoException e) {
			throw new RepositoryException("Error during executing ABAP function " + function.getName(), e);
		}
	}

	/** Transfers the RFC triggering to background and returns the unit ID */
	public String executeBackgroundRfcFunctiond(String queueName) throws RepositoryException {
		JcoDestinationDataProvider.getInstance().setPropertiesFromSystemDescription(connectionName, abapSystemDescription,
				globalSapOption);
		JCoDestination destination = getDestination();

		try {
			// This overwrites any function from an earlier call on the same executor.
			this.function = JcoUtils.getJcoFunction(destination, functionName);
		} catch (SolmeRioException e) {
			throw new RepositoryException("Error when accessing RFC function", e);
		}

		setImportParameters();

		try {
			JCoFunctionUnit functionUnit = JCo.createFunctionUnit(JCo.createBackgroundUnitAttributes());
			functionUnit.addFunction(function);
			functionUnit.addQueueName(queueName);
			// The ID is read before commit so it can be returned and stored for later state
			// queries.
			String unitIdentifier = functionUnit.getIdentifier().getID();
			functionUnit.commit(destination);
			// Confirming right after commit ends the unit's transfer handshake; the unit ID is
			// what stays valid afterwards for querying its state.
			destination.confirmFunctionUnit(JCo.createUnitIdentifier(unitIdentifier, JCoUnitIdentifier.Type.TYPE_Q));
			return unitIdentifier;
		} catch (JCoException e) {
			throw new RepositoryException("Error during executing ABAP function " + function.getName(), e);
		}
	}

	/** Returns the export parameters of the executed function */
	protected JCoParameterList getExportParameters() {
		return function.getExportParameterList();
	}

	/** Returns byte array export parameter value */
	public byte[] getByteArrayExportParameter(String parameterName) {
		// Export getters only work after an execute method has run; before that function is null.
		return function.getExportParameterList().getByteArray(parameterName);
	}

	/** Returns boolean export parameter value */
	public boolean getBooleanExportParameter(String parameterName) {
		// The ABAP flag character is converted to a Java boolean.
		return AbapUtils.toBoolean(function.getExportParameterList().getChar(parameterName));
	}

	/** Returns string export parameter value */
	public String getStringExportParameter(String parameterName) {
		return function.getExportParameterList().getString(parameterName);
	}

	/** Returns int export parameter value */
	public int getIntExportParameter(String parameterName) {
		return function.getExportParameterList().getInt(parameterName);
	}

	/** Sets the import parameters of the function */
	protected abstract void setImportParameters() throws RepositoryException;

	/** Sets the string value of the import parameter */
	protected void setImportParameter(String name, String value) {
		function.getImportParameterList().setValue(name, value);
	}

	/** Sets the boolean value of the import parameter */
	protected void setImportParameter(String name, boolean value) {
		function.getImportParameterList().setValue(name, AbapUtils.toAbapBool(value));
	}

	/** Sets the boolean value of the import parameter if parameter exists. Does nothing otherwise. */
	protected void setImportParameterIfAvailable(String name, boolean value) {
		if (hasImportParameter(name)) {
			setImportParameter(name, value);
		}
	}

	/** Sets the string value of the import parameter if parameter exists. Does nothing otherwise. */
	protected void setImportParameterIfAvailable(String name, String value) {
		if (hasImportParameter(name)) {
			setImportParameter(name, value);
		}
	}

	/** Returns whether this JCoFunction has an import parameter with this name */
	private boolean hasImportParameter(String name) {
		// A linear scan over declared import parameters; names are matched case-sensitively.
		for (JCoField parameter : function.getImportParameterList()) {
			if (parameter.getName().equals(name)) {
				return true;
			}
		}

		return false;
	}
}
