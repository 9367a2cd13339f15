package eu.galriro.check.cpp.misra.arrays;

import eu.galriro.check.cpp.CppIntegerLiteralParser;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.TokenStreamUtils;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.util.tokens.TokenPattern;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Optional;

/**
 * <p>
 * Containing contextual information about the array and its header and
 * initializer.
 * </p>
 *
 */
public class ArrayContext {

	/**
	 * Array definition. Length of each dimension.
	 */
	private final int[] dimensions;

	/**
	 * Full capacity of the array. Multiplication of all dimensions.
	 */
	private final int capacity;

	/**
	 * Capacity for each dimension
	 */
	private final int[] dimensionCapacities;

	/**
	 * All tokens after the initialization equals
	 */
	private final List<IToken> initializationTokens;

	/**
	 * Requires at least one `[integer]` before `=` and an initializer made of string literals or
	 * one brace group, with an optional `;` at the end.
	 */
	private static final TokenPattern ARRAY_INITIALIZATION_PATTERN = createArrayInitializationPattern();

	/**
	 * The type of the array. E.g. integer, string or struct.
	 * 
	 * @see EArrayType
	 */
	private final EArrayType type;

	private static TokenPattern createArrayInitializationPattern() {
		TokenPattern bracketPattern = new TokenPattern().sequence(ETokenType.LBRACK, ETokenType.INTEGER_LITERAL,
				ETokenType.RBRACK);
		TokenPattern compoundPattern = new TokenPattern().skipNested(ETokenType.LBRACE, ETokenType.RBRACE, true);
		TokenPattern stringLiteralPattern = new TokenPattern().repeatedAtLeastOnce(ETokenType.STRING_LITERAL);

		return new TokenPattern().beginningOfStream().skipTo(bracketPattern).repeated(bracketPattern)
				.sequence(ETokenType.EQ).alternative(stringLiteralPattern, compoundPattern)
				.optional(ETokenType.SEMICOLON).endOfStream();
	}

	/**
	 * Creates an {@link ArrayContext} from the given shallow entity, if it is an array definition.
	 * 
	 * @return the optional array context, if the tokens contain an array definition and initialization. Note, the
	 *         initialization tokens are included.
	 */
	public static Optional<ArrayContext> createArrayContext(ShallowEntity entity) {
		List<IToken> tokens = entity.includedTokens();

		if (!ARRAY_INITIALIZATION_PATTERN.matchesAnywhere(tokens))
			return Optional.empty();

		int leftBracketIndex = TokenStreamUtils.firstTokenOfType(tokens, ETokenType.LBRACK); // Subtract identifier
		// The token just before the first `[` is the array name, so the type is taken from the
		// tokens before it.
		EArrayType type = EArrayType.getType(tokens.subList(0, leftBracketIndex - 1));

		// All tokens within dimensions includes (brackets included)
		int eqIndex = TokenStreamUtils.firstTokenOfType(tokens.subList(leftBracketIndex, tokens.size()),
				ETokenType.EQ) + leftBracketIndex;

		// Fails as a whole if any dimension is not an integer literal, e.g. a macro or an
		// expression.
		return extractArrayDimensions(tokens.subList(leftBracketIndex, eqIndex)).map(
				d -> new ArrayContext(d, tokens.subList(eqIndex + 1, tokens.size()), type));
	}

	/**
	 * Takes all tokens of the dimension definition of an array a returns the dimensions
	 * 
	 * @param dimensionTokens include brackets
	 */
	private static Optional<int[]> extractArrayDimensions(List<IToken> dimensionTokens) {
		List<Integer> dimensions = new ArrayList<>();

		StringBuilder dimensionCache = new StringBuilder();

		for (IToken token : dimensionTokens) {
			switch (token.getType()) {
			case LBRACK:
				dimensionCache.setLength(0);
				break;
			case RBRACK:
				// A dimension may be made of several tokens; their joined text must form an
				// integer literal.
				if (!CppIntegerLiteralParser.isInteger(dimensionCache.toString()))
					return Optional.empty();

				try {
					dimensions.add(CppIntegerLiteralParser.parse(dimensionCache.toString()));
				} catch (NumberFormatException e) {
					// a dimension beyond int
					return Optional.empty();
				}
				break;
			default:
				dimensionCache.append(token.getText());
				break;
			}
		}

		return Optional.ofNullable(dimensions.stream().mapToInt(i -> i).toArray());
	}

	private ArrayContext(final int[] dimensions, List<IToken> initializationTokens, EArrayType type) {
		this.dimensions = dimensions;
		this.capacity = calculateCapacity();
		this.dimensionCapacities = calculateDimensionCapacities();
		this.initializationTokens = initializationTokens;
		this.type = type;
	}

	private int calculateCapacity() {
		int capacity = 1;
		for (int dimension : dimensions) {
			// A zero dimension gives capacity 0; this product can overflow int for very large
			// dimensions.
			capacity *= dimension;
		}
		return capacity;
	}

	private int[] calculateDimensionCapacities() {
		int[] dimensionCapacities = new int[dimensions.length];

		if (dimensionCapacities.length > 0) {
			// Each entry is the number of elements one step of that index spans. For `int a[2][3]`
			// the capacity is 6 and the entries are 3 and 1.
			dimensionCapacities[0] = capacity / dimensions[0];
			for (int i = 1; i < dimensions.length; i++) {
				dimensionCapacities[i] = dimensionCapacities[i - 1] / dimensions[i];
			}
		}

		return dimensionCapacities;
	}

	/**
	 * Converts the (one-dimensional) value to a multi-dimensional representation,
	 * (x,y,z) and similar. If the dimensionality is greater than the dimensionality
	 * of the array, higher nesting values will be ignored.
	 * 
	 * @param offset the one-dimensional offset of the token.
	 * 
	 * @return an array of length {@link #dimensionality()} with the matching indexes for the given offset
	 */
	public int[] toIndexes(int offset) {
		int indexes[] = new int[dimensionality()];

		// The last index is equal to the offset
		for (int i = 0; i < dimensionality(); i++) {
			// With `a[2][3]`, offset 5 gives 5/3 = 1, leaving 2, then 2/1 = 2, so (1,2).
			indexes[i] = offset / dimensionCapacities[i];
			offset -= indexes[i] * dimensionCapacities[i];
		}

		return indexes;
	}

	/**
	 * Convert an index from higher nesting layer into the corresponding one-dimensional offset
	 * 
	 * @param indexes the indexes from a sub element, e.g. struct array containing an array (sub-array)
	 */
	public int toOffset(int[] indexes) {
		int offset = 0;
		for (int i = 0; i < indexes.length; i++) {
			// Works on fewer indexes than the dimensionality; missing inner indexes count as 0.
			offset += dimensionCapacities[i] * indexes[i];
		}
		return offset;
	}

	public List<IToken> getInitializationTokens() {
		return initializationTokens;
	}

	public int getCapacity() {
		return capacity;
	}

	public int getDimension(int dimensionIndex) {
		// Indexes out of range give 0 instead of throwing.
		if (dimensionIndex < 0 || dimensionality() <= dimensionIndex) {
			return 0;
		} else {
			return dimensions[dimensionIndex];
		}
	}

	/**
	 * Returns the number of nesting levels of the array definition. E.g. `int a[5][5][5]` would have a dimensionality of
	 * 3
	 * 
	 * @return nesting levels, without the initialization level
	 */
	public int dimensionality() {
		return dimensions.length;
	}

	/**
	 * Take the first token of a compound (aka. index/definition) and returns all tokens in this compound.
	 * 
	 * @param startToken the first token of the compound, e.g. first """, '{' or '['
	 * 
	 * @return returns all compounds tokens
	 */
	public List<IToken> getCompoundTokens(IToken startToken) {
		final int startIndex = getInitializationTokens().indexOf(startToken);
		EnumSet<ETokenType> endTypes = ETokenType.getTokenTypesByClass(ETokenType.ETokenClass.DELIMITER);
		// The comma is removed from the end types, so a compound spans across commas up to the
		// next other delimiter.
		endTypes.remove(ETokenType.COMMA);

		int endIndex = TokenStreamUtils.firstTokenOfType(getInitializationTokens(), startIndex + 1,
				endTypes.toArray(new ETokenType[0]));

		// A trailing comma right before the end delimiter is left out of the compound.
		if (getInitializationTokens().get(endIndex - 1).getType() == ETokenType.COMMA) {
			endIndex--;
		}

		return getInitializationTokens().subList(startIndex, endIndex);
	}

	public EArrayType getType() {
		return type;
	}
}
