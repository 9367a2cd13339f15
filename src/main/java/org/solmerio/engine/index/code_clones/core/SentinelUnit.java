package org.solmerio.engine.index.code_clones.core;

import eu.galriro.check.framework.scanner.ETokenType;

/** Used as a sentinel in readable suffix array. */
public class SentinelUnit extends TokenUnit {
	/** The string representation of the unit. */
	private static final String SENTINEL_STRING = "$s";

	/** Used to generate unique hashCodes. */
	private static int idcounter = 0;

	/**
	 * Constructor used to generate sentinels not related to a unit (e.g.
	 * followers of previous sentinels).
	 * 
	 * @param elementUniformPath
	 *            the path of location of the sentinel.
	 */
	public SentinelUnit(String elementUniformPath) {
		// The counter suffix gives each sentinel a distinct string, so no two sentinels share a
		// text. The counter is static and unsynchronized, so this holds only while sentinels are
		// created from one thread.
		super(SENTINEL_STRING + (idcounter++), 0, 0, elementUniformPath,
				ETokenType.SENTINEL, 0);
	}

	/**
	 * Constructor used to generate sentinels for existing units.
	 * 
	 * @param unit
	 *            The unit this sentinel is related to.
	 */
	public SentinelUnit(Unit unit) {
		// Offsets, path and index come from the related unit, so the sentinel reports the position
		// of that unit.
		super(SENTINEL_STRING + (idcounter++), unit.getFilteredStartOffset(),
				unit.getFilteredEndOffset(), unit.getElementUniformPath(),
				ETokenType.SENTINEL, unit.getIndexInElement());
	}

	/** {@inheritDoc} */
	@Override
	public boolean equals(Object other) {
		// Identity equality keeps a sentinel from ever matching another unit, even one with equal
		// fields.
		return this == other;
	}

	/** {@inheritDoc} */
	@Override
	public boolean isSynthetic() {
		return true;
	}
}
