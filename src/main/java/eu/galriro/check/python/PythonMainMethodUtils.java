package eu.galriro.check.python;

import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.util.tokens.TokenPattern;

import java.util.List;
import java.util.Map;

/**
 * Used as helper to determine whether a {@link ShallowEntity} is from the top
 * level of a python script or from a block inside a main method, used to execute
 * code dedicated to the execution of the script (under `if __name__ == "__main__"`)
 */
public class PythonMainMethodUtils {
	
	/**
	 * Anchored regexes so that only the exact token text matches, not identifiers that merely
	 * contain it.
	 */
	private static final String MODULE_NAME_PATTERN = "^__name__$";
	/**
	 * The quotes are part of the string literal's token text, so only the double-quoted form
	 * "__main__" matches; '__main__' in single quotes does not.
	 */
	private static final String MAIN_MODULE_NAME_PATTERN = "^\"__main__\"$";

	/**
	 * Matches if __name__ == "__main__" (in either operand order)
	 */
	private static final TokenPattern MAIN_METHOD_PATTERN = new TokenPattern().
			sequence(ETokenType.IF)
			.alternative(
					new TokenPattern().regex(MODULE_NAME_PATTERN), ETokenType.EQEQ, new TokenPattern().regex(MAIN_MODULE_NAME_PATTERN),
					new TokenPattern().regex(MAIN_MODULE_NAME_PATTERN), ETokenType.EQEQ, new TokenPattern().regex(MODULE_NAME_PATTERN)
					);

	/**
	 * Tells if the entity is inside a main method, used to execute code dedicated to the 
	 * execution of the Python script (if __name__ == "__main__")
	 */
	public static boolean isInMainMethod(ShallowEntity entity, Map<Integer, Boolean> entityInMainCache) {
		// A root entity is never inside a main block. Nothing is cached for it, since its start
		// token index may be that of its first child, such as a main block starting the file.
		if (entity.getParent() == null) {
			return false;
		}

		ShallowEntity parent = entity.getParent();
		// The cache is keyed by the parent's start token index, so one map must only be used for
		// entities of the same token stream.
		int key = parent.getStartTokenIndex();

		// A cached answer for the parent covers all its descendants, which avoids walking the same
		// ancestor chain again for siblings. A root parent is not looked up, as its index is shared.
		if (parent.getParent() != null && entityInMainCache.containsKey(key)) {
			return entityInMainCache.get(key);
		}

		if (isMainMethod(parent)) {
			// Only a positive result for the direct parent is stored; negative results for
			// intermediate ancestors are not cached.
			entityInMainCache.put(key, true);
			return true;
		}

		// Walks up until a main block or the root is reached, so depth of recursion equals nesting
		// depth.
		return isInMainMethod(parent, entityInMainCache);
	}

	/**
	 * Tells whether an entity is a 'main method' or not
	 */
	public static boolean isMainMethod(ShallowEntity entity) {
		// Matching at the start of the included tokens means only an if whose condition begins
		// with the comparison counts; 'if x and __name__ == ...' does not.
		List<IToken> tokens = entity.includedTokens();
		return MAIN_METHOD_PATTERN.matchAtStartOf(tokens) != null;
	}
}
