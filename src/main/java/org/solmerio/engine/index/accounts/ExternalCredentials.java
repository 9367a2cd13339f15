/*
 * Immutable, serializable record of one set of external account credentials, identified by
 * credentialsName, with optional connector type information. The two shorter constructors chain
 * into the full one, defaulting the connector info to null and username and password to empty
 * strings.
 */
package org.solmerio.engine.index.accounts;

import java.io.Serializable;

import org.solmerio.engine.index.configuration.model.EConnectorType;
import org.solmerio.engine.index.configuration.model.IConnectorEnum;
import org.solmerio.lib.commons.assertion.CCSMAssert;

/** Models external credentials. */
public class ExternalCredentials implements Serializable {

	/** Version ID. */
	private static final long serialVersionUID = 1L;

	/**
	 * Unique name of the credentials; the credentials index uses it as its storage key.
	 */
	public final String credentialsName;

	public final String uri;

	public final String username;

	/**
	 * Never null, but empty when created through the two-argument constructor.
	 */
	public final String password;

	/**
	 * Null when created without connector information.
	 */
	public final ConnectorTypeInfo connectorTypeInfo;

	/**
	 * Instantiates a new external credentials.
	 */
	public ExternalCredentials(String credentialsName, String uri,
			String username, String password,
			ConnectorTypeInfo connectorTypeInfo) {
		// Name and URI must be non-empty, while username and password need only be non-null, which
		// lets the two-argument constructor pass empty strings.
		CCSMAssert.isNotEmpty(credentialsName, "Account name can't be empty.");
		CCSMAssert.isNotEmpty(uri, "URI can't be empty.");
		CCSMAssert.isNotNull(username, "Username can't be null.");
		CCSMAssert.isNotNull(password, "Password can't be null.");
		this.credentialsName = credentialsName;
		this.uri = uri;
		this.username = username;
		this.password = password;
		this.connectorTypeInfo = connectorTypeInfo;
	}

	/**
	 * Instantiates a new external credentials. Calls
	 * {@code ExternalCredentials(credentialsName, uri, username, password,
	 * null)}.
	 */
	public ExternalCredentials(String credentialsName, String uri,
			String username, String password) {
		this(credentialsName, uri, username, password, null);
	}

	/**
	 * Instantiates a new external credentials. Calls
	 * {@code ExternalCredentials(credentialsName, uri, "", "")}.
	 */
	public ExternalCredentials(String credentialsName, String uri) {
		this(credentialsName, uri, "", "");
	}

	/**
	 * Container for the connector type information of external credentials.
	 */
	public static class ConnectorTypeInfo implements Serializable {

		/** Version ID. */
		private static final long serialVersionUID = 1L;

		public final EConnectorType connectorType;

		public final IConnectorEnum<?> connectorEnum;

		/**
		 * Constructor.
		 */
		public ConnectorTypeInfo(EConnectorType connectorType,
				IConnectorEnum<?> connectorEnum) {
			// Both parts are required, so connector info is either absent as a whole or complete.
			CCSMAssert.isNotNull(connectorType, "Connector type can't be null.");
			CCSMAssert.isNotNull(connectorEnum, "Connector enum can't be null.");

			this.connectorType = connectorType;
			this.connectorEnum = connectorEnum;
		}
	}
}
