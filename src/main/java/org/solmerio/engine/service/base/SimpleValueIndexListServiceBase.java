package org.solmerio.engine.service.base;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.permissions.UnauthorizedException;

/**
 * Base class for project services that manage the elements of a value index with one simple
 * permission model: reading needs read access to the current project, while creating, changing and
 * deleting are all guarded by {@link #checkEditPermissions()}. Elements carry no permissions of
 * their own.
 *
 * @param <T>
 *            Type that is serialized by this service.
 */
public abstract class SimpleValueIndexListServiceBase<T> extends ValueIndexListServiceBase<T> {

	/** Constructor. */
	protected SimpleValueIndexListServiceBase(Class<T> elementClass) {
		super(elementClass);
	}

	/** Checks that the current user may create, change and delete elements. */
	protected abstract void checkEditPermissions() throws StorageException, UnauthorizedException;

	/** {@inheritDoc} */
	@Override
	protected void checkGetAllPermissions() throws StorageException, ServiceException {
		getPermissions().checkReadCurrentProject();
	}

	/** {@inheritDoc} */
	@Override
	protected void checkGetPermissions(T element) throws StorageException, ServiceException {
		getPermissions().checkReadCurrentProject();
	}

	/** {@inheritDoc} */
	@Override
	protected void checkDeletePermissions(T element) throws StorageException, ServiceException {
		checkEditPermissions();
	}

	/** {@inheritDoc} */
	@Override
	protected void checkEditPermissions(T element) throws StorageException, ServiceException {
		checkEditPermissions();
	}

	/** {@inheritDoc} */
	@Override
	protected void checkCreatePermissions() throws StorageException, ServiceException {
		checkEditPermissions();
	}

	/** {@inheritDoc} Elements of a simple list have no permissions of their own. */
	@Override
	protected void createPermissions(T element) {
		// nothing to set up
	}
}
