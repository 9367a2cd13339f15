package org.solmerio.engine.service.option;

import java.util.List;
import java.util.Map;

import org.solmerio.engine.commons.util.JsonUtils;
import org.solmerio.engine.index.option.IOptionWithStorageAwareValidation;
import org.solmerio.engine.index.option.OptionDescriptor;
import org.solmerio.engine.index.option.OptionIndexBase;
import org.solmerio.engine.index.option.OptionRegistryBase;
import org.solmerio.engine.index.option.PasswordOptionUtils;
import org.solmerio.engine.index.option.ScheduleOptionUtils;
import org.solmerio.engine.index.shared.IOption;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.base.SolmeRioServiceBase;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDocs;
import org.solmerio.engine.service.doc.ASolmeRioServiceParameterDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceParameterDocs;
import org.solmerio.engine.service.error.BadRequestException;
import org.solmerio.engine.service.error.InternalServiceException;
import org.solmerio.engine.service.error.MethodNotSupportedException;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.error.ServiceNotFoundException;
import org.solmerio.engine.service.shared.EHttpMethod;
import org.solmerio.engine.service.shared.EMimeType;
import org.solmerio.lib.commons.collections.ImmutablePair;
import org.solmerio.lib.commons.collections.Pair;

/**
 * Manages a set of options.
 */
@ASolmeRioServiceDoc(description = "Manages a set of options.")
@ASolmeRioServiceMethodDocs({
		@ASolmeRioServiceMethodDoc(method = EHttpMethod.GET, returnValue = "List"
				+ "<OptionDescriptor>|Map<String, IOption>|IOption", description = "If no target is given, returns the option schema in the form of a list of option descriptors. If a target is given, it's first component (separated by ':') is treated as a category and a container of stored IOptions for that container is returned.") ,
		@ASolmeRioServiceMethodDoc(method = EHttpMethod.PUT, returnValue = "the string 'success' or a message describing the error", description = "Sets the IOption that was given in the request body for the category given as the request target."),
		@ASolmeRioServiceMethodDoc(method = EHttpMethod.DELETE, returnValue = "the string 'success'", description = "Removes an IOption for the category given as the request target.") })
@ASolmeRioServiceParameterDocs({
		@ASolmeRioServiceParameterDoc(name = "name", methods = EHttpMethod.GET, required = false, description = "If given, causes the service to return only the IOption stored under the given option name. For multi options, a selector part must be given in order to retrieve one entry from the option set. If an unknown selector part is given, the default for that option is returned. If only the multipart option name is given, null is returned."),
		@ASolmeRioServiceParameterDoc(name = "name", methods = {
				EHttpMethod.PUT, EHttpMethod.DELETE }, required = true, description = "The name of the option to modify."),
		@ASolmeRioServiceParameterDoc(name = OptionServiceBase.SAVING_BEHAVIOUR_PARAMETER, methods = {
				EHttpMethod.PUT }, required = false, description = "If false, values of settings are not saved when validation fails, "
						+ "otherwise, validation process is by-passed and settings are saved anyway. Defaults to false.")
})
public abstract class OptionServiceBase extends SolmeRioServiceBase {

	/** The option name parameter. */
	protected static final String NAME_PARAMETER = "name";
	/** Saving behaviour parameter key. */
	protected static final String SAVING_BEHAVIOUR_PARAMETER = "saveIfValidationFails";

	/** The option registry. */
	private final OptionRegistryBase registry;

	/** Constructor. */
	public OptionServiceBase(OptionRegistryBase registry) {
		// One registry holds both the descriptors and the stored values for every category this
		// service handles.
		this.registry = registry;
	}

	/** {@inheritDoc} */
	@Override
	public HttpResult process(HttpQuery query) throws ServiceException,
			StorageException {
		// The request target is used directly as the option category, and an empty target means
		// the schema is requested.
		String optionCategory = query.getTarget();

		return process(query, optionCategory);
	}

	/** Process the query for the given option category. */
	protected HttpResult process(HttpQuery query, String optionCategory)
			throws StorageException, ServiceException {
		String optionName = query.getStringParameter(NAME_PARAMETER);
		// The same flag controls two things: whether parsing validates the option, and whether the
		// write or delete goes ahead despite errors from the permission checks.
		boolean saveIfValidationFails = query
				.getBooleanParameter(SAVING_BEHAVIOUR_PARAMETER);

		OptionIndexBase index = openOptionIndex();

		switch (query.getMethod()) {
		case GET:
			return processGet(query, optionCategory, optionName, index);
		case PUT:
			return processPut(query, optionCategory, optionName, saveIfValidationFails, index);
		case DELETE:
			// Category and option name are checked first, and an empty category or missing name
			// throws before any deletion happens.
			List<String> deleteValidationErrors = checkModificationParameters(
					query, optionCategory, optionName);
			// only validate for user if save if validationfails is set to false
			if (saveIfValidationFails || deleteValidationErrors.isEmpty()) {
				return deleteOption(optionCategory, optionName, index);
			} else {
				return serializeObjectToHttp(deleteValidationErrors, query);
			}
		default:
			throw new MethodNotSupportedException(query);
		}
	}

	/** Process a PUT query for the given option category. */
	protected HttpResult processPut(HttpQuery query, String optionCategory, String optionName, boolean saveIfValidationFails, OptionIndexBase index) throws ServiceException, StorageException {
		// The checks run before parsing, so a bad category, a missing name or missing permissions
		// fails the request even when the value would be rejected anyway.
		List<String> validationErrors = checkModificationParameters(query,
				optionCategory, optionName);

		Pair<String, String> optionNameAndSelector = OptionRegistryBase
				.extractOptionNameAndSelector(optionName);

		OptionDescriptor descriptor = registry
				.getOptionDescriptor(optionNameAndSelector.getFirst());
		// An unknown base name is reported as a bad request, before any stored value is read.
		if (descriptor == null) {
			throw new BadRequestException("No descriptor for option " +
					optionNameAndSelector.getFirst() + " found!");
		}
		// The existing option stays null when no value is stored, and null is then passed on both
		// to unmaskPasswords and to the comparison below.
		IOption existingOption = null;
		if (registry.containsOptionValue(optionCategory, optionNameAndSelector.getFirst(),
				optionNameAndSelector.getSecond(), index)) {
			existingOption = registry.getOption(optionCategory, optionNameAndSelector.getFirst(),
					optionNameAndSelector.getSecond(), descriptor.getOptionClass(), index);
		}
		try {
			IOption newOption = parseOption(saveIfValidationFails, query, descriptor, existingOption);
			// Options are compared by their JSON form, so a request that stores nothing new
			// returns success without writing.
			if (JsonUtils.serializeToJSON(newOption).equals(JsonUtils.serializeToJSON(existingOption))) {
				return createSuccessResult();
			}
			// only validate for user if save if validationfails is set to false
			if (saveIfValidationFails || validationErrors.isEmpty()) {
				registry.putOption(optionCategory, optionNameAndSelector.getFirst(), optionNameAndSelector.getSecond(),
						newOption, index);
			} else {
				return serializeObjectToHttp(validationErrors, query);
			}
		} catch (OptionParsingException e) {
			// Parsing and validation failures come back as a plain-text message instead of an
			// error status.
			return new HttpResult(EMimeType.PLAIN, e.getMessage());
		}
		return createSuccessResult();
	}

	/** Returns the open and loaded option index. */
	protected abstract OptionIndexBase openOptionIndex()
			throws StorageException;

	/** Handle HTTP GET with the given parameters. */
	private HttpResult processGet(HttpQuery query, String optionCategory,
			String optionName, OptionIndexBase index) throws StorageException, ServiceException {
		// An empty category means the schema request, so the category checks are skipped on this
		// path.
		if (optionCategory.isEmpty()) {
			return getOptionsSchema(query);
		}

		// This runs before any option is read, so a failed precondition stops the request before
		// data is returned.
		checkReadPermissionsAndPreconditions(optionCategory, query, optionName);

		if (optionName != null) {
			return serializeObjectToHttp(getSingleOption(optionCategory,
					optionName, index, registry), query);
		}
		return getOptions(optionCategory, query, index);
	}

	/** Handle HTTP GET without a category. */
	private HttpResult getOptionsSchema(HttpQuery query)
			throws StorageException, ServiceException {
		checkSchemaPermissionsAndPreconditions(query);

		return serializeObjectToHttp(registry.getOptionDescriptors(), query);
	}

	/** Check pre-conditions for and permissions on GET with no category. */
	protected abstract void checkSchemaPermissionsAndPreconditions(
			HttpQuery query) throws ServiceException, StorageException;

	/**
	 * Check pre-conditions for and permissions on GET with a category. The
	 * method must throw an exception if the preconditions for the given option
	 * category are not met.
	 */
	protected abstract void checkReadPermissionsAndPreconditions(
			String optionCategory, HttpQuery query, String optionName)
			throws ServiceException, StorageException;

	/**
	 * Get a single option.
	 */
	public static IOption getSingleOption(String optionCategory,
			String optionName, OptionIndexBase index,
			OptionRegistryBase registry) throws StorageException, ServiceException {
		Pair<String, String> optionNameAndSelector = OptionRegistryBase
				.extractOptionNameAndSelector(optionName);
		OptionDescriptor descriptor = registry
				.getOptionDescriptor(optionNameAndSelector.getFirst());
		if (descriptor == null) {
			// On GET an unknown option name is reported as not found, while PUT reports it as a
			// bad request.
			throw new ServiceNotFoundException("Unknown option name: " + optionNameAndSelector.getFirst());
		}
		IOption option = registry.getOption(optionCategory, optionNameAndSelector.getFirst(),
				optionNameAndSelector.getSecond(), descriptor.getOptionClass(), index);
		// Passwords are masked before the option leaves the service. The stored value is left as
		// it is only if the registry hands back a separate instance.
		PasswordOptionUtils.maskPasswords(option);
		return option;
	}

	/** Get all options stored for the given category. */
	private HttpResult getOptions(String optionCategory, HttpQuery query, OptionIndexBase index) throws StorageException {
		Map<String, IOption> options = registry.getOptions(optionCategory, index);
		for (IOption option : options.values()) {
			// Every option in the category is masked, as for a single option.
			PasswordOptionUtils.maskPasswords(option);
		}
		return serializeObjectToHttp(options, query);
	}

	/**
	 * Check the provided parameters for option modification. Throws exceptions
	 * if the parameters are invalid.
	 *
	 * If no exceptions are thrown, this returns a list of detailed validation
	 * errors, which is empty if no errors were encountered.
	 */
	protected List<String> checkModificationParameters(HttpQuery query,
			String optionCategory, String optionName)
					throws InternalServiceException, ServiceException,
					StorageException {
		// An empty category is rejected here because, for GET, an empty category selects the
		// schema, which makes no sense for a write.
		if (optionCategory.isEmpty()) {
			throw new InternalServiceException("No valid option category given.");
		}
		if (optionName == null) {
			throw new InternalServiceException("No option name given.");
		}

		return checkWritePermissionsAndPreconditions(optionCategory, query, optionName);
	}

	/**
	 * Check the permissions and pre-conditions for editing the options.
	 *
	 * @throws InternalServiceException
	 *             if the parameters are invalid.
	 * @throws StorageException
	 *             if the required information cannot be found in the index.
	 * @throws ServiceException
	 *             if the preconditions for the given option category are not
	 *             met.
	 * @return a list of validation problems. May be empty.
	 */
	protected abstract List<String> checkWritePermissionsAndPreconditions(String optionCategory,
			HttpQuery query, String optionName)
					throws ServiceException, StorageException;

	/**
	 * @param saveIfValidationFails
	 *            if true, newly parsed options won't get validated
	 */
	private IOption parseOption(boolean saveIfValidationFails, HttpQuery query, OptionDescriptor descriptor, IOption existingOption) throws OptionParsingException, StorageException {
		IOption option;
		try {
			option = parseObjectFromHttp(query, descriptor.getOptionClass());
		} catch (ServiceException e) {
			throw new OptionParsingException("Could not process option: " + e.getMessage(), e);
		}
		// The schedule check runs even when the caller asked to skip validation.
		String scheduleParsingError = ScheduleOptionUtils.validateScheduleOptions(option);
		if (scheduleParsingError != null) {
			throw new OptionParsingException(scheduleParsingError);
		}
		// Masked password fields from the client are restored from the stored option first, so the
		// comparison and the validation see the real values.
		PasswordOptionUtils.unmaskPasswords(option, existingOption);
		if (!saveIfValidationFails) {
			String validationError = option.validate();
			// The storage-aware check runs only when the plain validate() passed, so the first
			// error found is the one reported.
			if (validationError == null && option instanceof IOptionWithStorageAwareValidation) {
				validationError = ((IOptionWithStorageAwareValidation) option).validate(getServiceInfo());
			}
			if (validationError != null) {
				throw new OptionParsingException("Invalid option value: " + validationError);
			}
		}
		return option;
	}

	/** Remove the option with the given request. */
	private HttpResult deleteOption(String optionCategory, String optionName, OptionIndexBase index)
			throws StorageException {
		Pair<String, String> optionNameAndSelector = OptionRegistryBase
				.extractOptionNameAndSelector(optionName);

		return removeOptionFromRegistry(optionCategory,
				optionNameAndSelector, index);
	}

	/** Remove the option with the given name and selector. */
	private HttpResult removeOptionFromRegistry(String optionCategory,
			ImmutablePair<String, String> optionNameAndSelector, OptionIndexBase index) throws StorageException {
		registry.removeOption(optionCategory, optionNameAndSelector.getFirst(),
				optionNameAndSelector.getSecond(), index);
		return createSuccessResult();
	}

	/**
	 * Exception thrown if parsing fails.
	 */
	private static class OptionParsingException extends Exception {
		/** version UID. */
		private static final long serialVersionUID = 1L;

		/** Creates a new instance with detail string of related exception. */
		public OptionParsingException(String message) {
			super(message);
		}

		/**
		 * Creates a new instance with detail string and related exception.
		 */
		public OptionParsingException(String message, Throwable cause) {
			super(message, cause);
		}
	}
}
