/*
 * Matches objects whose string or string-list attribute contains a match of the regular expression
 * held by the static operand. BasicQueryBase.compile calls getComparator once, so the pattern is
 * compiled once and reused for every object. The base's converted static value is ignored.
 */
package org.solmerio.engine.persistence.index.keyed.query.tree;

import java.util.function.BiPredicate;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.solmerio.engine.persistence.index.keyed.EKeyedObjectType;
import org.solmerio.engine.persistence.index.keyed.query.error.QueryCompilationException;

/**
 * Regular expression operator. Only works for string attributes and string list
 * attributes. The expression is searched for in the string representation of the
 * attribute value.
 */
public class LikeQuery extends BasicQueryBase {
	/** Create new like comparison. */
	public LikeQuery(IAttributeOperand attribute, StaticOperand value) {
		super(attribute, value);
	}

	@Override
	protected String getReadableOperator() {
		return "~";
	}

	@Override
	protected BiPredicate<Object, Object> getComparator(EKeyedObjectType type) throws QueryCompilationException {
		switch (type) {
		case NUMBER:
		case DATE:
			throw new QueryCompilationException(
					"Like operation only supported for string attributes, but used for " + attribute + " which is of type " + type + "!",
					type.name());
		case STRING_LIST:
		case STRING:
			Pattern pattern;
			try {
				// A malformed expression becomes a QueryCompilationException carrying the raw
				// text, so it fails when the query is compiled rather than for each object.
				pattern = Pattern.compile(value.getAsString());
			} catch (PatternSyntaxException e) {
				throw new QueryCompilationException(
						"Not a valid regular expression: " + value.getAsString() + ": " + e.getMessage(),
						value.getAsString());
			}
			// find() accepts a match anywhere, so "ab" matches "xaby". For string lists the text
			// searched is the list's toString().
			return (object, ignoredStaticValue) -> pattern.matcher(object.toString()).find();
		default:
			throw new QueryCompilationException("Unknown type: " + type, type.name());
		}
	}
}
