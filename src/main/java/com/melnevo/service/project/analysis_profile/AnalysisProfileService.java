/*
 * Binds the generic configuration service to analysis profiles. Given the AnalysisProfile type,
 * the base class calls these hooks to open the global analysis-profile index, validate an incoming
 * profile, list the profiles the current user may see, key each profile by its name and check
 * permissions in the analysis-profile scope. Validation goes to ProjectValidationUtils with the
 * global storage system, and IO failures become internal service errors. Both listing methods go
 * through getVisibleAnalysisProfiles, so profiles the user cannot see appear in neither result.
 */
package com.melnevo.service.project.analysis_profile;

import com.melnevo.index.configuration.ProjectValidationUtils;
import com.melnevo.service.project.ConfigurationServiceBase;

import java.io.IOException;

import org.solmerio.engine.core.driver.specification.SpecificationLoader;
import org.solmerio.engine.index.configuration.indexes.AnalysisProfileIndex;
import org.solmerio.engine.index.configuration.instance.AnalysisProfile;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDoc;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.error.InternalServiceException;
import org.solmerio.engine.service.permissions.roles.EBasicPermissionScope;
import org.solmerio.engine.service.shared.EHttpMethod;
import org.solmerio.lib.commons.collections.CollectionUtils;

/**
 * Service to manage analysis profiles.
 */
@ASolmeRioService(id = "analysis-profiles", scopes = ESolmeRioServiceScope.GLOBAL)
@ASolmeRioServiceDoc(description = "Allows to manage analysis profiles.")
@ASolmeRioServiceMethodDoc(method = EHttpMethod.PUT, returnValue = "string", description = "In case of problems, the error message is returned (a string != success).")
public class AnalysisProfileService extends ConfigurationServiceBase<AnalysisProfile> {

	/** Constructor. */
	public AnalysisProfileService() {
		// The class token tells the base class which element type it stores and returns.
		super(AnalysisProfile.class);
	}

	/** {@inheritDoc} */
	@Override
	protected AnalysisProfileIndex getIndex() throws StorageException {
		// The global index is opened on each call, so each listing method opens it once per
		// invocation.
		return openGlobalIndex(AnalysisProfileIndex.class, null);
	}

	/** {@inheritDoc} */
	@Override
	protected void validateElement(AnalysisProfile instance,
			SpecificationLoader specificationLoader)
					throws StorageException, InternalServiceException {
		try {
			// The global storage system is passed along so that validation can read from it as
			// well as from the specification loader.
			ProjectValidationUtils.validateAnalysisProfile(specificationLoader,
					instance, getServiceInfo().getGlobalStorageSystem());
		} catch (IOException e) {
			// An IOException from validation is wrapped as InternalServiceException, because this
			// method declares only that and StorageException.
			throw new InternalServiceException(e);
		}
	}

	/** Returns the names of the analysis profiles visible to the current user. */
	protected String[] listElementNames() throws StorageException {
		// Maps the visible profiles to their names before copying them into a String array, so the
		// names match what listElements returns for the same user.
		return CollectionUtils.toArray(CollectionUtils.map(
				getPermissions().getVisibleAnalysisProfiles(getIndex()),
				AnalysisProfile::getName), String.class);
	}

	/** {@inheritDoc} */
	@Override
	protected AnalysisProfile[] listElements() throws StorageException {
		return CollectionUtils.toArray(
				getPermissions().getVisibleAnalysisProfiles(getIndex()),
				AnalysisProfile.class);
	}

	/** {@inheritDoc} */
	@Override
	protected String getElementKey(AnalysisProfile instance) {
		// Profiles are keyed by name, the same value that listElementNames returns.
		return instance.getName();
	}

	/** {@inheritDoc} */
	@Override
	protected EBasicPermissionScope getPermissionScope() {
		// Permission checks that the base class makes for these elements use the analysis-profile
		// scope.
		return EBasicPermissionScope.ANALYSIS_PROFILES;
	}
}
