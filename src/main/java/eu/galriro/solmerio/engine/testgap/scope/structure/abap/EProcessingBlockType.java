package eu.galriro.solmerio.engine.testgap.scope.structure.abap;

import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

import java.util.EnumSet;

import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Enumeration for the different ABAP processing types. The SCOV names of processing block types contain spaces and
 * hyphens and are thus not easy to handle. This enum unifies the process.
 */
public enum EProcessingBlockType {

	/** corresponds to {@link ETokenType#LINE_SELECTION}. */
	LISE,

	/** corresponds to the "pf event" and "at pf" subtypes. */
	ATPF,

	/** corresponds to {@link ETokenType#SELECTION_SCREEN}. */
	ATSS,

	/** corresponds to {@link ETokenType#USER_COMMAND}. */
	ATUC,

	/** corresponds to {@link ETokenType#END_OF_PAGE}. */
	ENPA,

	/** corresponds to {@link ETokenType#END_OF_SELECTION}. */
	ESEL,

	/** corresponds to the "form" subtype. */
	FORM,

	/** corresponds to the "function" subtype. */
	FUNC,
	
	/** corresponds {@link ETokenType#INITIALIZATION}. */
	INIT,

	/** corresponds {@link ETokenType#LOAD_OF_PROGRAM}. */
	LDPR,

	/** corresponds to the "method declaration", "method implementation" and "method" subtypes. */
	METH,

	/** corresponds to the "module input" subtype and to "module" blocks without OUTPUT. */
	MODI,

	/** corresponds to the "module output" subtype and to "module" blocks with OUTPUT. */
	MODO,

	/** corresponds {@link ETokenType#START_OF_SELECTION}, {@link ETokenType#REPORT} and {@link ETokenType#PROGRAM}. */
	SSEL,

	/** corresponds {@link ETokenType#TOP_OF_PAGE}. */
	TOPA,

	/** Program block type. */
	PROG,

	/** Called GET LATE in ABAP syntax. */
	GETL,

	/** Called GET in ABAP syntax. */
	GET,

	/** corresponds to the "top-of-page during line-selection" subtype. */
	TOPS;

	/** These types do not have a name but indicate their purpose. */
	public final static EnumSet<EProcessingBlockType> COUNTED_TYPES = EnumSet.of(LISE, ATUC, ESEL,
			INIT, LDPR, SSEL, TOPA, TOPS);

	/** Returns the {@link EProcessingBlockType} of a {@link ShallowEntity}. */
	public static EProcessingBlockType fromShallowEntity(ShallowEntity entity) throws SolmeRioException {
		String subType = entity.getSubtype();

		// Subtypes with spaces or multiple words cannot be mapped through token names, so they are
		// matched explicitly before the default case.
		switch (subType) {
		case "form":
			return FORM;
		case "function":
			return FUNC;
		case "method declaration":
			// fall-through
		case "method implementation":
			// fall-through
		case "method":
			return METH;
		case "module input":
			return MODI;
		case "module output":
			return MODO;
		case "module":
			// The ABAP shallow parser names both kinds "module"; an output module says so in its header.
			if (entity.ownStartTokens().stream().anyMatch(token -> token.getText().equalsIgnoreCase("output"))) {
				return MODO;
			}
			return MODI;
		case "get late":
			return GETL;
		case "top-of-page during line-selection":
			return TOPS;
		case "pf event":
			// fall-through
		case "at pf":
			return ATPF;
		default:
			// Simple event types can by mapped via the token types.
			subType = StringUtils.stripPrefix(subType.toUpperCase(), "AT ");
			// valueOf throws IllegalArgumentException for a name that is not a token type, and
			// that exception is not turned into a SolmeRioException.
			ETokenType tokenType = ETokenType.valueOf(subType.replace('-', '_'));
			EProcessingBlockType processingBlockType = fromTokenType(tokenType);
			if (processingBlockType != null) {
				return processingBlockType;
			}

			// Reached for a valid token type that has no block type here; the original subtype is
			// reported.
			throw new SolmeRioException("unknown processing block type: " + entity.getSubtype());
		}
	}

	/** Returns the corresponding {@link EProcessingBlockType} for a token type. */
	private static EProcessingBlockType fromTokenType(ETokenType type) {
		switch (type) {
		case INITIALIZATION:
			return INIT;

		// REPORT, PROGRAM and START-OF-SELECTION all map to SSEL, so they produce the same SCOV
		// id.
		case REPORT:
			// fall-through
		case PROGRAM:
			// fall-through
		case START_OF_SELECTION:
			return SSEL;

		case END_OF_SELECTION:
			return ESEL;

		case TOP_OF_PAGE:
			return TOPA;

		case END_OF_PAGE:
			return ENPA;

		case LOAD_OF_PROGRAM:
			return LDPR;

		case SELECTION_SCREEN:
			return ATSS;

		case LINE_SELECTION:
			return LISE;

		case USER_COMMAND:
			return ATUC;

		case GET:
			return GET;

		default:
			return null;
		}
	}
}
