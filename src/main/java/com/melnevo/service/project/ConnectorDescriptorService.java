/*
 * Lists every connector descriptor the ConfigRegistry creates, for users who may configure
 * projects. Each descriptor is wrapped in a ConnectorDescriptorTransport, so only its name,
 * description, URLs, connector type, enum name and visibility-sorted options are serialized. The
 * list keeps the registry's order.
 */
package com.melnevo.service.project;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.index.configuration.ConfigRegistry;
import org.solmerio.engine.index.configuration.model.ConnectorDescriptorBase;
import org.solmerio.engine.service.base.SolmeRioServiceBase;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDoc;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.permissions.UnauthorizedException;
import org.solmerio.engine.service.shared.EHttpMethod;

/** Provides a list of existing project connector descriptors */
@ASolmeRioService(id = "connector-descriptors", scopes = ESolmeRioServiceScope.GLOBAL)
@ASolmeRioServiceDoc(description = "Returns the connectors available.")
@ASolmeRioServiceMethodDoc(method = EHttpMethod.GET, returnValue = "List<ConnectorDescriptorBase>", description = "Returns the descriptors.")
public class ConnectorDescriptorService extends SolmeRioServiceBase {

	@Override
	public HttpResult process(HttpQuery query) throws UnauthorizedException {
		// The permission check comes before the registry is asked for any descriptor.
		getPermissions().checkConfigureProjects();
		List<ConnectorDescriptorBase> connectorDescriptors = ConfigRegistry.getInstance().createAllDescriptors();
		List<ConnectorDescriptorTransport> connectorList = new ArrayList<>();
		for (ConnectorDescriptorBase desc : connectorDescriptors) {
			// One transport object is created per descriptor, in the same order as the registry
			// returned them.
			connectorList.add(new ConnectorDescriptorTransport(desc));
		}
		// The transport list is serialized, not the descriptor objects themselves.
		return serializeObjectToHttp(connectorList, query);
	}

}
