package org.solmerio.lib.commons.xml;

import java.util.EnumMap;

/**
 * Resolves the XML names of the attributes of an attribute enum for an {@link XMLReader}: each
 * enum constant stands for the attribute named by the constant's name in lower case (e.g.
 * {@code NAME} for {@code name}).
 *
 * @param <A>
 *            the enum of attribute names
 */
public class LowercaseResolver<A extends Enum<A>> {

	/** The XML name of each constant of the attribute enum. */
	private final EnumMap<A, String> attributeNames;

	/** Constructor. */
	public LowercaseResolver(Class<A> attributeClass) {
		attributeNames = new EnumMap<>(attributeClass);
		for (A attribute : attributeClass.getEnumConstants()) {
			attributeNames.put(attribute, attribute.name().toLowerCase());
		}
	}

	/** Returns the XML name of the attribute. */
	public String resolveAttributeName(A attribute) {
		return attributeNames.get(attribute);
	}
}
