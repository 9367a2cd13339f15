/*
 * Turns each updated spec item into TOML text and stores it in the read-write
 * "basic-token-elements" index, keyed by the item's uniform path, so the artifact's content can be
 * searched. Updates are written first, then deletions are applied. A deleted item arrives only as
 * an id, so its uniform path is looked up in the previous issue index before the entry is removed.
 * Serialization goes through the shared static mapper in getText.
 */
package com.melnevo.index.issues.updater;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.dataformat.toml.TomlMapper;
import com.google.common.annotations.VisibleForTesting;
import com.melnevo.wia.SpecItem;
import com.melnevo.wia.MelnevoIssue.MelnevoIssueId;

import eu.galriro.check.framework.scanner.ELanguage;

import java.util.Collections;
import java.util.List;

import org.solmerio.engine.commons.util.JsonUtils;
import org.solmerio.engine.index.core.annotations.AnalysisStep;
import org.solmerio.engine.index.core.annotations.EIndexAccessMode;
import org.solmerio.engine.index.core.annotations.IndexAccess;
import org.solmerio.engine.index.core.trigger.EAnalysisStepParameter;
import org.solmerio.engine.index.resource.BasicTokenElementIndex;
import org.solmerio.engine.index.shared.BasicTokenElementInfo;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/**
 * Stores the content of requirement artifacts for search.
 */
@AnalysisStep(hints = {EAnalysisStepParameter.MERGE_INPUT_DELTAS})
public class BasicTokenElementIndexUpdater<T extends SpecItem>
		extends TypeSpecificIssueTrackerContentUpdaterBase<T> {

	// A single mapper is shared by all instances. It is built once, with the project's default
	// settings applied to a plain TOML builder. Tests in the package can reach it.
	@VisibleForTesting
	/* package */ static final TomlMapper MAPPER = JsonUtils.configureDefaultSettings(
			TomlMapper.builder()
	).build();

	@IndexAccess(value = EIndexAccessMode.READ_WRITE, indexName = "basic-token-elements")
	private BasicTokenElementIndex basicTokenElementIndex;

	@Override
	protected void handleTypeFilteredWorkItemUpdates(List<T> updatedItems, List<MelnevoIssueId> deletedItemIds)
			throws StorageException {
		for (T issue : updatedItems) {
			String textContent = getText(issue);
			ELanguage language = issue.getWorkItemType().getLanguage();
			UniformPath uniformPath = issue.getUniformPath();
			// The entry's name is the uniform path as a string, and its language comes from the
			// item's work item type. The text is the full TOML serialization, and both lists are
			// left empty.
			basicTokenElementIndex
					.setValue(uniformPath, new BasicTokenElementInfo(uniformPath.toString(), language, false,
							textContent,
					Collections.emptyList(), Collections.emptyList()));
		}
		for (MelnevoIssueId deletedItemId : deletedItemIds) {
			// The deleted id alone gives no uniform path, so the item must still exist in the
			// previous version. If it is missing, the assertion fails with the id in the message.
			T deletedIssue = previousIssueIndex.getIssue(deletedItemId);
			CCSMAssert.isNotNull(deletedIssue, () -> String
					.format("Expected deleted issue for id \"%s\" to be not null in previous version", deletedItemId));
			basicTokenElementIndex.removeValue(deletedIssue.getUniformPath());
		}
	}

	private String getText(T issue) {
		try {
			// A serialization failure becomes an unchecked exception whose message holds the
			// item's toString, which aborts the whole update.
			return MAPPER.writeValueAsString(issue);
		} catch (JsonProcessingException e) {
			throw new UnsupportedOperationException("Unable to serialize issue: %s".formatted(issue), e);
		}
	}
}
