package org.solmerio.engine.index.configuration.model;

/**
 * Behaviour for retrieving and storing the value wrapped by a config option
 * descriptor.
 */
public interface IConfigOptionDescriptorBehaviour {
	
	/**
	 * Retrieves the value of the wrapped type.
	 */
	Object retrieveValue();
	
	/**
	 * Stores the value of the wrapped type.
	 */
	void storeValue(Object value);
	
	/**
	 * @return a String representation of the type name, used for the UI.
	 */
	String getTypeName();

}
