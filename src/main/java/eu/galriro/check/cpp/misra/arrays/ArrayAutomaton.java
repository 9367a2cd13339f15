package eu.galriro.check.cpp.misra.arrays;

import eu.galriro.check.cpp.CppIntegerLiteralParser;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.util.tokens.TokenPattern;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Optional;

/**
 * <p>
 * The automaton parsing the definition and initialization of an array. It does
 * not expect the header, but the definition tokens consisting of compound
 * initialization of components and array designators.
 * </p>
 *
 */
class ArrayAutomaton {

	/**
	 * Geprüft wird, ob genau EIN Token in den geschweiften Klammern steht
	 */
	private static final TokenPattern SIMPLE_INITIALIZATION_PATTERN = new TokenPattern().beginningOfStream()
			.sequence(ETokenType.LBRACE, ETokenType.INTEGER_LITERAL, ETokenType.RBRACE).endOfStream();

	/**
	 * Either {@link ETokenType#LBRACE} representing a compound. {@link ETokenType#STRING_LITERAL} for string
	 * initialization. Or {@link ETokenType#LBRACK} for designator.
	 */
	private static final EnumSet<ETokenType> COMPOUND_TOKEN_TYPES = EnumSet.of(ETokenType.LBRACE,
			ETokenType.STRING_LITERAL, ETokenType.LBRACK);

	/**
	 * Array types, where compounds might exist.
	 */
	private static final EnumSet<EArrayType> COMPOUND_ARRAY_TYPES = EnumSet.of(EArrayType.STRUCT, EArrayType.UNKNOWN);

	/**
	 * Gives the dimensions and the offset/index conversion that all offsets here rely on.
	 */
	private ArrayContext arrayContext;

	/**
	 * One slot per one-dimensional offset; a slot stays null until some initializer reaches it.
	 */
	private ArrayElement[] elements;

	/**
	 * The nesting depth of the current token. Defines, if the token is at root or component level.
	 */
	private int nestingDepth;

	/**
	 * The current one-dimensional index of the token.
	 */
	private int offset;

	/**
	 * Containing the tokens of the current compound.
	 */
	private List<IToken> compoundTokens = new ArrayList<>();

	/**
	 * Is only true, if this array is designator-initialized and first
	 * {@link ETokenType#LBRACK} occurs.
	 */
	private boolean designatedInitializer = false;
	
	/**
	 * Values are collected, until the value or index of the designator is
	 * identified. Then, the cache is cleared. Remaining values indicate designated
	 * initializer further down in the tree.
	 */
	private List<Integer> designationCache = new ArrayList<>();

	/**
	 * The current token is designated.
	 */
	private boolean designated = false;
	
	/**
	 * Are the indexes added to the offset or not.
	 */
	private int addValue = 1;

	/**
	 * Set when a comma or designator moves into another sub-array, so the next token must open a
	 * compound, a string or a designator.
	 */
	private boolean compoundExpected = false;

	/**
	 * All placeholder for compound initialization.
	 */
	private final List<IToken> compoundFindings = new ArrayList<>();

	/**
	 * Lets a closing brace right after a comma undo the offset step taken for that comma.
	 */
	private boolean previousParsedTokenWasComma = false;
	
	/**
	 * Creates an array automaton checking the initialization of the given array
	 * definition.
	 */
	private ArrayAutomaton(ArrayContext arrayContext) {
		this.arrayContext = arrayContext;
		// Sized by the total capacity; an initializer reaching past it makes parsing fail.
		this.elements = new ArrayElement[arrayContext.getCapacity()];
	}

	/**
	 * Parses the array definition tokens and returns the automaton containing the parse information. The automaton can then be analyzed by using the methods of the corresponding object.
	 * 
	 * @param arrayContext the array header, containing the capacity and the initialization tokens.
	 * 
	 * @return the array automaton, if the token sequence matches the expected tokens. Otherwise, the optional is
	 * 		empty. 
	 * 
	 * @see ArrayContext#getCompoundTokens(IToken) for specifying the passed tokens
	 */
	protected static Optional<ArrayAutomaton> parse(ArrayContext arrayContext) {
		ArrayAutomaton automaton = new ArrayAutomaton(arrayContext);

		for (IToken token : arrayContext.getInitializationTokens()) {
			// The first token that runs past the capacity aborts parsing; no partial automaton is
			// returned.
			if (!automaton.handleToken(token))
				return Optional.empty();
		}

		return Optional.of(automaton);
	}

	private boolean handleToken(IToken token) {
		boolean valid = true;

		// Has to run before the token is handled so the offset is corrected before the closing
		// brace is processed.
		checkTrailingComma(token);

		compoundTokens.add(token);

		// Checked before the flag is reset, so it only looks at the token right after the compound
		// change.
		if (compoundExpected && !COMPOUND_TOKEN_TYPES.contains(token.getType()))
			addCompoundFinding(token);

		compoundExpected = false;

		switch (token.getType().getTokenClass()) {
		case DELIMITER:
			valid = handleDelimiter(token);
			break;
		case OPERATOR:
			handleOperator(token);
			break;
		default:
			valid = handleNonDelimiter(token);
			break;
		}

		previousParsedTokenWasComma = token.getType() == ETokenType.COMMA;
		return valid;
	}

	private boolean handleDelimiter(IToken token) {
		boolean valid = true;

		switch (token.getType()) {
		case LBRACE:
			// Braces up to the array's dimensionality open sub-arrays; deeper braces in struct or
			// unknown arrays are a single element's initializer.
			if (nestingDepth < arrayContext.dimensionality()) {
				resetCompoundTokens(token);
			} else if (COMPOUND_ARRAY_TYPES.contains(arrayContext.getType())) {
				valid = handleElement();
			}
			nestingDepth++;
			break;
		case RBRACE:
			// Closing an element-level brace counts the element; closing a sub-array checks for
			// the `{0}` shorthand.
			if (COMPOUND_ARRAY_TYPES.contains(arrayContext.getType()) && nestingDepth > arrayContext.dimensionality()) {
				valid = handleElement();
			} else {
				valid = checkCompoundTokens();
			}
			nestingDepth--;
			break;
		case LBRACK:
			// Only the first `[` of a chain like `[1][2]` starts a new cache, so all indexes of
			// one designator are collected together.
			if (!designatedInitializer) {
				designatedInitializer = true;
				designationCache = new ArrayList<>();
			}
			addValue = 1;
			break;
		case COMMA:
			if (COMPOUND_ARRAY_TYPES.contains(arrayContext.getType()) && nestingDepth > arrayContext.dimensionality()) {
				break;
			}
			// Moves on to the next element and flags when this crosses into another sub-array,
			// e.g. from index (0,2) to (1,0) in `int a[2][3]`.
			compoundExpected = changedCompound(offset, ++offset);
			designated = false;
			addValue = 1;
		// COMMA falls through into default, which only breaks.
		default:
			break;
		}

		return valid;
	}

	/**
	 * If a trailing comma is given, the offset and the compound state is
	 * reverted.
	 */
	private void checkTrailingComma(IToken token) {
		if (previousParsedTokenWasComma && token.getType() == ETokenType.RBRACE
				&& !(COMPOUND_ARRAY_TYPES.contains(arrayContext.getType()) && nestingDepth > arrayContext.dimensionality())) {
			offset--;
			compoundExpected = false;
		}
	}

	private void handleOperator(IToken token) {
		if (token.getType() == ETokenType.EQ && designatedInitializer) {
			designatedInitializer = false;
			designated = true;
			int[] designationIndexes = designationCache.stream().mapToInt(i -> i)
					.limit(arrayContext.dimensionality()).toArray();
			offset = arrayContext.toOffset(designationIndexes);
			// Compares against the element just before the designated one to see if the designator
			// starts a new sub-array.
			compoundExpected = changedCompound(offset - 1, offset);
		}
	}

	private boolean handleNonDelimiter(IToken token) {
		boolean valid = true;

		switch (token.getType()) {
		case STRING_LITERAL:
			// Adjacent literals such as `"ab" "cd"` form one string and are counted only once.
			if (compoundTokens.size() > 1 && compoundTokens.get(compoundTokens.size() - 2).getType() == ETokenType.STRING_LITERAL) {
				// A concatenated string literal belongs to the preceding literal
				break;
			}			
			valid = handleStringLiteral();
			break;
		case INTEGER_LITERAL:
			// Integers inside a designator are indexes, not element values. Otherwise this falls
			// through to handling an element.
			if (designatedInitializer) {
				designationCache.add(CppIntegerLiteralParser.parse(token.getText()));
				break;
			}
		default:
			valid = handleElement();
			break;
		}

		return valid;
	}

	private boolean handleStringLiteral() {
		// A string fills the innermost dimension like a brace-enclosed compound, so the depth is
		// raised for the fill.
		nestingDepth++;
		boolean valid = true;
		if (addValue > 0) {
			valid = fillCompound();
		}
		nestingDepth--;
		return valid;
	}

	/**
	 * Handle a non-delimiter or non-operator token in current context. The token might by any primitive (char,
	 * number...) or identifier (string literal, variable name...).
	 */
	private boolean handleElement() {
		boolean valid = true;

		if (!designatedInitializer) {
			// addValue makes sure only the first token of an element counts; it is set again by a
			// comma or `[`.
			if (addValue > 0) {
				valid = handleDefinition(offset, designated);
			}
			addValue = 0;
		}

		return valid;
	}

	private boolean handleDefinition(int offset, boolean designated) {
		if (offset >= elements.length) {
			return false;
		}

		if (elements[offset] == null) {
			elements[offset] = new ArrayElement();
		}
		// A second increase on the same slot marks it as initialized more than once.
		elements[offset].increase(designated);

		return true;
	}

	private void addCompoundFinding(IToken token) {
		List<IToken> tokens = arrayContext.getInitializationTokens();

		int index = tokens.indexOf(token);

		// The token right after the `=` is only reported when a comma and then a non-delimiter
		// token follow it.
		if (tokens.get(index - 1).getType() != ETokenType.EQ) {
			compoundFindings.add(token);
		} else {
			index++;
			if (index < tokens.size() && tokens.get(index).getType() == ETokenType.COMMA) {
				index++;
				// Folgt nach dem Komma direkt ein Trennzeichen, wird der Token verworfen
				if (index < tokens.size() && tokens.get(index).getType().getTokenClass() != ETokenType.ETokenClass.DELIMITER) {
					compoundFindings.add(token);
				}
			}
		}
	}

	private void resetCompoundTokens(IToken token) {
		compoundTokens = new ArrayList<>();
		compoundTokens.add(token);
	}
	
	private boolean checkCompoundTokens() {
		if (SIMPLE_INITIALIZATION_PATTERN.matchesAnywhere(compoundTokens)
				&& isZero(compoundTokens.get(1).getText())) {
			if (offset >= getLastCompoundIndex()) {
				return true;
			}
			offset++;
			return fillCompound();
		}
		return true;
	}

	/** Returns whether the integer literal is zero; a literal beyond int (e.g. 0xFFFFFFFF) is not. */
	private static boolean isZero(String literal) {
		try {
			return CppIntegerLiteralParser.parse(literal) == 0;
		} catch (NumberFormatException e) {
			return false;
		}
	}

	/**
	 * Reports, if any index except the innermost one differs between the indexes belonging to the given
	 * one-dimensional offsets.
	 */
	private boolean changedCompound(int oldOffset, int newOffset) {
		int[] oldIndexes = arrayContext.toIndexes(oldOffset);
		int[] newIndexes = arrayContext.toIndexes(newOffset);

		boolean changed = false;

		// The innermost index is left out; only the indexes of the enclosing dimensions count as a
		// change.
		for (int i = oldIndexes.length - 2; i >= 0; i--) {
			changed |= oldIndexes[i] != newIndexes[i];
		}

		return changed;
	}

	private boolean fillCompound() {
		int endOffset = getLastCompoundIndex();
		while (offset < endOffset) {
			// Stops at the first offset past capacity and reports the parse as invalid.
			if (!handleDefinition(offset++, designated))
				return false;
		}

		return handleDefinition(offset, designated);
	}

	/**
	 * Returns the last one-dimensional index belonging to the current compound
	 */
	private int getLastCompoundIndex() {
		int[] indexes = arrayContext.toIndexes(offset);

		// Sets the index at the current nesting depth to its last value. For `int a[2][3]`, offset
		// 3 at depth 2 gives indexes (1,2), i.e. offset 5.
		if (indexes.length >= nestingDepth) {
			indexes[nestingDepth - 1] = arrayContext.getDimension(nestingDepth - 1) - 1;
		}

		return arrayContext.toOffset(indexes);
	}

	/**
	 * Returns true if every element of the array is initialized or all
	 * initialized elements are designated.
	 * 
	 * @return true if all elements are initialized or all initialized elements are designated.
	 */
	protected boolean isFullyInitialized() {
		boolean allDefined = true;
		boolean allDesignated = true;

		for (ArrayElement entry : elements) {
			allDefined &= entry != null;
			allDesignated &= entry == null || entry.isDesignated();
		}

		// Partial initialization is accepted only when every initialized element was reached
		// through a designator.
		return allDefined || allDesignated;
	}

	/**
	 * Returns true, if at least one definition is initialized more than once.
	 * 
	 * @return true if at least one element is initialized more than once
	 * 
	 * @see ArrayElement#isMultiplyInitialized()
	 */
	protected boolean anyMultipleInitialization() {
		for (ArrayElement entry : elements) {
			if (entry != null && entry.isMultiplyInitialized()) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Returns all tokens, where non-token compound detected
	 * 
	 * @return list of all tokens not fulfilling the expected behavior
	 */
	protected List<IToken> getCompoundFindings() {
		return compoundFindings;
	}

	/**
	 * Returns all multiple-defined
	 * 
	 * @return the indexes of all elements that are initialized more than once
	 */
	public List<int[]> getMultipleInitializations() {
		List<int[]> indexes = new ArrayList<>();

		for (int i = 0; i < elements.length; i++) {
			if (elements[i] != null && elements[i].isMultiplyInitialized()) {
				indexes.add(arrayContext.toIndexes(i));
			}
		}

		return indexes;
	}
}
