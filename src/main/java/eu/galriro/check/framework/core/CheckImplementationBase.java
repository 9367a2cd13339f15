package eu.galriro.check.framework.core;

import eu.galriro.check.framework.core.phase.ECodeViewOption;
import eu.galriro.check.framework.core.xpath.ShallowEntityXPath;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.util.CppLanguageFeatureParser;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.logging.ILogger;
import org.solmerio.lib.commons.region.OffsetBasedRegion;

/**
 * Base class of all checks. A check is created once, gets its options set,
 * is {@link #initialize() initialized} and then {@link #execute() executed}
 * once per element, reading the element's data from the {@link #context} and
 * reporting findings through the {@code createFinding} methods.
 */
public abstract class CheckImplementationBase {

	/** The context of the element currently checked. */
	protected ICheckContext context;

	/** Sets the context the check reads from and reports to. */
	public void setContext(ICheckContext context) {
		this.context = context;
	}

	/** Called once after the options are set, before the first execution. */
	public void initialize() throws CheckException {
		// nothing to do by default
	}

	/** Checks the element of the current {@link #context}. */
	public abstract void execute() throws CheckException;

	/**
	 * Returns the view of the code the check works on; {@link #select(String)}
	 * and the findings for tokens use it.
	 */
	protected ECodeViewOption getCodeViewOption() {
		return ECodeViewOption.FILTERED;
	}

	/**
	 * Returns whether the element is C++ code (and not C), judged by its file
	 * extension and, for headers, its tokens.
	 */
	protected boolean isCpp() throws CheckException {
		return CppLanguageFeatureParser.isCpp(context.getUniformPath(), context.getTokens(ECodeViewOption.UNFILTERED));
	}

	/** Returns the logger of the context. */
	protected ILogger getLogger() {
		return context.getLogger();
	}

	/**
	 * Selects the entities matching the given XPath expression from the root
	 * entity of the {@link #getCodeViewOption() code view}.
	 */
	protected List<ShallowEntity> select(String xPath) throws CheckException {
		return select(context.getRootEntity(getCodeViewOption()), xPath);
	}

	/**
	 * Selects the entities matching the given XPath expression from the root
	 * entity of the unfiltered, preprocessed code view.
	 */
	protected List<ShallowEntity> selectUnfilteredPreProcessed(String xPath) throws CheckException {
		return select(context.getRootEntity(ECodeViewOption.UNFILTERED_PREPROCESSED), xPath);
	}

	/**
	 * Selects the entities matching the given XPath expression, evaluated with
	 * the given entity as context node. The result is a new, modifiable list in
	 * document order.
	 */
	public static List<ShallowEntity> select(ShallowEntity entity, String xPath) throws CheckException {
		return ShallowEntityXPath.select(entity, xPath);
	}

	/** Returns the text view that the offsets of tokens of the code view refer to. */
	private ECodeViewOption.ETextViewOption getTextViewOption() {
		switch (getCodeViewOption()) {
		case UNFILTERED:
		case UNFILTERED_PREPROCESSED:
			return ECodeViewOption.ETextViewOption.UNFILTERED_CONTENT;
		default:
			return ECodeViewOption.ETextViewOption.FILTERED_CONTENT;
		}
	}

	/** Creates a finding for the whole element. */
	protected void createFinding(String message) {
		context.createFindingForElement(message);
	}

	/** Creates a finding for the given line (1-based). */
	protected void createFinding(String message, int line) {
		createFinding(message, line, line);
	}

	/** Creates a finding for the given lines (1-based, inclusive). */
	protected void createFinding(String message, int startLine, int endLine) {
		context.createFindingForLines(message, startLine - 1, endLine - 1, getTextViewOption());
	}

	/** Creates a finding for the given token. */
	protected void createFinding(String message, IToken token) {
		createFinding(message, token, token);
	}

	/** Creates a finding from the start of the first to the end of the last token. */
	protected void createFinding(String message, IToken startToken, IToken endToken) {
		context.createFindingForOffsets(message, startToken.getOffset(), endToken.getEndOffset() - 1,
				getTextViewOption());
	}

	/** Creates a finding spanning the given (non-empty) tokens. */
	protected void createFinding(String message, List<IToken> tokens) {
		createFinding(message, tokens.get(0), CollectionUtils.getLast(tokens));
	}

	/** Creates a finding spanning the tokens of the entity (its first line if it has no tokens). */
	protected void createFinding(String message, ShallowEntity entity) {
		List<IToken> tokens = entity.includedTokens();
		if (tokens.isEmpty()) {
			createFindingOnFirstLine(message, entity);
			return;
		}
		createFinding(message, tokens);
	}

	/** Creates a finding for the first line of the entity. */
	protected void createFindingOnFirstLine(String message, ShallowEntity entity) {
		createFinding(message, entity.getStartLine());
	}

	/**
	 * Creates a finding spanning the tokens of an entity of the unfiltered code
	 * view (whose offsets refer to the unfiltered text).
	 */
	protected void createFindingOnUnfilteredCode(String message, ShallowEntity entity) {
		List<IToken> tokens = entity.includedTokens();
		if (tokens.isEmpty()) {
			createFindingOnFirstLine(message, entity);
			return;
		}
		context.createFindingForOffsets(message, tokens.get(0).getOffset(),
				CollectionUtils.getLast(tokens).getEndOffset() - 1, ECodeViewOption.ETextViewOption.UNFILTERED_CONTENT);
	}

	/** Creates one finding per entity, each linked to the others. */
	protected void createFindingForSiblingEntities(String message, List<ShallowEntity> entities) {
		PairList<IToken, IToken> startAndEndTokens = new PairList<>();
		for (ShallowEntity entity : entities) {
			List<IToken> tokens = entity.includedTokens();
			if (!tokens.isEmpty()) {
				startAndEndTokens.add(tokens.get(0), CollectionUtils.getLast(tokens));
			}
		}
		createFindingForSiblings(message, startAndEndTokens);
	}

	/**
	 * Returns an XPath expression selecting all entities of the given type with
	 * one of the given subtypes.
	 */
	protected static String createSelectionPattern(EShallowEntityType type, String... subtypes) {
		StringBuilder pattern = new StringBuilder("//").append(type.name()).append('[');
		for (int i = 0; i < subtypes.length; i++) {
			if (i > 0) {
				pattern.append(" or ");
			}
			pattern.append("subtype('").append(subtypes[i]).append("')");
		}
		return pattern.append(']').toString();
	}

	/**
	 * Creates one finding per region given by a start and end token, each linked
	 * to the others.
	 */
	protected void createFindingForSiblings(String message, PairList<IToken, IToken> startAndEndTokens) {
		List<OffsetBasedRegion> regions = new ArrayList<>();
		for (int i = 0; i < startAndEndTokens.size(); i++) {
			regions.add(new OffsetBasedRegion(startAndEndTokens.getFirst(i).getOffset(),
					startAndEndTokens.getSecond(i).getEndOffset() - 1));
		}
		context.createFindingForSiblingsInCurrentFile(message, regions);
	}
}
