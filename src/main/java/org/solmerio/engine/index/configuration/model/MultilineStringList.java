package org.solmerio.engine.index.configuration.model;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * A list of strings. Can be used as type for Tool Config values to indicate the
 * value should be rendered as multiple lines in documentation, one entry per
 * line.
 */
public class MultilineStringList extends ArrayList<String> {

	/**
	 * The serialization version ID of this class.
	 * 
	 * @see Serializable
	 */
	private static final long serialVersionUID = 1L;

	/** Creates new list from string varargs */
	public MultilineStringList(String... strings) {
		// No varargs means an empty list; a null array throws NullPointerException from
		// Arrays.asList.
		addAll(Arrays.asList(strings));
	}

}
