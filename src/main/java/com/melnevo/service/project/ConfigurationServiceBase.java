package com.melnevo.service.project;

import java.util.Optional;

import org.solmerio.engine.core.driver.specification.SpecificationLoader;
import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.configuration.instance.NamedConfigurableObjectBase;
import org.solmerio.engine.index.core.trigger.TriggerCompilationException;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.base.ValueIndexListServiceBase;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.error.InternalServiceException;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.permissions.UnauthorizedException;
import org.solmerio.engine.service.permissions.roles.EBasicPermission;
import org.solmerio.engine.service.permissions.roles.EBasicPermissionScope;
import org.solmerio.engine.service.shared.EMimeType;

/** Base class for services dealing with analysis configurations, such as {@link AnalysisProfile}s. */
public abstract class ConfigurationServiceBase<T extends NamedConfigurableObjectBase>
        extends ValueIndexListServiceBase<T> {

	/** Constructor. */
	public ConfigurationServiceBase(Class<T> elementClass) {
		super(elementClass);
	}

	/**
	 * Update a configuration element. If validation fails, we return an error result with the validation message (instead
	 * of just throwing an exception, so that users can understand the cause).
	 */
	@Override
	protected HttpResult elementUpdateQuery(T currentElement, T newElement, HttpQuery query)
			throws StorageException, ServiceException {
		Optional<HttpResult> maybeError = validateAndMaybeGetErrorResult(newElement);
		if (maybeError.isPresent()) {
			return maybeError.get();
		}

		return super.elementUpdateQuery(currentElement, newElement, query);
	}

	/**
	 * Create a configuration element. If validation fails, we return an error result with the validation message
	 * (instead of just throwing an exception, so that users can understand the cause).
	 */
	@Override
	protected HttpResult elementCreateQuery(T newValue, HttpQuery query) throws ServiceException, StorageException {
		Optional<HttpResult> maybeError = validateAndMaybeGetErrorResult(newValue);
		if (maybeError.isPresent()) {
			return maybeError.get();
		}

		return super.elementCreateQuery(newValue, query);
	}

	/**
	 * Validate a new element and return an empty optional if validation succeeded. If there were configuration problems,
	 * an error {@link HttpResult} is built instead.
	 */
	private Optional<HttpResult> validateAndMaybeGetErrorResult(T newValue)
			throws StorageException, ServiceException {
		try {
			validateElement(newValue, getServiceInfo().getSpecificationLoader());
		} catch (ServiceException e) {
			boolean validationError = (e.getCause() instanceof TriggerCompilationException
					|| e.getCause() instanceof ProjectConfigurationException);
			if (validationError) {
				return Optional.of(new HttpResult(EMimeType.PLAIN, e.getMessage()));
			}
			throw e;
		}

		return Optional.empty();
	}

	/** Validate the given element and throw an exception if there were errors. */
	protected abstract void validateElement(T element, SpecificationLoader loader)
			throws StorageException, InternalServiceException;

	/** Return the permission scope for the configuration entity type. */
	protected abstract EBasicPermissionScope getPermissionScope();

	/** For now, we just allow fetching all configuration entries. */
	protected void checkGetAllPermissions() {
		// for now always all users can fetch all elements.
	}

	/** Check view permissions */
	@Override
	protected void checkGetPermissions(T currentValue) throws ServiceException {
		getPermissions().checkBasicPermission(getPermissionScope(), currentValue.getName(), EBasicPermission.VIEW);
	}

	/** Check delete permissions */
	@Override
	protected void checkDeletePermissions(T currentValue) throws ServiceException {
		getPermissions().checkBasicPermission(getPermissionScope(), currentValue.getName(), EBasicPermission.DELETE);
	}

	/** Check edit permissions */
	@Override
	protected void checkEditPermissions(T currentValue) throws ServiceException {
		getPermissions().checkBasicPermission(getPermissionScope(), currentValue.getName(), EBasicPermission.EDIT);
	}

	/** Check create permissions */
	protected void checkCreatePermissions() throws ServiceException {
		getPermissions().checkGlobalPermission(getPermissionScope().createPermission);
	}

	/** Give the current user ownership of the created element */
	@Override
	protected void createPermissions(T newElement) throws StorageException, UnauthorizedException {
		getPermissions().createPermissionModifier()
				.makeCurrentUserOwner(getPermissionScope(), newElement.getName());
	}

}
