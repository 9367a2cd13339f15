/*
 * Serves a plain-text dump of storage information from the root storage system for administrators.
 * The request first passes the administrative permission check, then asks the root storage system
 * provider for the info capability. When the storage system offers that capability, its text
 * becomes the response body; otherwise a fixed notice is returned as a normal result.
 */
package org.solmerio.engine.service.persistence;

import java.util.Optional;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.capability.IStorageInfoCapability;
import org.solmerio.engine.service.base.SolmeRioServiceBase;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDoc;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.doc.ESolmeRioServiceType;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.shared.EHttpMethod;
import org.solmerio.engine.service.shared.EMimeType;

@ASolmeRioService(id = "debug-storage-system-info", scopes = ESolmeRioServiceScope.GLOBAL, type = ESolmeRioServiceType.DEBUG)
@ASolmeRioServiceDoc(description = "Returns plain text providing some debug information about the storage system.")
@ASolmeRioServiceMethodDoc(method = EHttpMethod.GET, returnValue = "plain text", description = "Returns statistics on the storage system.")
public class StorageSystemDebugInfoService extends SolmeRioServiceBase {

	@Override
	public HttpResult process(HttpQuery query) throws StorageException, ServiceException {
		// Done first so the permission check comes before any lookup on the root storage system.
		getPermissions().checkAccessAdministrativeServices();

		Optional<IStorageInfoCapability> storageInfoCapability = getServiceInfo().getRootStorageSystemProvider().getCapability(
				IStorageInfoCapability.class);
		// A storage system without the info capability gives an ordinary plain-text answer rather
		// than an exception, so the caller sees a message instead of a failed request.
		if (!storageInfoCapability.isPresent()) {
			return new HttpResult(EMimeType.PLAIN, "Info capability not supported by the storage system!");
		}

		return new HttpResult(EMimeType.PLAIN, storageInfoCapability.get().getStorageInfo());
	}

}
