package org.solmerio.engine.index.dependencies.cpp;

import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

import java.util.List;

import org.solmerio.lib.commons.string.StringUtils;

/** Utility methods for C++ dependency analysis. */
public class CppDependencyUtils {

	/**
	 * Checks that a method is {@code static}. Assumes that the {@code static} is
	 * written before the return type and name.
	 */
	public static boolean isStaticMethod(ShallowEntity method) {
		// Only the leading tokens are scanned. The first identifier ends the search, so a static
		// written after it is not seen.
		for (IToken token : method.includedTokens()) {
			if (token.getType() == ETokenType.STATIC) {
				return true;
			}
			if (token.getType() == ETokenType.IDENTIFIER) {
				// we've reached an identifier without finding a static, so the method is
				// not considered static
				return false;
			}
		}
		return false;
	}

	/**
	 * Get the (global) name of the given method, taking the parents hierarchy into
	 * account.
	 * 
	 * This method returns the qualified name of the method including the full names
	 * of its enclosing type and module elements.
	 * 
	 * If any parent type element is unnamed, this function returns null.
	 */
	public static String getMethodName(ShallowEntity method) {
		String name = getFullName(method);

		ShallowEntity parent = method.getParent();
		// Walks outward while the parents are types or modules. The first other parent, or the
		// root, ends the qualification. For example, method f in class C in "namespace a::b"
		// yields "a::b::C::f".
		while (parent != null
				&& (parent.getType() == EShallowEntityType.TYPE || parent.getType() == EShallowEntityType.MODULE)) {
			if (StringUtils.isEmpty(parent.getName())) {
				return null;
			}

			name = getFullName(parent) + "::" + name;
			parent = parent.getParent();
		}

		return name;
	}

	/**
	 * Retrieves the actual name of a module or type. Usually, this is the simple name given within the entity, but if a
	 * qualified name is used (e.g. {@code namespace a::b}), then this method returns the full name (i.e. {@code a::b}).
	 */
	private static String getFullName(ShallowEntity namedElement) {
		String name = namedElement.getName();

		List<IToken> tokens = namedElement.includedTokens();
		int i = 0;
		// The do-while reads tokens.get(0) before checking the size, so the entity must have at
		// least one token.
		do {
			// the name token must not be followed by a double colon
			if (tokens.get(i).getText().equals(name)
					&& (i + 1 >= tokens.size() || tokens.get(i + 1).getType() != ETokenType.SCOPE)) {
				// Steps backwards from the name token. Each SCOPE token means the token before it
				// is one more qualifier. For example, "namespace a :: b {" has the name "b" at
				// index 3, so "a" is prepended and i drops to 0. The "i > 0" check keeps i - 1 in
				// range.
				i--;
				while (i > 0 && tokens.get(i).getType() == ETokenType.SCOPE) {
					name = tokens.get(i - 1).getText() + "::" + name;
					i -= 2;
				}
				return name;
			}
			i++;
		} while (i < tokens.size());

		// If the name does not occur as a token, the plain name is returned.
		return name;
	}

	/**
	 * Normalize a header path suffix by converting it to lowercase. This is only a heuristic way to handle different
	 * file systems where some ignore the case of letters, whereas others do not.
	 */
	public static String normalizeHeaderPath(String headerPath) {
		return headerPath.toLowerCase();
	}

}
