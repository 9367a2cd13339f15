package org.solmerio.engine.index.iec;

import org.solmerio.engine.index.shared.element_details.TokenElementDetailBase;

/**
 * Marks an element as holding either Structured Text code or a data types worksheet; only the two
 * shared constants exist.
 */
public class STFileType extends TokenElementDetailBase {

	private static final long serialVersionUID = 1L;

	/**
	 * used to differentiate elements containing structured text and data types
	 */
	private enum EFileTypes {
		/** the element contains structured text source code */
		CODE_FILE,
		/** the element contains data types belonging to a project */
		TYPES_FILE;
	}

	private EFileTypes				type;
	
	private STFileType (EFileTypes type) {
		this.type = type;
	}

	/** Used for elements with Structured Text source code */
	public static final STFileType	CODE  = new STFileType(EFileTypes.CODE_FILE);
	/** Used for elements containing data types */
	public static final STFileType	TYPES = new STFileType(EFileTypes.TYPES_FILE);

	@Override
	public boolean equals(Object obj) {
		// Equality goes by the wrapped enum value alone, so a deserialized instance still equals
		// CODE or TYPES.
		return (obj instanceof STFileType) && (((STFileType) obj).type.equals(this.type));
	}

	@Override
	public int hashCode() {
		// Hashes the enum constant, matching equals so that equal instances land in the same
		// bucket.
		return type.hashCode();
	}
}
