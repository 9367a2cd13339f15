/*
 * Analysis step that keeps the ABAP file metadata index in line with changes to the basic token
 * element index. Each run reads the project configuration and continues only if the analysis
 * profile covers an ABAP language and exactly one SAP system id resolves for the project. It then
 * removes metadata for deleted keys and parses added or changed metadata files into entries keyed
 * by the file they describe. Removal runs before storing within the same run.
 */
package com.melnevo.index.abap;

import com.melnevo.index.gitbridge.abap.AbapFileMetadataManager;
import com.melnevo.index.metadata.IFileMetadata;
import com.melnevo.index.metadata.MetadataUtils;
import com.melnevo.index.metadata.abap.AbapFileMetadata;
import com.melnevo.index.metadata.abap.AbapFileMetadataHelper;
import com.melnevo.index.repository.sap.abapsystem.AbapProjectUtils;

import eu.galriro.check.framework.scanner.ELanguage;

import java.util.EnumSet;
import java.util.List;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.index.accounts.ExternalCredentialsIndex;
import org.solmerio.engine.index.configuration.instance.ProjectConfiguration;
import org.solmerio.engine.index.core.KeyDelta;
import org.solmerio.engine.index.core.annotations.DeltaSource;
import org.solmerio.engine.index.core.annotations.EIndexAccessMode;
import org.solmerio.engine.index.core.annotations.GlobalIndexAccess;
import org.solmerio.engine.index.core.annotations.IndexAccess;
import org.solmerio.engine.index.core.step.AnalysisStepBase;
import org.solmerio.engine.index.resource.BasicTokenElementIndex;
import org.solmerio.engine.index.shared.BasicTokenElementInfo;
import org.solmerio.engine.persistence.index.MetaIndex;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;

/** Synchronizes an {@link AbapFileMetadataIndex} based on the delta and the Basic Token Elements */
public class AbapFileMetadataSynchronizer extends AnalysisStepBase {
	/**
	 * Also serves as the warning sink handed to the metadata parser, so parse problems show up in
	 * this step's log.
	 */
	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * Keys added, changed or deleted in the basic token element index since the last run; this
	 * decides which entries are removed and which files are parsed.
	 */
	@DeltaSource(BasicTokenElementIndex.class)
	private KeyDelta delta;

	/**
	 * Supplies the text of metadata files, looked up by the same key strings the delta reports.
	 */
	@IndexAccess(EIndexAccessMode.READ_ONLY)
	private BasicTokenElementIndex inputIndex;

	@IndexAccess(value = EIndexAccessMode.READ_ONLY)
	private MetaIndex metaIndex;

	/**
	 * Only index this step writes to; its entries are keyed by system id plus file name.
	 */
	@IndexAccess(EIndexAccessMode.READ_WRITE)
	private AbapFileMetadataIndex abapFileMetadataIndex;

	/**
	 * Read together with metaIndex to resolve which SAP system ids belong to the project.
	 */
	@GlobalIndexAccess(EIndexAccessMode.READ_ONLY)
	private ExternalCredentialsIndex externalCredentialsIndex;

	@Override
	public void execute() throws Exception {
		ProjectConfiguration projectConfiguration = metaIndex.getValue(ProjectConfiguration.class);
		// Without an embedded profile the languages cannot be read, so the step logs and leaves
		// the index untouched.
		if (projectConfiguration.getEmbeddedProfile() == null) {
			LOGGER.warn("Project " + getProjectId() + " has no analysis profile");
			return;
		}

		Set<ELanguage> languages = projectConfiguration.getEmbeddedProfile().getLanguages();
		// Returns silently if the profile has none of ABAP, ABAP_DDIC or ABAP_CDS; a profile with
		// only Java, for example, stops here.
		if (languages.stream().noneMatch(
				EnumSet.of(ELanguage.ABAP, ELanguage.ABAP_DDIC, ELanguage.ABAP_CDS)::contains)) {
			return;
		}

		Set<String> sapSystemIds = AbapProjectUtils.resolveSapConfigurationIdsForProject(externalCredentialsIndex,
				metaIndex);
		// Zero or several system ids give no single key prefix, so nothing is removed or stored;
		// two configured systems skip the step entirely.
		if (sapSystemIds.size() != 1) {
			return;
		}
		// get() cannot fail here because the set holds exactly one element.
		String sapSystemId = sapSystemIds.stream().findFirst().get();

		// Only deleted keys that pass hasMetadataRelevance are passed on; removing a key the index
		// lacks does nothing.
		abapFileMetadataIndex.removeMetadata(sapSystemId,
				delta.getDeletedKeysAsStrings().stream().filter(AbapFileMetadataManager::hasMetadataRelevance)
						.toList());
		processNewMetadataFiles(sapSystemId);
	}

	private void processNewMetadataFiles(String sapSystemId) throws StorageException {
		AbapFileMetadataHelper metadataHelper = new AbapFileMetadataHelper();
		PairList<String, AbapFileMetadata> filesAndMetadata = new PairList<>();
		// Changed keys not recognized as metadata files are ignored by this step.
		List<String> abapMetadataFiles = delta.getAddedOrChangedKeysAsStrings().stream()
				.filter(IFileMetadata::isMetadataFile).toList();
		for (String metadataFile : abapMetadataFiles) {
			// Null when the token index holds no value for a key the delta names; such files are
			// logged and skipped.
			BasicTokenElementInfo elementInfo = inputIndex.getValue(metadataFile);
			if (elementInfo != null) {
				AbapFileMetadata abapFileMetadata = MetadataUtils.parseFileContents(metadataHelper, metadataFile,
						elementInfo.getText(), LOGGER::warn);
				// The entry is stored under the name of the described file, derived from the
				// metadata file name, not under the metadata file's own key.
				String abapFile = IFileMetadata.getFileNameFromMetadataFile(metadataFile);
				filesAndMetadata.add(Pair.createPair(abapFile, abapFileMetadata));
			} else {
				LOGGER.warn("No content found for ABAP metadata file " + metadataFile);
			}
		}
		// Everything parsed is written in one call; if no file qualified the list is empty.
		abapFileMetadataIndex.storeMetadata(sapSystemId, filesAndMetadata);
	}

}
