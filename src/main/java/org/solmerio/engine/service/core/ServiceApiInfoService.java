/*
 * Builds the reply of the global service-api-info service, which reports the current and minimum
 * supported service API version numbers and an admin contact URL. The URL comes from the server
 * option "admin.contact.url" in the global option index. A placeholder text is used instead when
 * that option is missing or its url is empty. The resulting info object is serialized for the
 * query.
 */
package org.solmerio.engine.service.core;

import org.solmerio.engine.index.option.AdminContactUrlOption;
import org.solmerio.engine.index.option.ServerOptionIndex;
import org.solmerio.engine.index.option.ServerOptionRegistry;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.base.SolmeRioServiceBase;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDoc;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.shared.EHttpMethod;
import org.solmerio.engine.service.shared.client.EServiceApiVersion;
import org.solmerio.engine.service.shared.data.ServiceApiInfo;
import org.solmerio.lib.commons.string.StringUtils;

/** Service to return information about the service API. */
@ASolmeRioService(id = "service-api-info", scopes = { ESolmeRioServiceScope.GLOBAL })
@ASolmeRioServiceDoc(description = "Returns server information.")
@ASolmeRioServiceMethodDoc(
		method = EHttpMethod.GET,
		description = "Returns information about the service API.",
		returnValue = "ServiceApiInfo")
public class ServiceApiInfoService extends SolmeRioServiceBase {

	/** {@inheritDoc} */
	@Override
	public HttpResult process(HttpQuery query) throws StorageException {
		// Placeholder that stays in effect unless a non-empty contact URL is configured.
		String adminContextUrl = "<no admin contact provided>";

		// A StorageException from opening or reading this index is not caught here and propagates
		// out of process.
		ServerOptionIndex serverOptionIndex = openGlobalIndex(ServerOptionIndex.class, null);
		AdminContactUrlOption option = ServerOptionRegistry.getInstance()
				.getServerOption("admin.contact.url", AdminContactUrlOption.class, serverOptionIndex);
		// Both checks are needed: an option object whose url is empty also falls back to the
		// placeholder rather than reporting an empty contact.
		if (option != null && !StringUtils.isEmpty(option.url)) {
			adminContextUrl = option.url;
		}

		// Arguments go in this order: current API version, then minimum supported version, then
		// the contact URL.
		ServiceApiInfo result = new ServiceApiInfo(EServiceApiVersion.CURRENT_VERSION.getVersionNumber(),
				EServiceApiVersion.MIN_SUPPORTED_VERSION.getVersionNumber(), adminContextUrl);
		return serializeObjectToHttp(result, query);
	}
}
