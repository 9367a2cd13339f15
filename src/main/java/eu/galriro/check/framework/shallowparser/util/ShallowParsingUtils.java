package eu.galriro.check.framework.shallowparser.util;

import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntityTraversalUtils;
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

	/**
	 * Splits the tokens at the commas that are not nested in parentheses, brackets, braces or angle brackets (the
	 * latter counted outside initializers only, where '<' may compare). An empty token list gives an empty result.
	 */
	public static List<List<IToken>> splitOnNonNestedCommas(List<IToken> tokens) {
		List<List<IToken>> parts = new ArrayList<>();
		if (tokens.isEmpty()) {
			return parts;
		}
		List<IToken> current = new ArrayList<>();
		int nesting = 0;
		int angles = 0;
		boolean initializer = false;
		for (IToken token : tokens) {
			ETokenType type = token.getType();
			if (type == ETokenType.LPAREN || type == ETokenType.LBRACK || type == ETokenType.LBRACE) {
				nesting++;
			} else if (type == ETokenType.RPAREN || type == ETokenType.RBRACK || type == ETokenType.RBRACE) {
				nesting--;
			} else if (type == ETokenType.EQ && nesting == 0 && angles == 0) {
				initializer = true;
			} else if (type == ETokenType.LT && !initializer) {
				angles++;
			} else if (type == ETokenType.GT && angles > 0) {
				angles--;
			} else if (type == ETokenType.COMMA && nesting == 0 && angles == 0) {
				parts.add(current);
				current = new ArrayList<>();
				initializer = false;
				continue;
			}
			current.add(token);
		}
		parts.add(current);
		return parts;
	}

	/**
	 * Returns the name tokens of the variables declared by the tokens of a variable declaration statement (e.g.
	 * {@code int a = 1, b;} gives {@code a} and {@code b}): for each declarator (split at non-nested commas), the
	 * last identifier before its initializer, type annotation or end.
	 */
	public static List<IToken> extractVariableNameTokens(List<IToken> tokens) {
		List<IToken> names = new ArrayList<>();
		for (List<IToken> declarator : splitOnNonNestedCommas(tokens)) {
			IToken name = null;
			int nesting = 0;
			for (IToken token : declarator) {
				ETokenType type = token.getType();
				if (nesting == 0 && (type == ETokenType.EQ || type == ETokenType.SEMICOLON
						|| type == ETokenType.COLON)) {
					break;
				}
				if (type == ETokenType.LPAREN || type == ETokenType.LBRACK || type == ETokenType.LBRACE) {
					nesting++;
				} else if (type == ETokenType.RPAREN || type == ETokenType.RBRACK || type == ETokenType.RBRACE) {
					nesting--;
				} else if (nesting == 0 && type.getTokenClass() == ETokenType.ETokenClass.IDENTIFIER) {
					name = token;
				}
			}
			if (name != null) {
				names.add(name);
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

	/**
	 * Returns the complete statement started by the given one: an <code>if</code> with its <code>else</code>
	 * branches, a <code>try</code> with its <code>catch</code> and <code>finally</code> blocks (the following
	 * siblings), or just the statement itself.
	 */
	public static List<ShallowEntity> getCompleteStatement(ShallowEntity statement) {
		List<ShallowEntity> result = new ArrayList<>();
		result.add(statement);
		String subtype = statement.getSubtype();
		ShallowEntity next = ShallowEntityTraversalUtils.getSubsequentEntity(statement);
		while (next != null && isContinuationOf(subtype, next.getSubtype())) {
			result.add(next);
			next = ShallowEntityTraversalUtils.getSubsequentEntity(next);
		}
		return result;
	}

	/** Returns whether a statement with the given subtype continues a statement started with the given subtype. */
	private static boolean isContinuationOf(String startSubtype, String subtype) {
		if (subtype == null) {
			return false;
		}
		if ("if".equals(startSubtype)) {
			return subtype.startsWith("else");
		}
		if ("try".equals(startSubtype)) {
			return "catch".equals(subtype) || "finally".equals(subtype);
		}
		return false;
	}

	/**
	 * Returns the nesting depth of the given statements: 0 for statements without nested statements, else 1 plus the
	 * nesting depth of the nested statements.
	 */
	public static int getNestingDepth(List<ShallowEntity> statements) {
		int depth = 0;
		for (ShallowEntity statement : statements) {
			List<ShallowEntity> nested = statement.getChildrenOfType(EShallowEntityType.STATEMENT);
			if (!nested.isEmpty()) {
				depth = Math.max(depth, 1 + getNestingDepth(nested));
			}
		}
		return depth;
	}

	/**
	 * Returns the nesting area of the given statements: the sum of the nesting levels of all (also nested)
	 * statements, where the given statements have level 0.
	 */
	public static int getNestingArea(List<ShallowEntity> statements) {
		return getNestingArea(statements, 0);
	}

	/** Returns the nesting area of the statements that are at the given level. */
	private static int getNestingArea(List<ShallowEntity> statements, int level) {
		int area = 0;
		for (ShallowEntity statement : statements) {
			area += level + getNestingArea(statement.getChildrenOfType(EShallowEntityType.STATEMENT), level + 1);
		}
		return area;
	}

	/**
	 * Returns the types (classes) that enclose the given line region, from the outermost to the innermost one.
	 */
	public static List<ShallowEntity> getClassEntities(List<ShallowEntity> entities, int startLine, int endLine) {
		List<ShallowEntity> result = new ArrayList<>();
		for (ShallowEntity entity : entities) {
			if (entity.getStartLine() > startLine || entity.getEndLine() < endLine) {
				continue;
			}
			if (entity.getType() == EShallowEntityType.TYPE) {
				result.add(entity);
			}
			result.addAll(getClassEntities(entity.getChildren(), startLine, endLine));
		}
		return result;
	}

	/** Returns the names of the attributes declared directly in the given types. */
	public static List<String> getClassAttributes(List<ShallowEntity> classEntities) {
		List<String> attributes = new ArrayList<>();
		for (ShallowEntity classEntity : classEntities) {
			for (ShallowEntity attribute : classEntity.getChildrenOfType(EShallowEntityType.ATTRIBUTE)) {
				if (attribute.getName() != null) {
					attributes.add(attribute.getName());
				}
			}
		}
		return attributes;
	}

	/** Not instantiable. */
	private ShallowParsingUtils() {
		throw new UtilsInstantiationNotSupportedException();
	}
}
