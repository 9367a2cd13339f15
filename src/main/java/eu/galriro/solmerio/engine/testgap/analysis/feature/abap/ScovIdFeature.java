package eu.galriro.solmerio.engine.testgap.analysis.feature.abap;

import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.solmerio.engine.testgap.analysis.feature.UniqueSingleKeyFeatureBase;
import eu.galriro.solmerio.engine.testgap.scope.structure.abap.AbapScovUtils;
import eu.galriro.solmerio.engine.testgap.scope.structure.abap.EProcessingBlockType;

import org.solmerio.engine.abap.AbapUtils;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * A wrapper to identify SCOV blocks.
 * <p>
 * The key consists of the object name, the local class, the block type and the procedure name, separated by
 * {@link #ID_SEPARATOR} and capitalized.
 */
public class ScovIdFeature extends UniqueSingleKeyFeatureBase {

	/** The name of an artificial block name used for selection screen blocks. */
	private static final String SCOV_AT_SELECTION_SCREEN_NAME = "AT SELECTION-SCREEN";

	/** The character that splits the ID parts. */
	public static final char ID_SEPARATOR = '#';

	/**
	 * Creates a new feature from the relevant parts of an entity and a sample group.
	 */
	public ScovIdFeature(String objectName, String localClass, String blockType, String name) {
		// The numbered suffix is removed before joining, so "START-OF-SELECTION:01" and ":02" both
		// map to the same key. For example ("zprog", "", "SSEL", "START-OF-SELECTION:01") gives
		// "ZPROG##SSEL#START-OF-SELECTION".
		super(joinAndCapitalize(objectName, localClass, blockType, removeArtificialSuffix(name)));
	}

	/** See {@link #ScovIdFeature(String, String, String, String)}. */
	public ScovIdFeature(String objectName, String localClass, EProcessingBlockType blockType, String name) {
		this(objectName, localClass, blockType.name(), name);
	}

	/** Creates the feature from the given object name and the corresponding shallow entity. */
	public static ScovIdFeature createFrom(String objectName, ShallowEntity method)
			throws SolmeRioException {
		EProcessingBlockType blockType = EProcessingBlockType.fromShallowEntity(method);
		String name = AbapScovUtils.buildSCOVMethodName(method, blockType);
		// This overrides the name computed above; blockType is still passed unchanged.
		if (blockType == EProcessingBlockType.ATSS) {
			// selection screen blocks always use a fixed name
			name = SCOV_AT_SELECTION_SCREEN_NAME;
		}

		// An empty local class still leaves its separator in the key, so the key always has four
		// parts.
		String localClass = "";
		if (AbapUtils.hasClassParent(method)) {
			localClass = method.getParent().getName();
		}

		return new ScovIdFeature(objectName, localClass, blockType, name);
	}

	/** Returns the object name of the represented line recording ID. */
	public String getObjectName() {
		return StringUtils.getFirstParts(methodKey, 1, ID_SEPARATOR);
	}

	/** Returns the type of the represented line recording ID. */
	public String getProcedureType() {
		// Indexing assumes every part is free of '#'. String.split also drops trailing empty
		// strings, so a key whose last parts are empty yields fewer elements.
		return methodKey.split(Character.toString(ID_SEPARATOR))[2];
	}

	/** Returns the local class of the represented line recording ID (can be empty). */
	public String getLocalClass() {
		// For a key like "ZPROG##PROG#", split returns ["ZPROG", "", "PROG"], so index 1 is the
		// empty local class.
		return methodKey.split(Character.toString(ID_SEPARATOR))[1];
	}

	/** Returns the procedure name of the represented line recording ID. */
	public String getProcedureName() {
		return StringUtils.getLastPart(methodKey, ID_SEPARATOR);
	}

	/** This method removes the "counter" suffix of numbered blocks. */
	private static String removeArtificialSuffix(String methodId) {
		// Removes the text after the last ':', such as the counter added by
		// buildSCOVMethodNameWithNumberedBlocks.
		return StringUtils.removeLastPart(methodId, ':');
	}

	/**
	 * Creates a unique ID for a method name.
	 *
	 * @param localClass
	 *            the local class containing this method
	 * @param blockType
	 *            the block type
	 * @param name
	 *            the method identifier (name, or number)
	 */
	public static String createLocalMethodId(String localClass, String blockType, String name) {
		// Unlike the constructor, this joins only three parts and keeps any ':' suffix.
		return joinAndCapitalize(localClass, blockType, name);
	}

	/**
	 * Joins the given elements to a new method id and capitalizes the result.
	 *
	 * @param elements
	 *            the elements to concatenate.
	 */
	private static String joinAndCapitalize(String... elements) {
		return StringUtils.concat(elements, Character.toString(ID_SEPARATOR)).toUpperCase();
	}
}
