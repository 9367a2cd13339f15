/*
 * Handles storing, listing and deleting external findings groups through the storage hooks of
 * ExternalFindingsSchemaServiceBase. process opens the global index into a field before
 * delegating, and every hook uses that field. Creating validates the group's identifiers and
 * compiles its mapping as a regular expression before storing. Update demands an unchanged group
 * name and then goes through the same create path. Delete removes the group from the index, then
 * from the quality indicators of every stored analysis profile.
 */
package com.melnevo.service.project;

import com.melnevo.index.configuration.ExternalAnalysisGroup;
import com.melnevo.index.project.ExternalFindingsGroupDescriptionIndex;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.solmerio.engine.index.configuration.indexes.AnalysisProfileIndex;
import org.solmerio.engine.index.configuration.instance.AnalysisGroup;
import org.solmerio.engine.index.configuration.instance.AnalysisProfile;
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
import org.solmerio.lib.commons.collections.PairList;

/**
 * Service for adding/modifying/deleting/querying groups for external findings.
 * 
 * 
 */
@ASolmeRioService(id = "external-findings-group", scopes = ESolmeRioServiceScope.GLOBAL)
@ASolmeRioServiceDoc(description = "Service for querying/adding/modifying/deleting groups for external findings, "
		+ "mapped to existing analysis profiles.")
@ASolmeRioServiceMethodDocs({
		@ASolmeRioServiceMethodDoc(method = EHttpMethod.GET, returnValue = "groups", description = "Returns the available external findings groups."),
		@ASolmeRioServiceMethodDoc(method = EHttpMethod.DELETE, returnValue = "SUCCESS", description = "SUCCESS if the group was deleted."),
		@ASolmeRioServiceMethodDoc(method = EHttpMethod.PUT, returnValue = "success", description = "Adds the given groups globally.") })
public class ExternalFindingsGroupService extends ExternalFindingsSchemaServiceBase<ExternalAnalysisGroup> {

	/** {@link ExternalFindingsGroupDescriptionIndex}. */
	private ExternalFindingsGroupDescriptionIndex storageIndex;

	/** Constructor. */
	public ExternalFindingsGroupService() {
		super(ExternalAnalysisGroup.class);
	}

	/**
	 * Validates the given group for validity.
	 * 
	 * @param group
	 *            the group.
	 * @return Optional error message string if unsuccessful, absent if
	 *         successful.
	 */
	private static Optional<String> validateGroup(ExternalAnalysisGroup group) {
		// Identifier errors are returned first, so the regex is only checked for groups with valid
		// identifiers.
		Optional<String> errorMessage = group.validateIdentifiers();
		if (errorMessage.isPresent()) {
			return errorMessage;
		}

		try {
			// Compiled only to validate the mapping; the resulting Pattern is discarded.
			Pattern.compile(group.getMapping());
		} catch (PatternSyntaxException e) {
			return Optional.of("Invalid regex: \"" + group.getMapping());
		}

		return Optional.empty();
	}

	/** Deletes the group with the given name from all analysis profiles. */
	private void deleteGroupFromAnalysisProfiles(String groupName) throws StorageException {
		// A group object holding only the name is what removeGroup receives for every indicator.
		AnalysisGroup groupToRemove = new AnalysisGroup(groupName);
		AnalysisProfileIndex index = openGlobalIndex(AnalysisProfileIndex.class, null);
		PairList<String, AnalysisProfile> nameToProfile = index.getAllEntries();
		// The number of name entries is the loop bound used to pair each name with its profile by
		// index.
		int numEntries = nameToProfile.extractFirstList().size();
		for (int i = 0; i < numEntries; i++) {
			AnalysisProfile profile = nameToProfile.getSecond(i);
			profile.getQualityIndicators().forEach( //
					indicator -> indicator.removeGroup(groupToRemove));
			// Every profile is written back under its own name, whether or not it contained the
			// group.
			index.setValue(nameToProfile.getFirst(i), profile);
		}
	}

	@Override
	public HttpResult process(HttpQuery query) throws ServiceException, StorageException {
		storageIndex = openGlobalIndex(ExternalFindingsGroupDescriptionIndex.class, null);
		return super.process(query);
	}

	@Override
	protected void deleteElement(ExternalAnalysisGroup elementToDelete, HttpQuery query) throws StorageException {
		String groupName = elementToDelete.getGroupName();
		// The index entry goes first; if the profile cleanup then throws, the group is already
		// gone from the index.
		storageIndex.deleteGroup(groupName);

		deleteGroupFromAnalysisProfiles(groupName);
	}

	@Override
	protected void updateElement(ExternalAnalysisGroup oldElement, ExternalAnalysisGroup newElement, HttpQuery query)
			throws ServiceException, StorageException {
		// A group's name is its key, so it cannot be changed through update.
		if (!oldElement.getGroupName().equals(newElement.getGroupName())) {
			throw new BadRequestException("Inconsistent group name in request.");
		}
		// Delegating to createElement applies the same validation and storage to updates.
		createElement(newElement, query);
	}

	@Override
	protected void createElement(ExternalAnalysisGroup newElement, HttpQuery query)
			throws ServiceException, StorageException {
		Optional<String> errorMessage = validateGroup(newElement);
		if (errorMessage.isPresent()) {
			throw new BadRequestException("Could not save group. " + errorMessage.get());
		}

		try {
			// The single group is wrapped in a list because the index stores groups in batches.
			storageIndex.storeGroups(Arrays.asList(newElement));
		} catch (IOException e) {
			throw new InternalServiceException("Could not save finding group", e);
		}
	}

	@Override
	protected ExternalAnalysisGroup getElementFromIndex(String externalAnalysisGroupName)
			throws StorageException {
		return storageIndex.getGroup(externalAnalysisGroupName);
	}

	@Override
	protected List<ExternalAnalysisGroup> getAllElementsFromIndex() throws StorageException {
		return storageIndex.getGroups();
	}

	@Override
	protected String getName(ExternalAnalysisGroup externalAnalysisGroup) {
		return externalAnalysisGroup.getGroupName();
	}
}
