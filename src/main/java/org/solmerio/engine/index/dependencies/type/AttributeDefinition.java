package org.solmerio.engine.index.dependencies.type;

import eu.galriro.check.framework.scanner.ETokenType;

import java.io.Serializable;
import java.util.List;
import java.util.Objects;

import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.UnmodifiableList;

/** An attribute (field) of a {@link Type}: its name and, if known, its type and modifiers. */
public class AttributeDefinition implements Serializable {

	/** Serial Version UID */
	private static final long serialVersionUID = 1L;

	/** The name of the attribute. */
	public final String name;

	/** The textual type of the attribute, may be null if unknown. */
	private final String type;

	/** The modifiers of the attribute. */
	public final UnmodifiableList<ETokenType> modifiers;

	/** Creates an attribute of which only the name is known. */
	public AttributeDefinition(String name) {
		this(name, null, CollectionUtils.emptyList());
	}

	/** Constructor. */
	public AttributeDefinition(String name, String type, List<ETokenType> modifiers) {
		this.name = name;
		this.type = type;
		this.modifiers = CollectionUtils.asUnmodifiable(modifiers);
	}

	/** Returns the textual type of the attribute, may be null if unknown. */
	public String getType() {
		return type;
	}

	/** {@inheritDoc} */
	@Override
	public int hashCode() {
		return Objects.hash(name, type, modifiers);
	}

	/** {@inheritDoc} */
	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null || getClass() != obj.getClass()) {
			return false;
		}
		AttributeDefinition other = (AttributeDefinition) obj;
		return Objects.equals(name, other.name) && Objects.equals(type, other.type)
				&& Objects.equals(modifiers, other.modifiers);
	}

	/** {@inheritDoc} */
	@Override
	public String toString() {
		return name;
	}
}
