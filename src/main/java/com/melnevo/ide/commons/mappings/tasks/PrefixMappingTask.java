/*
 * Asks the server to compute prefix mappings between an IDE project and a server project, and
 * reports the outcome through a callback. run fetches the languages the server project analyzes
 * and gathers the IDE's source files in those languages. retrieveMappings then sends the files'
 * project-relative paths and a validated branch name to the server. An empty file list or an empty
 * answer becomes a MelnevoMappingException, a ServiceCallException is shown as a connection error
 * and forwarded, and success passes the mappings on.
 */
package com.melnevo.ide.commons.mappings.tasks;

import com.melnevo.ide.commons.client.services.IMelnevoConnectorService;
import com.melnevo.ide.commons.mappings.services.IPrefixMappingService;
import com.melnevo.ide.commons.model.IIDEProject;
import com.melnevo.ide.commons.model.IPhysicalResource;
import com.melnevo.ide.commons.model.PrefixMapping;
import com.melnevo.ide.commons.model.ResourceReference;
import com.melnevo.ide.commons.notification.services.INotificationService;
import com.melnevo.ide.commons.plugin.IServiceRegistry;
import com.melnevo.ide.commons.plugin.services.ITaskCallback;
import com.melnevo.ide.commons.plugin.services.TaskBase;
import com.melnevo.ide.commons.servers.NamedServerDetails;
import com.melnevo.ide.commons.servers.services.IMelnevoServerManager;
import com.melnevo.ide.commons.vcs.CheckoutUtils;
import com.melnevo.ide.commons.vcs.services.ICheckoutFactory;

import eu.galriro.check.framework.scanner.ELanguage;

import java.net.URI;
import java.text.MessageFormat;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.solmerio.engine.service.shared.client.ServiceCallException;
import org.solmerio.engine.service.shared.data.ProjectMapping;

/**
 * Task to compute automatic prefix mappings.
 */
public class PrefixMappingTask extends TaskBase {

	private final NamedServerDetails serverDetails;
	private final String melnevoProject;
	private final IIDEProject ideProject;
	private final ITaskCallback<List<PrefixMapping>> callback;
	private final IMelnevoConnectorService connectorService;
	private final ICheckoutFactory checkoutFactory;
	private final INotificationService notificationService;
	private final IPrefixMappingService prefixMappingService;

	public PrefixMappingTask(IServiceRegistry serviceRegistry, IIDEProject ideProject, String serverName,
			String melnevoProject, ITaskCallback<List<PrefixMapping>> callback) {
		super(ideProject.getRootDirectory().getPath(), "Calculating prefix mappings");

		this.connectorService = serviceRegistry.getService(IMelnevoConnectorService.class);
		this.checkoutFactory = serviceRegistry.getService(ICheckoutFactory.class);
		this.notificationService = serviceRegistry.getService(INotificationService.class);
		this.prefixMappingService = serviceRegistry.getService(IPrefixMappingService.class);

		// The server details are resolved once, from the given server name, when the task is
		// created.
		this.serverDetails = serviceRegistry.getService(IMelnevoServerManager.class).getServer(serverName);
		this.ideProject = ideProject;
		this.melnevoProject = melnevoProject;
		this.callback = callback;
	}

	@Override
	@SuppressWarnings({ "unchecked", "rawtypes" })
	protected void run() {
		try {
			// Only IDE files in languages the Melnevo project analyzes are sent, which keeps the
			// request relevant.
			Set<ELanguage> languages = connectorService.getLanguagesForProject(serverDetails, melnevoProject);

			List<IPhysicalResource> ideSourceFiles = prefixMappingService.getIDESourceFiles(ideProject, languages);
			// This check also guarantees that retrieveMappings can read the first file to find the
			// branch.
			if (ideSourceFiles.isEmpty()) {
				String noSourceFilesFoundError = "No source files found for IDE project";
				notificationService.error(noSourceFilesFoundError);
				callback.error(new MelnevoMappingException(noSourceFilesFoundError));
				return;
			}

			// Cancellation is checked only here, between collecting files and calling the server;
			// on cancel the callback is not notified.
			if (isCancelRequested()) {
				return;
			}

			List<PrefixMapping> mappings = retrieveMappings(ideSourceFiles);
			// An empty mapping list counts as a failure, not as a valid result of zero mappings.
			if (mappings.isEmpty()) {
				String emptyMappingListError = "Server failed to compute mappings.";
				notificationService.error(emptyMappingListError);
				callback.error(new MelnevoMappingException(emptyMappingListError));
				return;
			}

			callback.success(mappings);
		} catch (ServiceCallException e) {
			String errorMsg = MessageFormat.format("Failed to retrieve mappings from '{0}' for '{1}'",
					serverDetails.getSymbolicName(), melnevoProject);
			notificationService.showConnectionError(errorMsg);
			notificationService.error(errorMsg, e);
			callback.error(e);
		}
	}

	private List<PrefixMapping> retrieveMappings(List<IPhysicalResource> ideSourceFiles) throws ServiceCallException {
		// The branch comes from the first source file's checkout only, and is checked against the
		// server project through getValidatedBranch; a missing local branch is sent as null.
		String branchName = connectorService.getValidatedBranch(serverDetails, melnevoProject,
				CheckoutUtils.getPrimaryBranch(checkoutFactory, ideSourceFiles.get(0)).orElse(null));

		ResourceReference projectReference = ideProject.getRootDirectory().toReference();
		Stream<ResourceReference> sourceFileReferences = ideSourceFiles.stream()
				.map(IPhysicalResource::toReference);
		Stream<URI> relativeUris = sourceFileReferences
				.map(sourceFileReference -> projectReference.toUri().relativize(sourceFileReference.toUri()));
		List<String> relativeFilePaths = relativeUris.map(URI::getPath).collect(Collectors.toList());
		notificationService.info("Computed relative file paths as follows: " + relativeFilePaths);

		ProjectMapping[] mappings = connectorService.getProjectMappings(serverDetails, melnevoProject, branchName,
				relativeFilePaths);
		// Each returned ProjectMapping is wrapped in a PrefixMapping, and duplicates by
		// PrefixMapping equality are dropped, keeping the first occurrence in server order.
		return Arrays.stream(mappings).map(PrefixMapping::new).distinct().collect(Collectors.toList());
	}
}
