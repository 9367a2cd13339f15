/*
 * Looks up an analysis profile by name in the profile index opened from the root storage provider
 * and returns that profile's quality indicators. A name with no stored profile becomes a
 * StorageException that carries the name.
 */
package org.solmerio.engine.index.configuration.analyses;

import org.solmerio.engine.index.configuration.indexes.AnalysisProfileIndex;
import org.solmerio.engine.index.configuration.instance.AnalysisProfile;
import org.solmerio.engine.index.configuration.instance.QualityIndicator;
import org.solmerio.engine.index.util.IndexUtils;
import org.solmerio.engine.persistence.store.IStorageSystemProvider;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.UnmodifiableList;

/** Helper class for easy retrieval of configuration objects. */
public final class AnalysisProfileConfigurationUtils {

	/** Returns the set of configured quality indicators for the named profile. */
	public static UnmodifiableList<QualityIndicator> getConfiguredQualityIndicators(
			IStorageSystemProvider rootStorageSystemProvider, String analysisProfileName) throws StorageException {
		AnalysisProfileIndex profileIndex = IndexUtils.openAnalysisProfileIndex(rootStorageSystemProvider);

		AnalysisProfile profile = profileIndex.getValue(analysisProfileName);
		// A null lookup result means no profile with this name exists, so the method fails here
		// rather than dereferencing null at the return.
		if (profile == null) {
			throw new StorageException(String.format("Analysis Profile [%s] does not exist.", analysisProfileName));
		}

		return profile.getQualityIndicators();
	}
}
