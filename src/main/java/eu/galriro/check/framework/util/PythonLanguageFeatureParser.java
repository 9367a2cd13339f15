/*
 * Tells checks whether a name is a Python built-in, by lookup in a fixed set, and which name
 * tokens an entity declares. Only the entity's own start tokens are read, in one of three scans
 * chosen by entity kind: a method's parameter list, a for loop's targets before `in`, or else the
 * names after `as` plus the bare names left of the last top-level `=`.
 */
package eu.galriro.check.framework.util;

import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/** Reads language features of Python. */
public class PythonLanguageFeatureParser {

	/** The names of the built-in functions, types and constants. */
	private static final Set<String> BUILT_IN_NAMES = Set.of("abs", "aiter", "all", "anext", "any", "ascii", "bin",
			"bool", "breakpoint", "bytearray", "bytes", "callable", "chr", "classmethod", "compile", "complex",
			"delattr", "dict", "dir", "divmod", "enumerate", "eval", "exec", "filter", "float", "format", "frozenset",
			"getattr", "globals", "hasattr", "hash", "help", "hex", "id", "input", "int", "isinstance", "issubclass",
			"iter", "len", "list", "locals", "map", "max", "memoryview", "min", "next", "object", "oct", "open", "ord",
			"pow", "print", "property", "range", "repr", "reversed", "round", "set", "setattr", "slice", "sorted",
			"staticmethod", "str", "sum", "super", "tuple", "type", "vars", "zip", "__import__", "file", "long",
			"unicode", "basestring", "xrange", "raw_input", "reduce", "unichr", "cmp", "execfile", "reload");

	/** Constructor. */
	/* package */ PythonLanguageFeatureParser() {
		// stateless
	}

	/** Returns whether the name is the name of a built-in function, type or constant. */
	public boolean isBuiltInName(String name) {
		// Matching is exact and case-sensitive, and Python 2 names such as xrange also count; a
		// null name throws NullPointerException, since Set.of sets reject null queries.
		return BUILT_IN_NAMES.contains(name);
	}

	/**
	 * Returns the name tokens of the variables the entity declares: the
	 * parameters of a function, the targets of an assignment, the variables of a
	 * for loop and the names bound by {@code as}.
	 */
	public List<IToken> getDeclaredVariableNames(ShallowEntity entity) {
		List<IToken> tokens = entity.ownStartTokens();
		List<IToken> result = new ArrayList<>();
		// At bracket depth 1 a name is taken only right after the bracket opens or after a comma,
		// so defaults and annotations are skipped: def f(self, x=1, *args) yields self, x and
		// args.
		if (entity.getType() == EShallowEntityType.METHOD) {
			int depth = 0;
			boolean expectName = false;
			for (IToken token : tokens) {
				ETokenType type = token.getType();
				if (type == ETokenType.LPAREN || type == ETokenType.LBRACK || type == ETokenType.LBRACE) {
					depth++;
					expectName = depth == 1;
				} else if (type == ETokenType.RPAREN || type == ETokenType.RBRACK || type == ETokenType.RBRACE) {
					depth--;
				} else if (depth == 1 && type == ETokenType.COMMA) {
					expectName = true;
				} else if (depth == 1 && expectName && type == ETokenType.IDENTIFIER) {
					result.add(token);
					expectName = false;
				} else if (depth == 1 && type != ETokenType.MULT) {
					expectName = false;
				}
			}
			return result;
		}
		if ("for".equals(entity.getSubtype())) {
			// Starts at 1 to skip the keyword: for i, (k, v) in pairs yields i, k and v.
			for (int i = 1; i < tokens.size() && tokens.get(i).getType() != ETokenType.IN; i++) {
				addIdentifier(tokens, i, result);
			}
			return result;
		}
		for (int i = 0; i < tokens.size(); i++) {
			if (tokens.get(i).getType() == ETokenType.AS && i + 1 < tokens.size()) {
				addIdentifier(tokens, i + 1, result);
			}
		}
		// The loop keeps the last top-level `=`, so in a = b = 1 both a and b lie before it; with
		// no `=` it stays -1 and the scan below does nothing.
		int assignment = -1;
		int depth = 0;
		for (int i = 0; i < tokens.size(); i++) {
			ETokenType type = tokens.get(i).getType();
			if (type == ETokenType.LPAREN || type == ETokenType.LBRACK || type == ETokenType.LBRACE) {
				depth++;
			} else if (type == ETokenType.RPAREN || type == ETokenType.RBRACK || type == ETokenType.RBRACE) {
				depth--;
			} else if (type == ETokenType.EQ && depth == 0) {
				assignment = i;
			}
		}
		int subscript = 0;
		for (int i = 0; i < assignment; i++) {
			ETokenType type = tokens.get(i).getType();
			// A top-level colon before `=` starts an annotation, so x: int = 5 yields only x.
			if (subscript == 0 && type == ETokenType.COLON) {
				break;
			}
			// A `[` after a name, `)` or `]` opens a subscript whose tokens are skipped until it
			// closes, so d[k] = v adds neither k nor d, which the helper rejects as followed by
			// `[`.
			if (subscript > 0 || (type == ETokenType.LBRACK && i > 0
					&& (tokens.get(i - 1).getType() == ETokenType.IDENTIFIER
							|| tokens.get(i - 1).getType() == ETokenType.RPAREN
							|| tokens.get(i - 1).getType() == ETokenType.RBRACK))) {
				if (type == ETokenType.LPAREN || type == ETokenType.LBRACK || type == ETokenType.LBRACE) {
					subscript++;
				} else if (type == ETokenType.RPAREN || type == ETokenType.RBRACK || type == ETokenType.RBRACE) {
					subscript--;
				}
				continue;
			}
			addIdentifier(tokens, i, result);
		}
		return result;
	}

	/** Adds the token at the index if it is an identifier that is no member access. */
	private static void addIdentifier(List<IToken> tokens, int index, List<IToken> result) {
		IToken token = tokens.get(index);
		boolean member = index > 0 && tokens.get(index - 1).getType() == ETokenType.DOT;
		// For self.x = 1 nothing is added: self is followed by a dot and x preceded by one.
		boolean called = index + 1 < tokens.size() && (tokens.get(index + 1).getType() == ETokenType.DOT
				|| tokens.get(index + 1).getType() == ETokenType.LBRACK
				|| tokens.get(index + 1).getType() == ETokenType.LPAREN);
		if (token.getType() == ETokenType.IDENTIFIER && !member && !called) {
			result.add(token);
		}
	}
}
