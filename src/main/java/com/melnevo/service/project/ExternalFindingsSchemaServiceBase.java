/*
 * Adapts the generic element-list service to the external findings schema. Every read, list,
 * create, edit and delete check requires the same edit-schema permission, and no per-element
 * permissions are created. Subclasses implement three hooks: lookup by name, the full list, and
 * the name of an element. The base derives single lookup, the name array and the element array
 * from these hooks.
 */
package com.melnevo.service.project;

import java.util.List;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.base.ElementListServiceBase;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.permissions.UnauthorizedException;
import org.solmerio.lib.commons.collections.CollectionUtils;

/** Base class for services working with external analysis groups/descriptions */
public abstract class ExternalFindingsSchemaServiceBase<T> extends ElementListServiceBase<T> {

	/** Ctor */
	public ExternalFindingsSchemaServiceBase(Class<T> elementClass) {
		// The element class is kept by the parent and later used to build typed arrays.
		super(elementClass);

	}

	@Override
	protected void checkGetAllPermissions() throws UnauthorizedException {
		// One global permission gates all operations, so holding it grants reading as well as
		// writing.
		getPermissions().checkEditExternalFindingsSchema();
	}

	@Override
	protected void checkGetPermissions(T element) throws UnauthorizedException {
		getPermissions().checkEditExternalFindingsSchema();
	}

	@Override
	protected void checkDeletePermissions(T element) throws UnauthorizedException {
		getPermissions().checkEditExternalFindingsSchema();
	}

	@Override
	protected void checkEditPermissions(T oldElement) throws UnauthorizedException {
		getPermissions().checkEditExternalFindingsSchema();
	}

	@Override
	protected void checkCreatePermissions() throws UnauthorizedException {
		getPermissions().checkEditExternalFindingsSchema();
	}

	/**
	 * New elements get no permission entries because access depends only on the global permission.
	 */
	@Override
	protected void createPermissions(T newElement) {
		// Nothing to do here
	}

	@Override
	protected T getElement(String elementName, HttpQuery query) throws StorageException {
		// The query is ignored; lookup is by name alone.
		return getElementFromIndex(elementName);
	}

	@Override
	protected String[] listElementNames() throws StorageException {
		// The names come out in the same order as the index returns the elements.
		List<T> descriptions = getAllElementsFromIndex();

		int length = descriptions.size();
		String[] names = new String[length];

		for (int i = 0; i < length; i++) {
			names[i] = getName(descriptions.get(i));
		}

		return names;
	}

	@Override
	protected T[] listElements() throws StorageException {
		// The element class is needed because a generic T[] cannot be created directly.
		return CollectionUtils.toArray(getAllElementsFromIndex(), elementClass);
	}

	/** Returns the element with the given name from the index. */
	protected abstract T getElementFromIndex(String elementName) throws StorageException;

	/** Returns all elements of the type from the index. */
	protected abstract List<T> getAllElementsFromIndex() throws StorageException;

	/** Returns the name for the given element. */
	protected abstract String getName(T element);

}
