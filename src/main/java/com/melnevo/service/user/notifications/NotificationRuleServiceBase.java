package com.melnevo.service.user.notifications;

import com.melnevo.index.notifications.INotificationRule;
import com.melnevo.index.notifications.INotificationRules;

import org.solmerio.engine.persistence.index.ValueIndexBase;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.base.SolmeRioServiceBase;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.error.BadRequestException;
import org.solmerio.engine.service.error.MethodNotSupportedException;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.permissions.UnauthorizedException;

/**
 * Base class for notification rule services. Notification rules are associated with the user (via {@link
 * #getUser()}). Each user can create the following notification rules:
 * <ul>
 * <li>{@link MetricNotificationRules}</li>
 * <li>{@link FindingsNotificationRules}</li>
 * </ul>
 * These rules can be retrieved as well as set per user.
 */
public abstract class NotificationRuleServiceBase<T extends INotificationRules<? extends INotificationRule>> extends SolmeRioServiceBase {

	/** The class of the notification rules supported by this service. */
	private final Class<T> elementClass;

	/** Constructor. */
	public NotificationRuleServiceBase(Class<T> elementClass) {
		this.elementClass = elementClass;
	}

	@Override
	public HttpResult process(HttpQuery query) throws ServiceException, StorageException {
		checkPermissions();

		switch (query.getMethod()) {
		case GET:
			return serializeObjectToHttp(getIndex().getValue(getIndexKey()), query);
		case PUT:
			T newValue = parseElement(query);
			if (newValue == null) {
				throw new BadRequestException("Can't set notifications rules to null.");
			}
			getIndex().setValue(getIndexKey(), newValue);
			return createSuccessResult();
		default:
			throw new MethodNotSupportedException(query);
		}
	}

	/** Get the index to store all rules in. */
	protected abstract ValueIndexBase<T> getIndex() throws StorageException;

	/** Get the index key under which to store the content. */
	protected String getIndexKey() {
		return getUser().getUsername();
	}

	/**
	 * Checks that this user is allowed to modify the notification rules. In this
	 * implementation no further checks than {@link #getUser()} are performed.
	 */
	protected void checkPermissions() throws UnauthorizedException {
		if (getUser() == null) {
			throw new UnauthorizedException("User must be logged in to edit user specific notification rules.");
		}
	}

	/** Parses the element stored. */
	protected T parseElement(HttpQuery query) throws ServiceException {
		return parseObjectFromHttpWithNullCheck(query, elementClass);
	}

}
