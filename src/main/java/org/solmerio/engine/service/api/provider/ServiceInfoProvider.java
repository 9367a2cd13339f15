/*
 * Builds the service info for each matched request and stores it on the request context. It reads
 * the project or alias from the request and the user from AuthenticationFilter, then checks the
 * resource class for ReadCacheEnabled. It passes these, along with the injected profiler and
 * recording logger, to IStaticServiceContext.constructServiceInfo. The priority value 1002 orders
 * it among non-pre-matching request filters. Storage failures are mapped to HTTP errors.
 */
package org.solmerio.engine.service.api.provider;

import javax.annotation.Priority;
import javax.ws.rs.InternalServerErrorException;
import javax.ws.rs.NotFoundException;
import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.container.ContainerRequestFilter;
import javax.ws.rs.container.ResourceInfo;
import javax.ws.rs.core.Context;

import org.solmerio.engine.index.run.IRecordingLogger;
import org.solmerio.engine.persistence.store.SchemaNotFoundException;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.api.authentication.AuthenticationFilter;
import org.solmerio.engine.service.api.factory.ServiceInfoFactory;
import org.solmerio.engine.service.base.ReadCacheEnabled;
import org.solmerio.engine.service.core.ISolmeRioServiceInfo;
import org.solmerio.engine.service.error.ServiceNotFoundException;
import org.solmerio.engine.service.handler.IServiceProfiler;
import org.solmerio.engine.service.handler.IStaticServiceContext;
import org.solmerio.engine.service.handler.ServiceHandlerUtils;
import org.solmerio.engine.service.shared.data.User;

/**
 * Provider that creates the SolmeRio service info for the requested project and
 * attaches it to the request context.
 */
@Priority(1002)
public class ServiceInfoProvider implements ContainerRequestFilter {

    /** See {@link IStaticServiceContext}. */
    @Context
    private IStaticServiceContext staticServiceContext;

    /** See {@link ResourceInfo}. */
    @Context
    private ResourceInfo resourceInfo;

    /** See {@link IRecordingLogger}. */
    @Context
    private IRecordingLogger logger;

    /** See {@link IServiceProfiler}. */
    @Context
    private IServiceProfiler serviceProfiler;

    /** {@inheritDoc} */
    @Override
    public void filter(ContainerRequestContext requestContext) {
        // Declared outside the try so the SchemaNotFoundException message can name the requested
        // project. It is still null if determineProject itself throws.
        String projectOrAlias = null;
        try {
            projectOrAlias = ServiceHandlerUtils.determineProject(requestContext);
            User user = AuthenticationFilter.getUser(requestContext);
            // Only the resource class is checked, so an annotation on the resource method alone
            // does not enable read caching.
            boolean readCaching = resourceInfo.getResourceClass().isAnnotationPresent(ReadCacheEnabled.class);
            ISolmeRioServiceInfo serviceInfo = staticServiceContext.constructServiceInfo(projectOrAlias, user,
                    serviceProfiler, logger, readCaching);

            // Code later in the request gets the service info through ServiceInfoFactory.
            ServiceInfoFactory.attachTo(requestContext, serviceInfo);
        } catch (ServiceNotFoundException e) {
            // A ServiceNotFoundException from project lookup or construction becomes a 404 that
            // carries the original message.
            throw new NotFoundException("Could not create service due to storage problems: " + e.getMessage(), e);
        } catch (SchemaNotFoundException e) {
            // A missing schema means the named project or alias does not exist, so the client gets
            // a 404 rather than a server error.
            throw new NotFoundException("Project " + projectOrAlias + " doesn't exist!", e);
        } catch (StorageException e) {
            // Any other storage failure is a server-side fault and becomes a 500.
            throw new InternalServerErrorException(e);
        }
    }
}
