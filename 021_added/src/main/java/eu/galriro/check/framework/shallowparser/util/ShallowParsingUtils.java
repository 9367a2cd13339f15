package eu.galriro.check.framework.shallowparser.util;

import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.typetracker.TypedVariable;
import eu.galriro.check.framework.typetracker.clike.CLikeTypeInfoExtractor;

import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.Marker;
import org.apache.logging.log4j.MarkerManager;
import org.solmerio.lib.commons.utils.UtilsInstantiationNotSupportedException;

/**
 * Utility constants and methods for shallow parsing.
 */
public final class ShallowParsingUtils {

	/**
	 * Marks log entries that report problems found while shallow parsing an
	 * element (the parse log), so they can be told apart from other log entries.
	 */
	public static final Marker PARSE_LOG_ENTRY_MARKER = MarkerManager.getMarker("parse-log-entry");

	/**
	 * Returns the name tokens of the parameters of the method (C-like languages),
	 * in declaration order.
	 */
	public static List<IToken> extractParameterNameTokens(ShallowEntity method) {
		List<IToken> names = new ArrayList<>();
		List<TypedVariable> parameters = new CLikeTypeInfoExtractor().extractFromMethod(method);
		for (List<IToken> parameter : CLikeTypeInfoExtractor.splitParameters(method)) {
			for (TypedVariable variable : parameters) {
				IToken name = findName(parameter, variable.getVariableName());
				if (name != null) {
					names.add(name);
					break;
				}
			}
		}
		return names;
	}

	/** Returns whether the entity is a lambda (a method entity of a lambda expression). */
	public static boolean isLambdaMethod(ShallowEntity entity) {
		return entity.getType() == EShallowEntityType.METHOD
				&& ("lambda expression".equals(entity.getSubtype()) || "lambda".equals(entity.getSubtype()));
	}

	/** Returns the last identifier token with the given text, or null. */
	private static IToken findName(List<IToken> tokens, String name) {
		for (int i = tokens.size() - 1; i >= 0; i--) {
			if (tokens.get(i).getText().equals(name)) {
				return tokens.get(i);
			}
		}
		return null;
	}

	/**
	 * Returns the statements among the given entities and their descendants that
	 * have no children (the primitive statements, e.g. not an if with a body);
	 * other entities (e.g. lambdas) are descended into as well.
	 */
	public static List<ShallowEntity> listPrimitiveStatements(List<ShallowEntity> entities) {
		List<ShallowEntity> result = new ArrayList<>();
		for (ShallowEntity entity : entities) {
			if (entity.getType() == EShallowEntityType.STATEMENT && !entity.hasChildren()) {
				result.add(entity);
			} else {
				result.addAll(listPrimitiveStatements(entity.getChildren()));
			}
		}
		return result;
	}

	/** Returns whether the entity is a constructor (with body) of C++ code. */
	public static boolean isCppConstructor(ELanguage language, ShallowEntity entity) {
		return language == ELanguage.CPP && entity.getType() == EShallowEntityType.METHOD
				&& "constructor".equals(entity.getSubtype());
	}

	/** Not instantiable. */
	private ShallowParsingUtils() {
		throw new UtilsInstantiationNotSupportedException();
	}
}
