package com.melnevo.service.findings;

import java.util.Collections;
import java.util.Comparator;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.solmerio.engine.commons.findings.DetachedFinding;
import org.solmerio.engine.index.shared.TrackedFinding;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.doc.ASolmeRioServiceParameterDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceParameterDocs;
import org.solmerio.lib.commons.enums.EnumUtils;

/**
 * Base class for services that filter/sort findings based on query parameters and return the filtered list. Also
 * provides some default services/methods used by all them.
 */
@ASolmeRioServiceParameterDocs({
		@ASolmeRioServiceParameterDoc(name = "filter", description = "The finding category and group filter. "
				+ "Notation: <category> or <category>/<group>"),
		@ASolmeRioServiceParameterDoc(name = "sort-by", description = "One of group, location, message, or a finding property, or random"),
		@ASolmeRioServiceParameterDoc(name = "sort-order", description = "One of ascending or descending"),
		@ASolmeRioServiceParameterDoc(name = "added-to-task", description = "The added to task filter. "
				+ "Filter findings that already have a task assigned."),
		@ASolmeRioServiceParameterDoc(name = "invert", description = "Whether to invert the category and group filter.") })
public abstract class ElementFindingsServiceBase extends FilteredFindingsServiceBase {

	/** The HTTP query parameter name for category filters. */
	public static final String FILTER_PARAMETER_NAME = "filter";

	/** The HTTP query parameter description for category filters. */
	public static final String FILTER_PARAMETER_DESCRIPTION = "The finding category and group filter. "
			+ "Notation: <category> or <category>/<group>";

	/** The property name used to sort findings. */
	public static final String SORT_BY_PARAMETER_NAME = "sort-by";

	/** The property name used to indicate sort order. */
	public static final String SORT_ORDER_PARAMETER_NAME = "sort-order";

	/** Sorts the given list of findings according to the parameters in the {@link HttpQuery}. */
	protected void sortFindings(List<TrackedFinding> filteredFindings, HttpQuery query) {
		if (!query.getParameters().containsKey(SORT_BY_PARAMETER_NAME)) {
			return;
		}

		// Only the first value of a repeated sort-by parameter is used.
		String sortBy = query.getParameters().get(SORT_BY_PARAMETER_NAME)[0];
		Comparator<TrackedFinding> comparator = null;
		// Names of the built-in sort properties win; any other name is looked up as a finding
		// property, which allows sorting on arbitrary properties.
		ESortProperty sortProperty = EnumUtils.valueOfIgnoreCase(ESortProperty.class, sortBy);
		if (sortProperty != null) {
			comparator = sortProperty.createComparator();
		} else {
			comparator = createPropertyComparator(sortBy);
		}

		Collections.sort(filteredFindings, comparator);

		if (query.getParameters().containsKey(SORT_ORDER_PARAMETER_NAME) && "descending"
				.equalsIgnoreCase(query.getParameters().get(SORT_ORDER_PARAMETER_NAME)[0])) {
			// Descending order reverses the ascending result, which also reverses the order of
			// equal elements; any value other than descending keeps ascending order.
			Collections.reverse(filteredFindings);
		}
	}

	/** Creates a {@link Comparator} for the given property name. */
	private static Comparator<TrackedFinding> createPropertyComparator(String sortBy) {
		return new Comparator<TrackedFinding>() {

			@Override
			public int compare(TrackedFinding f1, TrackedFinding f2) {
				Object v1 = f1.getProperties().get(sortBy);
				Object v2 = f2.getProperties().get(sortBy);

				// Values are compared only when both are Comparable; different types that are both
				// Comparable can throw ClassCastException.
				if (v1 instanceof Comparable && v2 instanceof Comparable) {
					@SuppressWarnings({ "unchecked", "rawtypes" })
					int result = ((Comparable) v1).compareTo(v2);
					// Ties fall back to the findings' natural order, so the sort result stays
					// deterministic.
					if (result == 0) {
						return f1.compareTo(f2);
					}
					return result;
				}

				// A finding with a Comparable value sorts after one without, so findings missing
				// the property come first in ascending order.
				if (v1 instanceof Comparable) {
					return 1;
				}

				if (v2 instanceof Comparable) {
					return -1;
				}

				return f1.compareTo(f2);
			}

		};
	}

	/** Enumeration containing all properties supported by the findings sort-by parameters. */
	private enum ESortProperty {

		MESSAGE {
			@Override
			protected Comparator<TrackedFinding> createComparator() {
				return Comparator.comparing(DetachedFinding::getMessage);
			}
		},
		LOCATION {
			@Override
			protected Comparator<TrackedFinding> createComparator() {
				return new TrackedFinding.TrackedFindingComparator();
			}
		},
		GROUP {
			@Override
			protected Comparator<TrackedFinding> createComparator() {
				return Comparator.comparing(TrackedFinding::getQualifiedGroupName);
			}
		},
		BIRTH {
			@Override
			protected Comparator<TrackedFinding> createComparator() {
				return Comparator.comparing(TrackedFinding::getBirthCommit);
			}
		},
		RANDOM {
			@Override
			protected Comparator<TrackedFinding> createComparator() {
				Random random = new Random();
				// each finding gets a fixed random key so the comparator stays consistent during sorting
				Map<TrackedFinding, Integer> randomKeys = new IdentityHashMap<>();
				return Comparator.comparing(finding -> randomKeys.computeIfAbsent(finding, key -> random.nextInt()));
			}
		};

		protected abstract Comparator<TrackedFinding> createComparator();
	}
}
