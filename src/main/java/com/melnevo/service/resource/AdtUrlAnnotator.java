package com.melnevo.service.resource;

import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntityTraversalUtils;

import java.util.List;

import org.solmerio.engine.abap.AbapUtils;
import org.solmerio.engine.abap.EAbapObjectType;
import org.solmerio.engine.abap.adt.AdtResourceUrl;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.shared.TokenElementInfo;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Helper class to generate {@link AdtResourceUrl}s.
 */
public class AdtUrlAnnotator {

	/** Default line number */
	private static final int DEFAULT_LINE = 1;

	/** Default column number */
	private static final int DEFAULT_COLUMN = 0;

	/** Generates an {@link AdtResourceUrl} for a given {@link TokenElementInfo}. */
	public static AdtResourceUrl getAdtResourceUrl(TokenElementInfo element,
			String sapSystemId) throws SolmeRioException {
		// The object type is derived from the uniform path alone, not from the element's tokens.
		EAbapObjectType sourceObjectType = getSourceObjectType(element);

		switch (sourceObjectType) {
		case CLAS:
			return AdtResourceUrl.createClassUrl(sapSystemId,
					getSourceObjectName(element), DEFAULT_LINE, DEFAULT_COLUMN);

		case INTF:
			return AdtResourceUrl.createInterfaceUrl(sapSystemId,
					getSourceObjectName(element), DEFAULT_LINE, DEFAULT_COLUMN);

		case PROG:
			return createProgramElementUrl(element, sapSystemId);

		case FUGR:
			return createFunctinGroupElementUrl(element, sapSystemId);

		case ENHO:
			// Enhancement URLs are built without the default line and column.
			return AdtResourceUrl.createEnhancementUrl(sapSystemId,
					getSourceObjectName(element));

		// Types outside the five handled cases fail here rather than producing a URL.
		default:
			throw new IllegalStateException(
					"Unknown object type: " + sourceObjectType);
		}
	}

	private static String getSourceObjectName(TokenElementInfo element)
			throws SolmeRioException {
		return AbapUtils.buildObjectNameFromUniformPath(element.getUniformPath());
	}

	/**
	 * The program name comes from the uniform path, while the choice between program and include
	 * URL depends on the tokens.
	 */
	private static AdtResourceUrl createProgramElementUrl(
			TokenElementInfo element, String sapSystemId) throws SolmeRioException {
		String programName = getSourceObjectName(element);

		if (isExecutableProgram(element)) {
			return AdtResourceUrl.createProgramUrl(sapSystemId, programName,
					DEFAULT_LINE, DEFAULT_COLUMN);
		}

		return AdtResourceUrl.createProgramIncludeUrl(sapSystemId, programName,
				DEFAULT_LINE, DEFAULT_COLUMN);
	}

	/**
	 * Only the first keyword token decides the result. REPORT or PROGRAM gives true, and any other
	 * first keyword gives false. An element with no keyword tokens also gives false, so it is
	 * treated as an include.
	 */
	private static boolean isExecutableProgram(TokenElementInfo element) {
		for (IToken token : element.getTokens()) {
			ETokenType tokenType = token.getType();
			if (tokenType.getTokenClass() == ETokenType.ETokenClass.KEYWORD) {
				if (tokenType != ETokenType.REPORT
						&& tokenType != ETokenType.PROGRAM) {
					return false;
				}
				return true;
			}
		}

		return false;
	}

	/**
	 * Returns null when no function group name can be derived from the path, so getAdtResourceUrl
	 * can return null for function group elements.
	 */
	private static AdtResourceUrl createFunctinGroupElementUrl(
			TokenElementInfo element, String sapSystemId) throws SolmeRioException {
		String functionGroupName = getFunctionGroupName(element);

		if (StringUtils.isEmpty(functionGroupName)) {
			return null;
		}

		String functionModuleName = getFunctionModuleName(element);

		// Without a function entity, the element is addressed as an include of the group, named by
		// its own object name.
		if (StringUtils.isEmpty(functionModuleName)) {
			return AdtResourceUrl.createFunctionGroupIncludeUrl(sapSystemId,
					functionGroupName, getSourceObjectName(element),
					DEFAULT_LINE, DEFAULT_COLUMN);
		}

		return AdtResourceUrl.createFunctionModuleUrl(sapSystemId,
				functionGroupName, functionModuleName, DEFAULT_LINE,
				DEFAULT_COLUMN);

	}

	/** Returns the name of the function group */
	private static String getFunctionGroupName(TokenElementInfo element)
			throws SolmeRioException {
		return AbapUtils.buildFunctionGroupNameFromPath(element.getUniformPath());
	}

	private static EAbapObjectType getSourceObjectType(TokenElementInfo element)
			throws SolmeRioException {
		return AbapUtils.buildObjectTypeFromUniformPath(element.getUniformPath());
	}

	/**
	 * Gets the function module name from a {@link TokenElementInfo} or null if
	 * the element does not represent a function.
	 */
	public static String getFunctionModuleName(TokenElementInfo element) {
		// Looks for shallow entities of type METHOD whose subtype is "function". Preprocessor
		// tokens are excluded before the entities are searched.
		List<ShallowEntity> entities = element
				.getShallowEntitiesWithoutPreprocessorTokens();
		List<ShallowEntity> functions = ShallowEntityTraversalUtils.selectEntities(
				entities, m -> m.getType() == EShallowEntityType.METHOD
						&& m.getSubtype().equals("function"));

		// When several functions match, the first one selected gives the name.
		if (!functions.isEmpty()) {
			return functions.get(0).getName();
		}

		return null;
	}
}
