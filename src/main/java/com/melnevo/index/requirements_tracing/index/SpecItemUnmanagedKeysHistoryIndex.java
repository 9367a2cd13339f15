/*
 * Keeps spec item keys that are computed apart from the spec items themselves, namely the counts
 * of code and test references, in a branched, compressed index. It turns a list of code references
 * into the two count strings and supplies "0" as their default value. A separate SpecItemDescriber
 * instance supplies the key types, under which both counts are numbers.
 */
package com.melnevo.index.requirements_tracing.index;

import com.melnevo.index.issue_reference.SpecItemCodeReference;
import com.melnevo.index.issues.WorkItemUnmanagedKeysHistoryIndex;
import com.melnevo.wia.SpecItem;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.keyed.IKeyedObjectDescriber;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;

/**
 * An index of {@link SpecItem}s with additional keys that need to be calculated separately.
 */
@Index(name = SpecItemUnmanagedKeysHistoryIndex.INDEX_NAME, valueClasses = byte[].class, options = {
		EStorageOption.COMPRESSED, EStorageOption.BRANCHED })
public class SpecItemUnmanagedKeysHistoryIndex
		extends WorkItemUnmanagedKeysHistoryIndex<SpecItem, List<SpecItemCodeReference>> implements IProjectIndex {

	/** The name of this index. */
	public static final String INDEX_NAME = "spec-item-unmanaged-keys";

	// A separate describer instance from the one in the history index; both declare the same two
	// count keys.
	private static final IKeyedObjectDescriber<SpecItem> DESCRIBER = new SpecItemDescriber();

	public SpecItemUnmanagedKeysHistoryIndex(IStore store) {
		super(store, DESCRIBER);
	}

	@Override
	protected Map<String, String> convertUpdates(List<SpecItemCodeReference> additionalValues) {
		// A missing reference list counts as empty, so both counts become "0".
		if (additionalValues == null) {
			additionalValues = Collections.emptyList();
		}
		// The two counts split the references by the test flag. Three references, one of them a
		// test reference, give a code count of "2" and a test count of "1".
		long codeReferences = additionalValues.stream().filter(Predicate.not(SpecItemCodeReference::isTestReference))
				.count();
		long testReferences = additionalValues.stream().filter(SpecItemCodeReference::isTestReference).count();
		return Map.of(SpecItemDescriber.CODE_REFERENCES_KEY, String.valueOf(codeReferences),
				SpecItemDescriber.TEST_REFERENCES_KEY, String.valueOf(testReferences));
	}

	@Override
	protected String getDefaultValue(String key) {
		// Both count keys default to "0"; any other key is rejected with an
		// IllegalArgumentException.
		switch (key) {
		case SpecItemDescriber.CODE_REFERENCES_KEY, SpecItemDescriber.TEST_REFERENCES_KEY:
			return String.valueOf(0);
		default:
			throw new IllegalArgumentException("Unknown key: " + key);
		}
	}

}
