package com.melnevo.index.tracking.algorithm;

import com.melnevo.index.tracking.FindingDeltaUtils;

import java.util.List;
import java.util.Optional;

import org.solmerio.engine.commons.findings.location.ElementLocation;
import org.solmerio.engine.commons.findings.location.QualifiedNameLocation;
import org.solmerio.engine.commons.findings.location.TextRegionLocation;
import org.solmerio.engine.index.shared.TrackedFinding;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * The characteristics by which a finding is recognized again in a later commit, when the tracking algorithm could not
 * match it to its former version. Each criterion yields a value for a finding (combined with the finding's type, so
 * findings of different types never share values); a former finding ID becomes a candidate for a new finding for each
 * criterion whose value both share.
 */
public enum EFindingIdentificationCriterion {

	/** The normalized message of the finding. */
	MESSAGE((byte) 1) {
		/** {@inheritDoc} */
		@Override
		protected Optional<String> calculateValue(TrackedFinding finding, TrackedElement element) {
			return Optional.of(FindingDeltaUtils.getNormalizedFindingMessage(finding));
		}
	},

	/** The uniform path of the finding's element. */
	UNIFORM_PATH((byte) 2) {
		/** {@inheritDoc} */
		@Override
		protected Optional<String> calculateValue(TrackedFinding finding, TrackedElement element) {
			return Optional.of(finding.getLocation().getUniformPath());
		}
	},

	/** The exact location: the offsets of a text region or the qualified name. */
	LOCATION((byte) 3) {
		/** {@inheritDoc} */
		@Override
		protected Optional<String> calculateValue(TrackedFinding finding, TrackedElement element) {
			ElementLocation location = finding.getLocation();
			if (location instanceof TextRegionLocation) {
				TextRegionLocation textRegion = (TextRegionLocation) location;
				return Optional.of(location.getUniformPath() + ":" + textRegion.getRawStartOffset() + "-"
						+ textRegion.getRawEndOffset());
			}
			if (location instanceof QualifiedNameLocation) {
				return Optional.of(location.getUniformPath() + ":"
						+ ((QualifiedNameLocation) location).getQualifiedName());
			}
			return Optional.empty();
		}
	},

	/** The content (units) the finding's text region covers. */
	CONTENT((byte) 4) {
		/** {@inheritDoc} */
		@Override
		protected Optional<String> calculateValue(TrackedFinding finding, TrackedElement element) {
			return getContext(finding, element).map(context -> unitsToString(context.getContent()));
		}
	},

	/** The units before and after the finding's text region. */
	SURROUNDING((byte) 5) {
		/** {@inheritDoc} */
		@Override
		protected Optional<String> calculateValue(TrackedFinding finding, TrackedElement element) {
			return getContext(finding, element).filter(
					context -> !context.getPreContext().isEmpty() || !context.getPostContext().isEmpty())
					.map(context -> unitsToString(context.getPreContext()) + "\n---\n"
							+ unitsToString(context.getPostContext()));
		}
	};

	/** The first byte of the index keys of this criterion; must never change, as it is persisted. */
	private final byte keyPrefix;

	/** Constructor. */
	EFindingIdentificationCriterion(byte keyPrefix) {
		this.keyPrefix = keyPrefix;
	}

	/** Returns the prefix of the index keys of this criterion. */
	public byte[] getKeyPrefix() {
		return new byte[] { keyPrefix };
	}

	/**
	 * Returns the value of this criterion for the finding (located in the given element), qualified with the
	 * finding's type, or empty if the criterion does not apply to the finding.
	 */
	public Optional<String> calculateCriterion(TrackedFinding finding, TrackedElement element) {
		return calculateValue(finding, element).map(value -> finding.getTypeId() + ":" + value);
	}

	/** Returns the unqualified value of this criterion for the finding, or empty if it does not apply. */
	protected abstract Optional<String> calculateValue(TrackedFinding finding, TrackedElement element);

	/**
	 * Returns the context of a finding with a text region in an element with units, or empty for other findings.
	 */
	private static Optional<TextRegionLocationContext> getContext(TrackedFinding finding, TrackedElement element) {
		if (!(finding.getLocation() instanceof TextRegionLocation) || element == null
				|| element.getUnits().isEmpty()) {
			return Optional.empty();
		}
		return Optional.of(new TextRegionLocationContext((TextRegionLocation) finding.getLocation(), element));
	}

	/** Returns the contents of the units, one per line. */
	private static String unitsToString(List<TrackedUnit> units) {
		return StringUtils.concat(units.stream().map(TrackedUnit::getContent).toList(), "\n");
	}
}
