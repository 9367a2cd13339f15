/*
 * Describes how spec items are stored as keyed objects: which keys exist, their storage types, and
 * how values are read and compared. It wraps a generic spec item describer as its delegate and
 * adds link roles and additional fields as extra keys. Requesting the keys of a spec item also
 * registers type mappings for its link roles and additional fields. Two reference-count keys are
 * declared unmanaged and typed as numbers.
 */
package com.melnevo.index.requirements_tracing.index;

import com.melnevo.index.issues.IssueDescriber;
import com.melnevo.wia.SpecItem;
import com.melnevo.wia.MelnevoIssueId;
import com.melnevo.wia.WorkItemDescriberBase;

import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.persistence.index.keyed.EKeyedObjectType;
import org.solmerio.lib.commons.collections.CollectionUtils;

/**
 * Describes the metadata of {@link SpecItem}s that should be stored in the {@link SpecItemIndex}.
 */
public class SpecItemDescriber extends IssueDescriber<SpecItem> {

	/** The value for the {@link SpecItemUnmanagedKeysHistoryIndex}. */
	public static final String CODE_REFERENCES_KEY = "codeReferences";
	/** The value for the {@link SpecItemUnmanagedKeysHistoryIndex}. */
	public static final String TEST_REFERENCES_KEY = "testReferences";

	public SpecItemDescriber() {
		// The public constructor supplies a fresh generic describer from the wia package as the
		// delegate.
		this(new com.melnevo.wia.SpecItemDescriber<>());
	}

	private SpecItemDescriber(com.melnevo.wia.SpecItemDescriber<SpecItem> delegate) {
		super(delegate);
	}

	/**
	 * Lists the keys that should be ignored when written to {@link SpecItemHistoryIndex}.
	 */
	@Override
	public List<String> getUnmanagedKeys() {
		// These two count keys are excluded from the history index and are kept in the unmanaged
		// keys index.
		return List.of(CODE_REFERENCES_KEY, TEST_REFERENCES_KEY);
	}

	@Override
	public EKeyedObjectType getType(String key) {
		// The two count keys are numbers; any other key, including null, goes to the base class
		// instead of failing in the switch.
		return switch (key) {
			case CODE_REFERENCES_KEY, TEST_REFERENCES_KEY -> EKeyedObjectType.NUMBER;
			case null, default -> super.getType(key);
		};
	}

	/**
	 * Overridden to add keys for field data.
	 */
	@Override
	public List<String> getKeys(SpecItem specItem) {
		// Link role names become keys too; addAll needs the list returned by the base class to be
		// mutable.
		List<String> keys = super.getKeys(specItem);
		keys.addAll(specItem.getLinkRoles());

		// Registering the mappings here means the types of a spec item's link roles and fields are
		// known once its keys have been requested.
		addLinkRolesMapping(specItem.getLinkRoles());
		addFieldTypeMapping(specItem.getAdditionalFieldNames(), specItem.getAdditionalFieldTypes());

		return keys;
	}

	public void addLinkRolesMapping(Collection<String> linkRoles) {
		// Every link role is stored as a string list; the TreeMap hands the roles over in sorted
		// order.
		Map<String, EKeyedObjectType> linkRolesMapping = new TreeMap<>();
		for (String linkRole : linkRoles) {
			linkRolesMapping.put(linkRole, EKeyedObjectType.STRING_LIST);
		}
		addFieldTypeMappings(linkRolesMapping);
	}

	private void addFieldTypeMapping(List<String> additionalFieldNames, List<String> additionalTypes) {
		Map<String, EKeyedObjectType> fieldTypeMapping = new HashMap<>();
		// Without type names every field is a string. Otherwise names and types are paired by
		// position, and a type name that is not an EKeyedObjectType constant falls back to string.
		// For example, the type name "NUMBER" maps to NUMBER.
		if (additionalTypes.isEmpty()) {
			additionalFieldNames.forEach(
					name -> fieldTypeMapping.put(name, EKeyedObjectType.STRING));
		} else {
			CollectionUtils.forEach(additionalFieldNames, additionalTypes,
					(name, type) -> {
						EKeyedObjectType objectType;
						try {
							objectType = EKeyedObjectType.valueOf(type);
						} catch (IllegalArgumentException e) {
							// Default to string if type is unknown
							objectType = EKeyedObjectType.STRING;
						}
						fieldTypeMapping.put(name, objectType);
					});
		}

		addFieldTypeMappings(fieldTypeMapping);
	}

	/**
	 * Overridden to handle {@link SpecItem#getLinkedSpecItems} fields if necessary.
	 */
	@Override
	public Function<SpecItem, String> getValueAccessor(String key) {
		// The accessor defers to getValue, so keys the base class has no value for can still
		// resolve to linked spec items.
		return workItem -> getValue(workItem, key);
	}

	/**
	 * Uses the base value if there is one; otherwise joins the external ids of the spec items
	 * linked under the key. Two links with external ids X-1 and X-2 give "X-1, X-2"; no links
	 * gives null.
	 */
	private @Nullable String getValue(SpecItem specItem, String key) {
		String value = super.getValueAccessor(key).apply(specItem);
		if (value != null) {
			return value;
		}

		List<MelnevoIssueId> linkedSpecItems = specItem.getLinkedSpecItems(key);
		if (linkedSpecItems.isEmpty()) {
			return null;
		}
		return linkedSpecItems.stream().map(MelnevoIssueId::getExternalId).collect(Collectors.joining(", "));
	}

	/**
	 * Overridden to sort the content of link roles by {@link MelnevoIssueId}.
	 */
	@Override
	public Comparator<SpecItem> getValueComparator(String key) {
		// Ties left by the base comparator are broken by comparing the linked spec item lists
		// element by element with the issue id comparator.
		return super.getValueComparator(key)
				.thenComparing(specItem -> specItem.getLinkedSpecItems(key),
						CollectionUtils.getListComparator(WorkItemDescriberBase.IssueIdComparator.INSTANCE));
	}
}
