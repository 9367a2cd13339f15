package com.melnevo.index.repository.sap.abapsystem.rfc;

import com.melnevo.index.repository.sap.abapsystem.AbapSystemDescription;
import com.melnevo.index.repository.sap.abapsystem.GlobalSapSystemConnectionOption;
import com.sap.conn.jco.ext.DestinationDataEventListener;
import com.sap.conn.jco.ext.DestinationDataProvider;
import com.sap.conn.jco.ext.Environment;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.solmerio.engine.index.shared.RepositoryException;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Provides SAP JCo with the connection properties of the configured ABAP systems: the properties of a destination
 * (a JCo connection name) are set from an {@link AbapSystemDescription} before the destination is used. The single
 * instance is registered with JCo on first use.
 */
public class JcoDestinationDataProvider implements DestinationDataProvider {

	/** The single instance (registered with JCo). */
	private static JcoDestinationDataProvider instance;

	/** The properties by destination name. */
	private final Map<String, Properties> propertiesByDestination = new HashMap<>();

	/** The listener of JCo to notify about changed destinations (may be null). */
	private DestinationDataEventListener eventListener;

	private JcoDestinationDataProvider() {
		// singleton
	}

	/** Returns the single instance, which is registered with JCo. */
	public static synchronized JcoDestinationDataProvider getInstance() {
		if (instance == null) {
			instance = new JcoDestinationDataProvider();
			if (!Environment.isDestinationDataProviderRegistered()) {
				Environment.registerDestinationDataProvider(instance);
			}
		}
		return instance;
	}

	/**
	 * Sets the connection properties of the given destination from the system description: a direct connection
	 * to an application server or a connection through a message server (logon balancing), the logon data and, if
	 * enabled, SNC.
	 */
	public synchronized void setPropertiesFromSystemDescription(String destinationName,
			AbapSystemDescription description, GlobalSapSystemConnectionOption globalSapOption)
			throws RepositoryException {
		Properties properties = new Properties();
		if (description.isDirectConnection()) {
			putIfNotEmpty(properties, JCO_ASHOST, description.jcoAshost);
			putIfNotEmpty(properties, JCO_SYSNR, description.jcoSysnr);
		} else {
			if (StringUtils.isEmpty(description.jcoMshost)) {
				throw new RepositoryException("Neither an application server nor a message server is configured for "
						+ "the SAP connection " + destinationName);
			}
			putIfNotEmpty(properties, JCO_MSHOST, description.jcoMshost);
			putIfNotEmpty(properties, JCO_MSSERV, description.jcoMsserv);
			putIfNotEmpty(properties, JCO_GROUP, description.jcoGroup);
		}
		putIfNotEmpty(properties, JCO_SAPROUTER, description.jcoSaprouter);
		putIfNotEmpty(properties, JCO_CLIENT, description.jcoClient);

		if (description.isPasswordLogon()) {
			putIfNotEmpty(properties, JCO_USER, description.jcoUser);
			putIfNotEmpty(properties, JCO_PASSWD, description.jcoPasswd);
		}
		if (description.isSncEnabled) {
			properties.setProperty(JCO_SNC_MODE, "1");
			putIfNotEmpty(properties, JCO_SNC_PARTNERNAME, description.jcoSncPartnername);
			putIfNotEmpty(properties, JCO_SNC_MYNAME, description.jcoSncMyname);
			properties.setProperty(JCO_SNC_SSO, description.isSsoEnabledForSnc ? "1" : "0");
			if (globalSapOption != null) {
				putIfNotEmpty(properties, JCO_SNC_LIBRARY, globalSapOption.jcoSncLibrary);
			}
		}

		Properties previous = propertiesByDestination.put(destinationName, properties);
		if (eventListener != null && previous != null && !previous.equals(properties)) {
			eventListener.updated(destinationName);
		}
	}

	/** Sets the property if the value is not empty. */
	private static void putIfNotEmpty(Properties properties, String key, String value) {
		if (!StringUtils.isEmpty(value)) {
			properties.setProperty(key, value.trim());
		}
	}

	/** {@inheritDoc} */
	@Override
	public synchronized Properties getDestinationProperties(String destinationName) {
		Properties properties = propertiesByDestination.get(destinationName);
		if (properties == null) {
			return null;
		}
		Properties copy = new Properties();
		copy.putAll(properties);
		return copy;
	}

	/** {@inheritDoc} */
	@Override
	public boolean supportsEvents() {
		return true;
	}

	/** {@inheritDoc} */
	@Override
	public synchronized void setDestinationDataEventListener(DestinationDataEventListener listener) {
		eventListener = listener;
	}
}
