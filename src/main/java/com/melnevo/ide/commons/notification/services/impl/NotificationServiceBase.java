package com.melnevo.ide.commons.notification.services.impl;

import com.melnevo.ide.commons.mappings.util.EMappingFailure;
import com.melnevo.ide.commons.mappings.util.MappingResult;
import com.melnevo.ide.commons.model.IIDEProject;
import com.melnevo.ide.commons.model.IPhysicalResource;
import com.melnevo.ide.commons.model.ResourceReference;
import com.melnevo.ide.commons.notification.services.INotificationService;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

/**
 * Base of the IDE notification services: turns a failed mapping into the matching warning. Failures of operations
 * that were started automatically ({@link ECause#INDIRECT}) are shown only once per mapping root until
 * {@link #clearCachedMappingFailureNotification(ResourceReference)} is called for it.
 */
public abstract class NotificationServiceBase implements INotificationService {

	/** The mapping failure last shown for each mapping root. */
	private final Map<ResourceReference, EMappingFailure> shownMappingFailures = new HashMap<>();

	@Override
	public void showFailedMappingMessage(ECause cause, IPhysicalResource resource, MappingResult mappingResult) {
		Optional<EMappingFailure> failure = mappingResult.getMappingFailure();
		if (!failure.isPresent()) {
			return;
		}

		ResourceReference resourceReference = resource.toReference();
		Optional<IIDEProject> project = resource.getIDEProject();
		ResourceReference mappingRoot = project.map(p -> p.getRootDirectory().toReference())
				.orElse(resourceReference);

		synchronized (shownMappingFailures) {
			EMappingFailure shownFailure = shownMappingFailures.put(mappingRoot, failure.get());
			if (cause == ECause.INDIRECT && shownFailure == failure.get()) {
				return;
			}
		}

		switch (failure.get()) {
		case RESOURCE_OUTSIDE_MAPPING_ROOT:
			showResourceOutsideMappingRootWarning(resourceReference);
			break;
		case NO_SERVERS_CONFIGURED:
			showNoServersConfiguredWarning();
			break;
		case MAPPING_ROOT_NOT_CONFIGURED:
			showMappingRootNotConfiguredWarning(mappingRoot);
			break;
		case NO_MELNEVO_SERVER:
			showNoMelnevoServerWarning(mappingRoot);
			break;
		case NO_MELNEVO_PROJECT:
			showNoMelnevoProjectWarning(mappingRoot);
			break;
		case MELNEVO_SERVER_UNKNOWN:
			showMelnevoServerUnknownWarning();
			break;
		case NO_MAPPING_FOUND:
			showNoMappingFoundWarning(resourceReference, mappingRoot);
			break;
		default:
			throw new IllegalArgumentException("Unknown mapping failure: " + failure.get());
		}
	}

	@Override
	public void clearCachedMappingFailureNotification(ResourceReference mappingRoot) {
		synchronized (shownMappingFailures) {
			shownMappingFailures.remove(mappingRoot);
		}
	}

	/** Warns that the resource lies outside of any mapping root (IDE project). */
	protected abstract void showResourceOutsideMappingRootWarning(ResourceReference resource);

	/** Warns that no Melnevo server is configured. */
	protected abstract void showNoServersConfiguredWarning();

	/** Warns that the server configured for the project is not known. */
	protected abstract void showMelnevoServerUnknownWarning();

	/** Warns that no server is configured for the mapping root. */
	protected abstract void showNoMelnevoServerWarning(ResourceReference mappingRoot);

	/** Warns that no Melnevo project is configured for the mapping root. */
	protected abstract void showNoMelnevoProjectWarning(ResourceReference mappingRoot);

	/** Warns that the mapping root has no Melnevo settings. */
	protected abstract void showMappingRootNotConfiguredWarning(ResourceReference mappingRoot);

	/** Warns that no prefix mapping of the mapping root covers the resource. */
	protected abstract void showNoMappingFoundWarning(ResourceReference resource, ResourceReference mappingRoot);
}
