package org.solmerio.engine.service.permissions.roles;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.Set;

import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.js_export.ExportAsType;
import org.solmerio.lib.commons.js_export.ExportToJavaScript;

/**
 * Base role implementation. This provides the basic information of a role, such
 * as its {@link #readableName}, {@link #description} and its {@link #permissions}.
 * <p>
 * Note: An instance of this class must never be modified once provided to the
 * client.
 * 
 * @param <T>
 *            Permission type.
 */
@ExportToJavaScript
public abstract class RoleBase<T> implements IRole<T>, Serializable {

	/** Generated. */
	private static final long serialVersionUID = 1L;

	/** Property name of {@link #readableName}. */
	protected static final String READABLE_NAME_PROPERTY = "readableName";

	/** Property name of {@link #description}. */
	protected static final String DESCRIPTION_PROPERTY = "description";

	/** Property name of {@link #permissions}. */
	protected static final String PERMISSIONS_PROPERTY = "permissions";

	/** Property name of {@link #isMutable}. */
	protected static final String IS_MUTABLE_PROPERTY = "isMutable";

	/** See {@link #getReadableName()}. */
	@JsonProperty(READABLE_NAME_PROPERTY)
	private final String readableName;

	/** See {@link #getDescription()}. */
	@JsonProperty(DESCRIPTION_PROPERTY)
	private final String description;

	/** See {@link #getPermissions()}. */
	@JsonProperty(PERMISSIONS_PROPERTY)
	@ExportAsType("!Array<string>")
	private final Set<T> permissions;

	/** See {@link #isMutable()}. */
	@JsonProperty(IS_MUTABLE_PROPERTY)
	private final boolean isMutable;

	/** Constructor. Roles created this way are mutable. */
	protected RoleBase(String readableName, String description, Set<T> permissions) {
		// Every constructor without an explicit flag ends here, so only the deserialization path
		// can create immutable roles.
		this(readableName, description, true, permissions);
	}

	/** Constructor. */
	protected RoleBase(String readableName, String description, boolean isMutable, Set<T> permissions) {
		this.readableName = readableName;
		this.description = description;
		// The set is stored by reference; instances handed to the client must not be changed
		// afterwards, including through this set.
		this.permissions = permissions;
		this.isMutable = isMutable;
	}

	/** Constructor. */
	protected RoleBase(String readableName, String description, T[] permissions) {
		// Duplicate permissions in the array collapse into one set entry.
		this(readableName, description, CollectionUtils.asHashSet(permissions));
	}

	/** {@inheritDoc} */
	@Override
	public String getReadableName() {
		return readableName;
	}

	/** {@inheritDoc} */
	@Override
	public String getDescription() {
		return description;
	}

	/** {@inheritDoc} */
	@Override
	public Set<T> getPermissions() {
		// The stored set itself is returned, so modifying it changes the role.
		return permissions;
	}

	/**
	 * Returns the {@link #getReadableName()}
	 */
	@Override
	public String toString() {
		// Goes through the getter so subclasses that override it also change the string form.
		return getReadableName();
	}

	/**
	 * Defines if the role is mutable.
	 */
	@Override
	public boolean isMutable() {
		return isMutable;
	}
}
