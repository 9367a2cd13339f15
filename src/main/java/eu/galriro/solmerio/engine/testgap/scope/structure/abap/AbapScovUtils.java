package eu.galriro.solmerio.engine.testgap.scope.structure.abap;

import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.solmerio.engine.testgap.analysis.feature.abap.ScovIdFeature;

import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CounterSet;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Utilities for SCOV handling.
 */
public class AbapScovUtils {

	/** The technology specific name of the blocks defined via START-OF-SELECTION part. */
	public final static String START_OF_SELECTION_SCOV_BLOCK_NAME = "START-OF-SELECTION";

	/**
	 * Builds the SCOV method names of counted blocks. Counted blocks get the suffix ':NN' with a two digit counter
	 * per block type. The given {@link CounterSet} gets updated.
	 */
	public static String buildSCOVMethodNameWithNumberedBlocks(ShallowEntity method, EProcessingBlockType blockType,
			CounterSet<EProcessingBlockType> counters) {
		String name = buildSCOVMethodName(method, blockType);

		if (EProcessingBlockType.COUNTED_TYPES.contains(blockType)) {
			// The current value is read before incrementing, so the first block of a type gets
			// "00", the next "01", and so on. The value is padded to at least two digits, so a
			// value of 123 stays "123".
			String suffix = StringUtils.flushRight(String.valueOf(counters.getValue(blockType)), 2, '0');
			// The counter is kept per block type, so interleaved block types each count on their
			// own.
			counters.inc(blockType);
			return StringUtils.addSuffix(name, ":", suffix);
		}
		return name;
	}

	/** Builds the SCOV method names of named blocks (e.g. FORM, PROGRAM or CLASS). */
	public static String buildSCOVMethodName(ShallowEntity method, EProcessingBlockType blockType) {
		// Counted types ignore the entity's name and use a fixed name per type; only the suffix
		// tells them apart.
		if (EProcessingBlockType.COUNTED_TYPES.contains(blockType)) {
			return getSCOVCountedAnonymousBlockName(blockType);
		}
		String name = method.getName();
		if (name != null) {
			return name;
		}
		// Falls back to the subtype when the entity has no name.
		return method.getSubtype();
	}

	/** Returns the name for processing blocks, which allow numbered block. */
	private static String getSCOVCountedAnonymousBlockName(EProcessingBlockType blockType) {
		// This fallback should never happen
		CCSMAssert.isTrue(EProcessingBlockType.COUNTED_TYPES.contains(blockType),
				"This method only handles counted block types");

		switch (blockType) {
		case LISE:
			return "ATLINE-SELECTION";
		case ATUC:
			return "ATUSER-COMMAND";
		case ESEL:
			return "END-OF-SELECTION";
		case INIT:
			return "INITIALIZATION";
		case LDPR:
			return "LOAD-OF-PROGRAM";
		case SSEL:
			return START_OF_SELECTION_SCOV_BLOCK_NAME;
		case TOPA:
			return "TOP-OF-PAGE";
		case TOPS:
			return "TOP-OF-PAGE DURING LINE-SELECTION";
		default:
			CCSMAssert.fail("Unhandled counted block type: " + blockType);
			return null;
		}
	}

	/**
	 * Checks whether the given SCOV id corresponds to a dynamic call, i.e. a PROG block without procedure name and
	 * local class.
	 */
	public static boolean isDynamicCall(ScovIdFeature scovId) {
		// A PROG key with empty local class and empty procedure name has fewer split parts, so
		// this check relies on getProcedureType still finding "PROG" at index 2.
		return scovId.getProcedureName().isEmpty() && scovId.getLocalClass().isEmpty()
				&& scovId.getProcedureType().equals(EProcessingBlockType.PROG.name());
	}
}
