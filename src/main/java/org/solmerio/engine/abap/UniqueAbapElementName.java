package org.solmerio.engine.abap;

import com.google.common.base.Preconditions;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.resource.util.UniformPathUtils;

/**
 * Tuple type containing an object name and an object type. When different ABAP
 * object types have the same object name they can be distinguished by using
 * this type.
 */
public class UniqueAbapElementName {

	/** Logger instance */
	private static final Logger LOGGER = LogManager.getLogger();

	/** Separator between object name and object type in the unique name */
	public static final char OBJECT_NAME_SEPARATOR = '@';

	/** The object's name */
	private final String objectName;

	/** The type of the object */
	private final EAbapObjectType objectType;

	/** String identifying the object's type */
	private final String objectTypeString;

	/** Identify an element from an ABAP specific resource path */
	public static UniqueAbapElementName of(String path) {
		try {
			return new ParsedAbapElementPath(path, false).getElementName();
		} catch (SolmeRioException e) {
			/*
			 * Instead of failing, fall back to a program element identified
			 * only by the element name of the path.
			 */
			LOGGER.error("Not a valid ABAP element path: "
					+ path
					+ ". Will create a PROG element.", e);
			// The fallback always uses type PROG, so an unparsable path never makes this method
			// throw.
			return new UniqueAbapElementName(
					UniformPathUtils.getElementName(path), EAbapObjectType.PROG);
		}
	}

	/** Standard constructor */
	public UniqueAbapElementName(String objectName, EAbapObjectType objectType,
			String objectTypeString) {
		Preconditions.checkNotNull(objectName);
		Preconditions.checkNotNull(objectType);
		// Without a type string an UNKNOWN element could not be compared or named, so it is
		// rejected at construction.
		Preconditions.checkArgument(
				objectType != EAbapObjectType.UNKNOWN
						|| objectTypeString != null,
				"The object type string must be given in case the type of the ABAP object is not known to Melnevo.");

		// The name is stored upper-cased, so "zfoo" and "ZFOO" give equal elements; the type
		// string keeps its case here and is upper-cased only when read.
		this.objectName = objectName.toUpperCase();
		this.objectType = objectType;
		this.objectTypeString = objectTypeString;
	}

	/** Constructor for known object types */
	public UniqueAbapElementName(String objectName, EAbapObjectType objectType) {
		this(objectName, objectType, null);
	}

	/** {@inheritDoc} */
	@Override
	public int hashCode() {
		// The type string is left out of the hash, so elements of distinct unknown types share a
		// hash but still compare unequal, which keeps the equals/hashCode contract.
		return objectType.hashCode() + 31 * objectName.hashCode();
	}

	/** {@inheritDoc} */
	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof UniqueAbapElementName)) {
			return false;
		}
		UniqueAbapElementName other = (UniqueAbapElementName) obj;
		// For UNKNOWN types the type string also takes part, since the enum alone cannot tell
		// those elements apart; the constructor guarantees it is non-null in that case.
		return objectType == other.objectType
				&& objectName.equals(other.objectName)
				&& (objectType != EAbapObjectType.UNKNOWN
						|| objectTypeString.equals(other.objectTypeString));
	}

	/** Returns the object name */
	public String getObjectName() {
		return objectName;
	}

	/** Returns the object type */
	public EAbapObjectType getObjectType() {
		return objectType;
	}

	/** Returns the object type string */
	public String getObjectTypeName() {
		if (getObjectType() == EAbapObjectType.UNKNOWN) {
			return objectTypeString.toUpperCase();
		}

		return objectType.name();
	}

	/**
	 * Returns the unique name of the object as it can be used in an URI
	 * fragment.
	 */
	public String getUniqueName() {
		// Uses the type name, so for UNKNOWN elements the type string is part of the unique name,
		// e.g. "ZFOO@XYZ".
		return objectName + OBJECT_NAME_SEPARATOR + getObjectTypeName();
	}

	/** {@inheritDoc} */
	@Override
	public String toString() {
		return getUniqueName();
	}
}
