/*
 * Loads the relation types of Azure DevOps work items through a rate-limited REST call and turns
 * them into link roles for the issue index. Only relation types whose attributes mark them as both
 * a work item link and enabled are kept. Each kept type becomes a role built from its reference
 * name, its display name and its bidirectional flag, in that order.
 */
package com.melnevo.index.requirements_tracing.tools.azure_devops;

import com.melnevo.core.rest.scheduling.HttpRequestRateLimiter;
import com.melnevo.core.tfs.IWorkItemRestClient;
import com.melnevo.index.issues.IExternalToolLinkRoleResolver;
import com.melnevo.index.issues.model.ExternalToolLinkRole;

import java.util.List;

import org.solmerio.engine.service.shared.client.ServiceCallException;

/**
 * Resolves Azure DevOps link roles as {@link ExternalToolLinkRole}.
 */
public class AzureDevOpsLinkResolver implements IExternalToolLinkRoleResolver {

    private final HttpRequestRateLimiter rateLimiter;
    private final IWorkItemRestClient workItemRestClient;

    public AzureDevOpsLinkResolver(HttpRequestRateLimiter rateLimiter, IWorkItemRestClient workItemRestClient) {
        this.rateLimiter = rateLimiter;
        this.workItemRestClient = workItemRestClient;
    }

    @Override
    public List<ExternalToolLinkRole> loadLinkRoles() throws ServiceCallException {
        // Disabled relation types and relation types that are not work item links are dropped, so
        // callers never receive roles for them.
        return getWorkItemRelationTypes()
                .stream()
                .filter(relation -> relation.getAttributes().isWorkItemLink())
                .filter(relation -> relation.getAttributes().isEnabled())
                .map(workItemRelation -> new ExternalToolLinkRole(
                        workItemRelation.getReferenceName(),
                        workItemRelation.getName(),
                        workItemRelation.getAttributes().isBidirectional()
                ))
                .toList();
    }

    private List<IWorkItemRestClient.GetWorkItemRelationTypesResponse.WorkItemRelationType> getWorkItemRelationTypes() throws ServiceCallException {
        // The client builds the request and the rate limiter schedules it; the relations list is
        // then read from the response.
        return rateLimiter.schedule(workItemRestClient.getWorkItemRelationTypes()).getRelations();
    }
}
