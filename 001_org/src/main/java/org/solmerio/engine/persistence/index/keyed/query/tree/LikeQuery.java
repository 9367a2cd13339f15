/*
 * Compiles a regular-expression match on a string attribute into a predicate. A non-string
 * attribute or an invalid pattern fails at compile time with a QueryCompilationException.
 */
package org.solmerio.engine.persistence.index.keyed.query.tree;

import java.util.function.Function;
import java.util.function.Predicate;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.solmerio.engine.persistence.index.keyed.EKeyedObjectType;
import org.solmerio.engine.persistence.index.keyed.query.error.QueryCompilationException;

/** This parser parses the "like" query, which allows regex based matching. */
public class LikeQuery extends BasicQueryBase {

	/** Constructor */
	public LikeQuery(String attribute, String value) {
		super(attribute, value);
	}

	@Override
	protected String getReadableOperator() {
		return "~";
	}

	@Override
	public <T> Predicate<T> compile(ICompilationContext<T> context) throws QueryCompilationException {
		EKeyedObjectType type = context.getAttributeType(attribute);
		// Checked before any accessor is requested, so number and date attributes are refused
		// early.
		if (type != EKeyedObjectType.STRING) {
			throw new QueryCompilationException("Like operation only supported for string attributes, but used for "
					+ attribute + " which is of type " + type + "!", type.name());
		}

		Function<T, String> valueAccessor = getSafeAttributeAccessor(context, attribute, null);

		Pattern pattern;
		try {
			// Compiled once here and shared by every evaluation of the returned predicate.
			pattern = Pattern.compile(value);
		} catch (PatternSyntaxException e) {
			throw new QueryCompilationException("Not a valid regular expression: " + value + ": " + e.getMessage(),
					value);
		}

		// find() succeeds on a match anywhere in the value: "ab" matches "cabin". A missing value
		// reads as "".
		return object -> pattern.matcher(valueAccessor.apply(object)).find();
	}
}
