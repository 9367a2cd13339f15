package org.solmerio.engine.index.configuration.model;

/**
 * Interface for enums that model connectors which read, import, etc. code from
 * different sources.
 * 
 */
public interface IConnectorEnum<T> extends Comparable<T> {

	/**
	 * Human-readable name. This is the value that is displayed to the user.
	 */
	String getReadableName();

	/**
	 * Returns the relative URL that points to the connector logo image.
	 */
	String getLogoUrl();

	/** Website URL where the user can get more information. */
	String getWebsiteUrl();

	/** User-readable description of the connector including its functionality etc. */
	String getDescription();

	/**
	 * Returns true if this connector is account based, i.e. it needs an
	 * account such as a TFS or SVN account
	 */
	boolean isAccountBased();

	/** Returns the name of the connector constant (implemented by the enum's name()). */
	String name();
}
