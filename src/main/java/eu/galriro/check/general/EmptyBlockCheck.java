package eu.galriro.check.general;

import eu.galriro.check.framework.core.Check;
import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.core.CheckImplementationBase;
import eu.galriro.check.framework.core.EFindingEnablement;
import eu.galriro.check.framework.core.option.CheckOption;
import eu.galriro.check.framework.core.phase.ECodeViewOption;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.TokenStreamUtils;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntityTraversalUtils;
import eu.galriro.check.framework.util.tokens.TokenUtils;

import java.util.List;

import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.UnmodifiableList;
import org.solmerio.lib.commons.collections.UnmodifiableSet;

/**
 * Reports `{}` blocks that contain no comment. This covers do statements, modules, types,
 * non-abstract methods and the listed statement kinds. Types and methods can be exempted by
 * options.
 */
@Check(name = EmptyBlockCheck.CHECK_NAME, description = "Empty blocks are typically not required and can confuse the reader "
		+ "as it is unclear if the empty block was intended or should be filled later on. "
		+ "To clarify this, developers should place an explanatory comment into the block.", groupName = "Bad practice", defaultEnablement = EFindingEnablement.YELLOW, languages = {
				ELanguage.JAVA, ELanguage.CPP, ELanguage.CS, ELanguage.JAVASCRIPT })
public class EmptyBlockCheck extends CheckImplementationBase {

	/**
	 * A set containing all of the STATEMENT subtypes that end or can end with a
	 * block {@code "{}"}
	 */
	private static final UnmodifiableSet<String> STATEMENT_SUBTYPES_ENDING_WITH_BLOCK = CollectionUtils
			.asUnmodifiableHashSet("if", "else", "else if", "switch", "for", "foreach", "while", "anonymous block",
					"with", "try", "catch", "finally", "lock", "synchronized", "fixed", "using", "checked", "unchecked",
					"unsafe");

	/** The name of this check. */
	public static final String CHECK_NAME = "Empty blocks";

	/**
	 * If this flag is set to true empty methods are allowed. The default value is
	 * false.
	 */
	@CheckOption(name = CHECK_NAME + ": allow empty methods", description = "If this option is enabled, empty methods are still allowed even if they technically are empty blocks.")
	private boolean allowEmptyMethods = false;

	/**
	 * If this flag is set to true empty types are allowed. The default value is
	 * false.
	 */
	@CheckOption(name = CHECK_NAME + ": allow empty types", description = "If this option is enabled, empty types are still allowed even if they technically are empty blocks.")
	private boolean allowEmptyTypes = false;

	/** {@inheritDoc} */
	@Override
	public void execute() throws CheckException {

		// The tokens and the syntax tree use the same filtered, preprocessed view. Brace offsets
		// taken from entity tokens can therefore be found again in fileTokens.
		List<IToken> fileTokens = context.getTokens(ECodeViewOption.FILTERED_PREPROCESSED);
		for (ShallowEntity entity : ShallowEntityTraversalUtils
				.listAllEntities(context.getAbstractSyntaxTree(ECodeViewOption.FILTERED_PREPROCESSED))) {
			// Options are checked first, so exempt types and methods never get a brace search.
			if (!shouldReport(fileTokens, entity)) {
				continue;
			}

			Pair<Integer, Integer> bracesOffsets = getBracesOfBlockIfEmpty(entity);

			if (bracesOffsets == null) {
				continue;
			} else {
				int openingBraceOffset = bracesOffsets.getFirst();
				int closingBraceOffset = bracesOffsets.getSecond();
				// A block holding only a comment counts as intentional and is not reported.
				if (!containtsCommentsBetweenOffsets(fileTokens, openingBraceOffset, closingBraceOffset)) {
					context.createFindingForOffsets(constructMessage(entity), openingBraceOffset, closingBraceOffset,
							ECodeViewOption.ETextViewOption.FILTERED_CONTENT);
				}
			}
		}
	}

	/**
	 * @return {@code null} if the entities tokens don't contain an empty
	 *         {@code {}}. If not, a pair of the offsets of the braces are returned
	 */
	private static Pair<Integer, Integer> getBracesOfBlockIfEmpty(ShallowEntity entity) {
		// In a do statement the block follows `do` and the statement ends with `while (...)`, so
		// the block is searched at the start.
		if (isEntityThatBeginsWithBlock(entity)) {
			return getBracesOfEmptyBlockAtBeginning(entity);

		}
		if (isEntityThatEndsWithBlock(entity)) {
			return getBracesOfEmptyBlockAtEnd(entity);
		}
		return null;
	}

	/**
	 * @return {@code true} iff the {@code STATEMENT} subtype allows an empty block
	 *         at the beginning
	 */
	private static boolean isEntityThatBeginsWithBlock(ShallowEntity entity) {
		return entity.getType() == EShallowEntityType.STATEMENT && "do".equals(entity.getSubtype());
	}

	/**
	 * @return {@code true} iff the entity allows for an empty block at the end
	 */
	private static boolean isEntityThatEndsWithBlock(ShallowEntity entity) {
		switch (entity.getType()) {
		case MODULE:
		case TYPE:
			return true;
		case METHOD:
			// Abstract methods have no body, so there is no block to check.
			return !"abstract".equals(entity.getSubtype());
		case STATEMENT:
			return STATEMENT_SUBTYPES_ENDING_WITH_BLOCK.contains(entity.getSubtype());
		default:
			return false;
		}
	}

	/**
	 * For the stored entity it is assumed that its token stream contains a {}-Block
	 * at the beginning (e.g. a do-while block). If this is an empty Block, it's
	 * offsets are returned, else null.
	 * <p>
	 * Note that the fact that the block is at the beginning of the stream will be
	 * checked and if it isn't the case null will be returned.
	 */
	private static Pair<Integer, Integer> getBracesOfEmptyBlockAtBeginning(ShallowEntity entity) {
		UnmodifiableList<IToken> entityTokens = entity.includedTokens();

		int openingBraceIndex = TokenStreamUtils.firstTokenOfType(entityTokens, ETokenType.LBRACE);
		if (openingBraceIndex == -1) {
			return null;
		} else if (openingBraceIndex != 0 && openingBraceIndex != 1) {
			return null;
		}

		int closingBraceIndex = TokenStreamUtils.firstTokenOfType(entityTokens, ETokenType.RBRACE);
		if (closingBraceIndex == -1) {
			return null;
		} else if (openingBraceIndex != closingBraceIndex - 1) {
			return null;
		}

		// indexToOffsets takes the closing index first. The returned pair is still (opening
		// offset, closing offset).
		return indexToOffsets(entityTokens, closingBraceIndex, openingBraceIndex);
	}

	/**
	 * For the stored entity it is assumed that its token stream contains a {}-Block
	 * at the end (e.g. a function). If this is an empty Block, it's offsets are
	 * returned, else null.
	 * <p>
	 * Note that the fact that the block is at the end of the stream will be checked
	 * and if it isn't the case null will be returned.
	 */
	private static Pair<Integer, Integer> getBracesOfEmptyBlockAtEnd(ShallowEntity entity) {
		UnmodifiableList<IToken> entityTokens = entity.includedTokens();

		int closingBraceIndex = TokenStreamUtils.lastTokenOfType(entityTokens, ETokenType.RBRACE);

		if (closingBraceIndex == -1) {
			return null;
		} else if (closingBraceIndex != entityTokens.size() - 1 && closingBraceIndex != entityTokens.size() - 2) {
			return null;
		}

		int openingBraceIndex = TokenStreamUtils.lastTokenOfType(entityTokens, ETokenType.LBRACE);
		if (openingBraceIndex == -1) {
			return null;
		} else if (openingBraceIndex != closingBraceIndex - 1) {
			return null;
		}

		/* make sure we are not looking at an array assignment */
		if (openingBraceIndex > 0 && entityTokens.get(openingBraceIndex - 1).getType() == ETokenType.RBRACK) {
			return null;
		}

		return indexToOffsets(entityTokens, closingBraceIndex, openingBraceIndex);
	}

	/**
	 * Returns the offsets corresponding to the Tokens with the given indexes
	 */
	private static Pair<Integer, Integer> indexToOffsets(UnmodifiableList<IToken> tokens, int first, int second) {
		IToken openingBrace = tokens.get(second);
		IToken closingBrace = tokens.get(first);

		return Pair.createPair(openingBrace.getOffset(), closingBrace.getOffset());
	}

	/**
	 * For the passed in @param rawTokens, it is checked if the block between
	 * {@code startOffset} and {@code endOffset} contains comment Tokens
	 */
	private static boolean containtsCommentsBetweenOffsets(List<IToken> rawTokens, int startOffset, int endOffset) {
		// Tokens are assumed to be in offset order. Comments count only after the opening brace is
		// reached, and the scan ends at the closing brace.
		boolean active = false;
		for (IToken token : rawTokens) {
			if (token.getOffset() == startOffset) {
				active = true;
			} else if (active && TokenUtils.isCommentToken(token)) {
				return true;
			} else if (token.getOffset() == endOffset) {
				return false;
			}
		}
		// This is reached only if no token carries the closing brace's offset, which means the two
		// token views disagree.
		CCSMAssert.fail("Didn't find a token with endOffset");
		return false;
	}

	// Only types and methods are governed by options. Every other entity kind is always reported.
	private boolean shouldReport(List<IToken> fileTokens, ShallowEntity entity) {
		switch (entity.getType()) {
		case TYPE:
			return !allowEmptyTypes;
		case METHOD: {
			return !allowEmptyMethods && !isAbstractJavaScript(fileTokens, entity);
		}
		default:
			return true;
		}
	}

	/**
	 * Detects whether the given {@link ShallowEntity} is a JavaScript method that
	 * seems to be an abstract method. This is the case iff the JS-Documentation
	 * contains the {@code @abstract} tag.
	 */
	private static boolean isAbstractJavaScript(List<IToken> fileTokens, ShallowEntity entity) {
		if (TokenStreamUtils.getLanguage(entity.getAllTokens()) != ELanguage.JAVASCRIPT) {
			/* code is not written in JavaScript and can therefore be neither */
			return false;
		}

		/*
		 * as the method is written in JavaScript, the method must be preceded by a
		 * documentation comment if it is abstract.
		 */
		int startTokenOffset = entity.getStartOffset();
		int startTokenIndexInFileTokens = findIndexOfTokenWithOffset(fileTokens, startTokenOffset);
		// -1 means no token starts at the method's offset. 0 means the method is the first token,
		// so nothing can precede it.
		if (startTokenIndexInFileTokens <= 0) {
			return false;
		}
		// Only the token directly before the method is inspected, so any token between the doc
		// comment and the method hides the tag.
		IToken potentialCommentToken = fileTokens.get(startTokenIndexInFileTokens - 1);
		return potentialCommentToken.getType() == ETokenType.DOCUMENTATION_COMMENT
				&& potentialCommentToken.getText().contains("@abstract");
	}

	/**
	 * finds the index of the token that begins at the given offset in
	 * {@code fileTokens}
	 *
	 * @return the index or {@code -1} iff there is no token starting at the offset
	 */
	private static int findIndexOfTokenWithOffset(List<IToken> fileTokens, int offset) {
		for (int i = 0; i < fileTokens.size(); i++) {
			int currentOffset = fileTokens.get(i).getOffset();
			if (currentOffset == offset) {
				return i;
			}
			// Offsets are ascending, so the search can stop as soon as it has passed the wanted
			// offset.
			if (currentOffset > offset) {
				return -1;
			}
		}
		return -1;
	}

	/**
	 * Constructs the finding message for an empty block of the provided entity.
	 * Makes subtype of entity available in message, if non-null
	 */
	private static String constructMessage(ShallowEntity entity) {
		String message = "Empty block";
		if (entity != null) {
			// Gives messages such as `Empty block: if`.
			message += ": " + entity.getSubtype();
		}
		return message;
	}

}
