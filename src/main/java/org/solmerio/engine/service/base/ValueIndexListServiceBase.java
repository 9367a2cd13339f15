package org.solmerio.engine.service.base;

import org.solmerio.engine.persistence.index.IStringKeyIndex;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.lib.commons.collections.CollectionUtils;

/**
 * Base class for element list services that delegate to a string key index ({@link IStringKeyIndex}) as storage mechanism.
 * 
 * @param <T>
 *            Type that is serialized by this service.
 */
public abstract class ValueIndexListServiceBase<T> extends ElementListServiceBase<T> {

	/** Constructor */
	protected ValueIndexListServiceBase(Class<T> elementClass) {
		super(elementClass);
	}

	/** {@inheritDoc} */
	@Override
	protected T getElement(String elementName, HttpQuery query) throws StorageException {
		// The element name is the index key. getIndex() is called on every access, so each
		// operation uses whatever index the subclass returns at that moment.
		return getIndex().getValue(elementName);
	}

	/** {@inheritDoc} */
	@Override
	protected String[] listElementNames() throws StorageException {
		// Names are the index keys. Because generics are erased, the explicit String.class is
		// needed to build a typed array.
		return CollectionUtils.toArray(getIndex().getAllKeys(), String.class);
	}

	/** {@inheritDoc} */
	@Override
	protected T[] listElements() throws StorageException {
		// Values are the second element of each key/value entry. elementClass supplies the runtime
		// type the array needs, since T is erased.
		return CollectionUtils.toArray(getIndex().getAllEntries().extractSecondList(), elementClass);
	}

	/** {@inheritDoc} */
	@Override
	protected void deleteElement(T element, HttpQuery query) throws StorageException {
		getIndex().removeValue(getElementKey(element));
	}

	/** {@inheritDoc} */
	@Override
	protected void updateElement(T currentElement, T newElement, HttpQuery query)
			throws StorageException, ServiceException {
		// A renamed element is stored under its new key, so the old key is removed first.
		getIndex().removeValue(getElementKey(currentElement));
		putElement(getElementKey(newElement), newElement);
	}

	/** {@inheritDoc} */
	@Override
	protected void createElement(T newElement, HttpQuery query) throws StorageException, ServiceException {
		putElement(getElementKey(newElement), newElement);
	}

	/** Stores the element under the given name. */
	protected void putElement(String elementName, T element) throws StorageException, ServiceException {
		// Writes go straight to the index under the element name, with no extra checks here.
		getIndex().setValue(elementName, element);
	}

	/** Returns the key under which the given element is stored in the index. */
	protected abstract String getElementKey(T element);

	/** Returns the value index this service is based on. */
	protected abstract IStringKeyIndex<T> getIndex() throws StorageException;

}
