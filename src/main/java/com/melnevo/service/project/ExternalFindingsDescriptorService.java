/*
 * Backs the external findings description service: this class supplies the storage hooks for the
 * GET, PUT and DELETE handling of ExternalFindingsSchemaServiceBase. process stores the global
 * index and the request's analysis tool in instance fields before delegating, so every hook
 * depends on those fields being set for the current request. Create validates the element's
 * identifiers, while update requires a non-empty type id that matches the old element. After
 * either one stores a description, the tool's message manager is rebuilt from all stored
 * descriptions; delete does not trigger this rebuild.
 */
package com.melnevo.service.project;

import com.melnevo.index.configuration.ExternalFindingsDescription;
import com.melnevo.index.configuration.tools.message.ExternalAnalysisToolMessageManager;
import com.melnevo.index.project.ExternalFindingsGroupDescriptionIndex;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;

import org.solmerio.engine.index.configuration.model.EAnalysisTool;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDocs;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.error.BadRequestException;
import org.solmerio.engine.service.error.InternalServiceException;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.shared.EHttpMethod;
import org.solmerio.lib.commons.enums.EnumUtils;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Service for displaying/adding/modifying/deleting existing configurations of
 * how to display external findings.
 * 
 */
@ASolmeRioService(id = "external-findings-description", scopes = ESolmeRioServiceScope.GLOBAL)
@ASolmeRioServiceDoc(description = "Service for creating/modifying/deleting/querying findings descriptions on a given "
		+ "project.")
@ASolmeRioServiceMethodDocs({
		@ASolmeRioServiceMethodDoc(method = EHttpMethod.GET, returnValue = "success", description = "Retrieves available ExternalFindingsDescriptions"),
		@ASolmeRioServiceMethodDoc(method = EHttpMethod.PUT, returnValue = "success", description = "Adds/modifies the given ExternalFindingsDescription."
				+ " Target must be the uploaded finding's id."),
		@ASolmeRioServiceMethodDoc(method = EHttpMethod.DELETE, returnValue = "success", description = "Removes an ExternalFindingsDescription."
				+ " Target must be the to be deleted finding's id.") })
public class ExternalFindingsDescriptorService
		extends ExternalFindingsSchemaServiceBase<ExternalFindingsDescription> {

	/** {@link ExternalFindingsGroupDescriptionIndex}. */
	private ExternalFindingsGroupDescriptionIndex storageIndex;

	/** {@link EAnalysisTool} from the request parameters. */
	private EAnalysisTool analysisTool;

	/** Name of the "analysisTool" parameter. */
	protected static final String ANALYSIS_TOOL_PARAMETER = "analysisTool";

	/** Constructor. */
	public ExternalFindingsDescriptorService() {
		super(ExternalFindingsDescription.class);
	}

	@Override
	public HttpResult process(HttpQuery query) throws ServiceException, StorageException {
		// Both fields are overwritten on every request and read later by the hooks the base class
		// calls.
		storageIndex = openGlobalIndex(ExternalFindingsGroupDescriptionIndex.class, null);
		// Parsed before delegating, so an unsupported tool rejects every method, GET included.
		analysisTool = getAnalysisToolFromQuery(query);
		return super.process(query);
	}

	/**
	 * Returns the {@link EAnalysisTool} to use, based on the
	 * "analysisTool"-query-parameter.
	 * 
	 * @param query
	 *            the query to retrieve the analysis tool from.
	 * @return the parsed {@link EAnalysisTool}.
	 * @throws BadRequestException
	 *             if the parsed tool is not valid as a findings tool.
	 */
	protected EAnalysisTool getAnalysisToolFromQuery(HttpQuery query) throws BadRequestException {
		// Defaults to CUSTOM when the parameter is absent.
		String paramaterValue = query.getStringParameter(ANALYSIS_TOOL_PARAMETER, EAnalysisTool.CUSTOM.name());
		// The enum name is matched without regard to case.
		EAnalysisTool tool = EnumUtils.valueOfIgnoreCase(EAnalysisTool.class, paramaterValue);
		// Only tools in CUSTOM_FINDINGS_TOOLS are accepted for this service.
		if (!EAnalysisTool.CUSTOM_FINDINGS_TOOLS.contains(tool)) {
			throw new BadRequestException(
					"The analysis tool " + tool + " is not supported as an external tool for custom findings.");
		}
		return tool;
	}

	@Override
	protected void deleteElement(ExternalFindingsDescription elementToDelete, HttpQuery query)
			throws StorageException {
		// Removes the description by type id only; the message manager is left as it is.
		storageIndex.deleteDescription(elementToDelete.getTypeId());
	}

	@Override
	protected void updateElement(ExternalFindingsDescription oldElement, ExternalFindingsDescription newElement,
			HttpQuery query) throws ServiceException, StorageException {
		String typeId = newElement.getTypeId();
		// Rejects both a missing and an empty type id before the comparison below dereferences it.
		if (typeId == null || StringUtils.isEmpty(typeId)) {
			throw new BadRequestException("Provide type id for finding description.");
		}

		// An update cannot change the type id; renaming means deleting and creating.
		if (!oldElement.getTypeId().equals(newElement.getTypeId())) {
			throw new BadRequestException("Inconsistent type ids.");
		}

		try {
			// The single element is wrapped in a list because the index stores descriptions in
			// batches.
			storageIndex.storeDescriptions(Arrays.asList(newElement));
		} catch (IOException e) {
			throw new InternalServiceException("Could not save description", e);
		}
		// Rebuilds the manager for the request's tool from every stored description, not just the
		// one saved.
		ExternalAnalysisToolMessageManager.initializeMessageManagerFor(analysisTool, storageIndex.getDescriptions());
	}

	@Override
	protected void createElement(ExternalFindingsDescription newElement, HttpQuery query)
			throws ServiceException, StorageException {
		// New descriptions must pass identifier validation, unlike updates, which only check the
		// type id.
		Optional<String> errorMessage = newElement.validateIdentifiers();
		if (errorMessage.isPresent()) {
			throw new BadRequestException("Could not save description. " + errorMessage.get());
		}

		try {
			storageIndex.storeDescriptions(Arrays.asList(newElement));
		} catch (IOException e) {
			throw new InternalServiceException("Could not save description", e);
		}
		// Same rebuild as after an update, using the tool parsed in process.
		ExternalAnalysisToolMessageManager.initializeMessageManagerFor(analysisTool, storageIndex.getDescriptions());
	}

	@Override
	protected ExternalFindingsDescription getElementFromIndex(String findingsDescriptorTypeId)
			throws StorageException {
		return storageIndex.getDescription(findingsDescriptorTypeId);
	}

	@Override
	protected List<ExternalFindingsDescription> getAllElementsFromIndex() throws StorageException {
		return storageIndex.getDescriptions();
	}

	@Override
	protected String getName(ExternalFindingsDescription externalFindingsDescription) {
		return externalFindingsDescription.getName();
	}
}
