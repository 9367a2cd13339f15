package org.solmerio.engine.service.persistence;

import java.io.PrintWriter;
import java.io.StringWriter;

import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.base.SolmeRioServiceBase;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.shared.EMimeType;

/** Base class for services on stores. */
public abstract class StoreServiceBase extends SolmeRioServiceBase {

	/** {@inheritDoc} */
	@Override
	public HttpResult process(HttpQuery query) throws StorageException,
			ServiceException {
		getPermissions().checkAccessAdministrativeServices();

		// select the project storage system if present, the global one
		// otherwise
		SchemaAwareStorageSystem storageSystem = getProjectStorageSystem();
		if (storageSystem == null) {
			storageSystem = getGlobalStorageSystem();
		}

		StringWriter stringWriter = new StringWriter();
		PrintWriter writer = new PrintWriter(stringWriter);
		processStorageSystem(storageSystem, query, writer);
		writer.close();

		return new HttpResult(EMimeType.PLAIN, stringWriter.toString());
	}

	/**
	 * Processes the storage system using the given writer for output and
	 * obtaining parameters from the given query.
	 */
	protected abstract void processStorageSystem(
			SchemaAwareStorageSystem existingStorageSystem, HttpQuery query,
			PrintWriter writer) throws StorageException, ServiceException;
}
