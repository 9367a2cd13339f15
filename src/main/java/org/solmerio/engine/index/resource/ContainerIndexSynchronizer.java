/*
 * Feeds ContainerSynchronizerBase with the added or changed keys and the deleted keys taken from
 * the content delta. It also gives content hashes for the added or changed keys, computed from the
 * text of their entries in the content index.
 */
package org.solmerio.engine.index.resource;

import java.util.List;
import java.util.stream.Collectors;

import org.solmerio.engine.core.core.ASolmeRioProcessor;
import org.solmerio.engine.index.shared.BasicTokenElementInfo;
import org.solmerio.engine.index.shared.ContainerInfo;
import org.solmerio.engine.index.shared.TokenElementInfo;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * Creates a virtual file system over a flat content index by managing content
 * hashes and (virtual) directories.
 */
@ASolmeRioProcessor(description = "Creates a virtual file system over a flat content index by managing content hashes and (virtual) directories.")
public class ContainerIndexSynchronizer extends ContainerSynchronizerBase {

	@Override
	protected List<String> getContentHashesForAddedOrChangedKeys(List<String> addedOrChangedKeys)
			throws StorageException {
		List<TokenElementInfo> fileInfos = contentIndex.getValues(addedOrChangedKeys);

		// One digest is made from each returned info's text, in the order the index returns the
		// values.
		return fileInfos.stream().map(BasicTokenElementInfo::getText).map(ContainerInfo::calculateContentDigest)
				.collect(Collectors.toList());
	}

	@Override
	protected List<String> getAddedOrChangedFiles() {
		return contentDelta.getAddedOrChangedKeysAsStrings();
	}

	@Override
	protected List<String> getDeletedKeys() {
		return contentDelta.getDeletedKeysAsStrings();
	}

}
