package org.solmerio.engine.service.base;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDocs;
import org.solmerio.engine.service.doc.ASolmeRioServiceParameterDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceParameterDocs;
import org.solmerio.engine.service.error.BadRequestException;
import org.solmerio.engine.service.error.MethodNotSupportedException;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.permissions.UnauthorizedException;
import org.solmerio.engine.service.shared.EHttpMethod;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Abstract service to manage a element, which can be listed, modified and
 * deleted.
 */
@ASolmeRioServiceDoc(description = "This service allows to manage a set of elements, i.e. provides list, create, delete, and update operations.")
@ASolmeRioServiceMethodDocs({
		@ASolmeRioServiceMethodDoc(method = EHttpMethod.GET, returnValue = "String[], a list of elements or one element", description = "If this service is called without arguments, the names of all available elements " +
				"are returned. In case the boolean parameter detail is set, all elements are returned." +
				"If the service is followed by a slash and the element name, " +
				"the named element is returned."),
		@ASolmeRioServiceMethodDoc(method = EHttpMethod.DELETE, returnValue = "The string 'success'.", description = "Deletes the element provided as parameter after a slash."),
		@ASolmeRioServiceMethodDoc(method = EHttpMethod.PUT, returnValue = "The string 'success'.", description = "Updates the element provided as parameter after a slash. " +
				"The new element must be provided in the body of the method call. " +
				"If the element with the name did not yet exist, if will be created.") })
@ASolmeRioServiceParameterDocs({
		@ASolmeRioServiceParameterDoc(name = ElementListServiceBase.DETAIL_PARAMETER_NAME, methods = EHttpMethod.GET, description = "The service returns the full element object instead of just the name of the element if this is set to true."),
		@ASolmeRioServiceParameterDoc(name = ElementListServiceBase.EXISTS_PARAMETER_NAME, methods = EHttpMethod.GET, description = "The service returns true if the element with the name form the query target exits.") })
public abstract class ElementListServiceBase<T> extends
		SolmeRioServiceBase {

	/**
	 * Name of the detail parameter.
	 */
	public static final String DETAIL_PARAMETER_NAME = "detail";

	/**
	 * Name of the exists parameter.
	 */
	public static final String EXISTS_PARAMETER_NAME = "exists";

	/** The element type handled by this class instance. */
	protected final Class<T> elementClass;

	/** Constructor. */
	protected ElementListServiceBase(Class<T> elementClass) {
		this.elementClass = elementClass;
	}

	/**
	 * Return the element name, i.e. the target stripped of leading "/".
	 * 
	 * @param query
	 *            the HTTP query
	 * @return the name of the element to handle.
	 */
	protected static String getElementName(HttpQuery query) {
		return StringUtils.stripPrefix(query.getTarget(), "/");
	}

	/** {@inheritDoc} */
	@Override
	public HttpResult process(HttpQuery query) throws ServiceException,
			StorageException {

		EHttpMethod method = query.getMethod();

		String target = query.getTarget();
		// An empty target means the request addresses the collection rather than a single element.
		// Only GET is allowed on the collection.
		if (StringUtils.isEmpty(target)) {
			if (method == EHttpMethod.GET) {
				// Permissions are checked before choosing between the detailed and the name-only
				// listing, so both are covered by the same check.
				checkGetAllPermissions();
				if (query.getBooleanParameter(DETAIL_PARAMETER_NAME)) {
					return elementsGetAllQueryDetailed(query);
				}
				return elementsGetAllQuery(query);
			}
			// DELETE and PUT need an element name, so without a target they are rejected as bad
			// requests.
			throw new BadRequestException(method
					+ " requires a target and no target was set in request.");
		}

		// This strips the leading slash, for example "/foo" becomes "foo".
		String elementName = getElementName(query);

		switch (method) {
		case GET:
			return elementGetQuery(elementName, query);
		case DELETE:
			return handleDeleteQuery(query, elementName);

		case PUT:
			return handlePutQuery(query, elementName);

		default:
			throw new MethodNotSupportedException(query);
		}
	}

	/**
	 * Handle a put to a specific element. This may create or update the
	 * element.
	 */
	private HttpResult handlePutQuery(HttpQuery query, String elementName)
			throws ServiceException, StorageException {
		// The existing element is looked up first. Whether it exists decides between update and
		// create.
		T currentValue = getElement(elementName, query);

		// Empty content is rejected before parsing so the client gets a clearer error message.
		if (query.getContent().isEmpty()) {
			throw new BadRequestException("PUT request with empty content.");
		}

		T newValue = parseElement(query);

		// Updating passes both the old and the new value. Edit permissions are checked against the
		// existing element, not the submitted one.
		if (currentValue != null) {
			return elementUpdateQuery(currentValue, newValue, query);
		}

		return elementCreateQuery(newValue, query);
	}

	/**
	 * Handle a delete on a specific element. This may throw exception if
	 * element does not exist.
	 */
	private HttpResult handleDeleteQuery(HttpQuery query, String elementName)
			throws ServiceException, StorageException {
		T currentValue = getElement(elementName, query);
		// Deleting a missing element is a bad request rather than a silent success.
		if (currentValue == null) {
			throw new BadRequestException("Element doesn't exist: "
					+ elementName);
		}

		return elementDeleteQuery(currentValue, query);
	}

	/** Check permissions for get-all queries. */
	protected abstract void checkGetAllPermissions() throws StorageException,
			ServiceException;

	/** Check permissions for get queries on a specific element. */
	protected abstract void checkGetPermissions(T element)
			throws StorageException, ServiceException;

	/** Check permissions for a delete query. */
	protected abstract void checkDeletePermissions(T element)
			throws StorageException, ServiceException;

	/** Check permissions for an edit query (PUT and not creation). */
	protected abstract void checkEditPermissions(T element)
			throws StorageException, ServiceException;

	/** Check permissions for a create query (PUT and creation). */
	protected abstract void checkCreatePermissions() throws StorageException,
			ServiceException;

	/**
	 * Set the permissions for a newly created element.
	 */
	protected abstract void createPermissions(T element)
			throws StorageException, BadRequestException, UnauthorizedException;

	/**
	 * Handle a get on specific element given by the element name given. If
	 * the exists parameter is set, only whether the element exists is
	 * returned.
	 */
	protected HttpResult elementGetQuery(String elementName, HttpQuery query)
			throws ServiceException, StorageException {
		T element = getElement(elementName, query);
		// The exists check runs before the permission check and reveals only whether the element
		// exists, and it does so without checking get permissions.
		if (query.getBooleanParameter(EXISTS_PARAMETER_NAME)) {
			return serializeObjectToHttp(element != null, query);
		}

		if (element == null) {
			throw new BadRequestException("Resource for " + elementName
					+ " doesn't exist.");
		}

		// Permissions need the loaded element, so the existence check has to come first.
		checkGetPermissions(element);
		return serializeElement(element, query);
	}

	/**
	 * Serialize an element to a String to be used with a detailed return to
	 * the client.
	 */
	protected HttpResult serializeElement(T element, HttpQuery query) {
		return serializeObjectToHttp(element, query);
	}

	/**
	 * Return the element with the given elementName. May return
	 * <code>null</code> if no such element exists.
	 */
	protected abstract T getElement(String elementName, HttpQuery query)
			throws ServiceException, StorageException;

	/**
	 * Handle a get query for all available resources. The names of all
	 * elements will be returned. If the exists parameter is set,
	 * <code>false</code> is returned instead.
	 */
	protected HttpResult elementsGetAllQuery(HttpQuery query)
			throws ServiceException, StorageException {
		if (query.getBooleanParameter(EXISTS_PARAMETER_NAME)) {
			// The collection is not itself an element, so asking whether it exists always yields
			// false.
			return serializeObjectToHttp(false, query);
		}
		return serializeObjectToHttp(listElementNames(), query);
	}

	/**
	 * Handle a detailed get query for all available resources. The service
	 * returns full elements.
	 */
	protected HttpResult elementsGetAllQueryDetailed(HttpQuery query)
			throws ServiceException, StorageException {
		return serializeObjectToHttp(listElements(), query);
	}

	/**
	 * Return a list of the names of all available elements.
	 */
	protected abstract String[] listElementNames() throws ServiceException,
			StorageException;

	/**
	 * Return list of all available elements.
	 */
	protected abstract T[] listElements() throws ServiceException,
			StorageException;

	/**
	 * Delete the given element after checking the permissions.
	 */
	protected HttpResult elementDeleteQuery(T elementToDelete, HttpQuery query)
			throws ServiceException, StorageException {
		// The permission check must come before the delete, because a failure throws before
		// anything is removed.
		checkDeletePermissions(elementToDelete);
		deleteElement(elementToDelete, query);

		return createSuccessResult();
	}

	/**
	 * Delete the given element.
	 */
	protected abstract void deleteElement(T elementToDelete, HttpQuery query)
			throws ServiceException, StorageException;

	/**
	 * Handle an update call for an existing element.
	 */
	protected HttpResult elementUpdateQuery(T currentElement, T newElement,
			HttpQuery query) throws ServiceException, StorageException {
		// The check is made against the stored element, so a client cannot gain rights by
		// submitting changed permission data.
		checkEditPermissions(currentElement);
		updateElement(currentElement, newElement, query);

		return createSuccessResult();
	}

	/**
	 * Update the given currentElement to have the value newElement.
	 */
	protected abstract void updateElement(T currentElement, T newElement,
			HttpQuery query) throws ServiceException, StorageException;

	/** Create the given element. */
	protected HttpResult elementCreateQuery(T newElement, HttpQuery query)
			throws ServiceException, StorageException {
		// The create check needs no element. Permissions for the new element are set only after it
		// has been created successfully.
		checkCreatePermissions();
		createElement(newElement, query);
		// If createElement throws, no permissions are created for the element.
		createPermissions(newElement);
		return createSuccessResult();
	}

	/** Create the given element. */
	protected abstract void createElement(T newElement, HttpQuery query)
			throws ServiceException, StorageException;

	/** Parses the element from the query content. */
	protected T parseElement(HttpQuery query) throws ServiceException {
		// This rejects submitted elements that have null fields, so implementations can rely on
		// every field being set.
		return SolmeRioServiceBase.parseObjectFromHttpWithNullCheck(query,
				elementClass);
	}
}
