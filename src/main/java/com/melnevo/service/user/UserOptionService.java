/*
 * Exposes per-user options through OptionServiceBase, backed by UserOptionRegistry and the global
 * UserOptionIndex. The prefix given by the base class names the user whose options are read or
 * written. The read and write hooks both look up that user before checking permissions, so an
 * unknown name fails with not-found. Schema requests have no check here.
 */
package com.melnevo.service.user;

import com.melnevo.index.option.UserOptionIndex;
import com.melnevo.index.option.UserOptionRegistry;

import java.util.List;

import org.solmerio.engine.index.option.OptionIndexBase;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.doc.ESolmeRioServiceType;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.error.ServiceNotFoundException;
import org.solmerio.engine.service.option.OptionServiceBase;
import org.solmerio.engine.service.shared.data.User;
import org.solmerio.engine.service.user.UserIndex;
import org.solmerio.lib.commons.collections.CollectionUtils;

/**
 * Service to edit user options.
 *
 */
@ASolmeRioService(id = "user-options", scopes = { ESolmeRioServiceScope.GLOBAL }, type = ESolmeRioServiceType.WEB_UI)
@ASolmeRioServiceDoc(description = "Exposes the user settings as IOptions. The prefix for this option service is the name of the edited user.")
public class UserOptionService extends OptionServiceBase {

	/** Constructor. */
	public UserOptionService() {
		// The registry passed to the base class defines which user options exist.
		super(UserOptionRegistry.getInstance());
	}

	/** {@inheritDoc} */
	@Override
	protected void checkSchemaPermissionsAndPreconditions(HttpQuery query) {
		// do nothing
	}

	@Override
	protected void checkReadPermissionsAndPreconditions(String prefix, HttpQuery query, String optionName)
			throws StorageException, ServiceException {
		// The user is looked up before the permission check, so an unknown username ends in
		// ServiceNotFoundException.
		User user = getAndCheckUser(prefix);
		getPermissions().checkReadUserOptions(getUser(), user);
	}

	/** {@inheritDoc} */
	@Override
	protected List<String> checkWritePermissionsAndPreconditions(String prefix, HttpQuery query, String optionName)
			throws ServiceException, StorageException {
		User user = getAndCheckUser(prefix);
		// Writing needs user-edit permission over the target user, which is a different check from
		// the one used for reading options.
		getPermissions().checkUserEdit(getUser(), user);
		return CollectionUtils.emptyList();
	}

	private User getAndCheckUser(String username) throws StorageException, ServiceNotFoundException {
		UserIndex index = openGlobalIndex(UserIndex.class, null);
		// The prefix is used directly as the key into the user index.
		User user = index.getValue(username);
		if (user == null) {
			throw new ServiceNotFoundException("No such user: " + username);
		}
		return user;
	}

	/** {@inheritDoc} */
	@Override
	protected OptionIndexBase openOptionIndex() throws StorageException {
		// The base class reads and writes option values through this global index.
		return openGlobalIndex(UserOptionIndex.class, null);
	}
}
