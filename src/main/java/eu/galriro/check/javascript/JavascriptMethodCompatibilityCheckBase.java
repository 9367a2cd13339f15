package eu.galriro.check.javascript;

import eu.galriro.check.base.EntityCheckBase;
import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.TokenStreamUtils;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Base class of checks that report calls of JavaScript methods with
 * compatibility problems: calls {@code receiver.name(...)} of a registered
 * method name with one of the registered argument counts.
 */
public abstract class JavascriptMethodCompatibilityCheckBase extends EntityCheckBase {

	/** The argument count of calls without arguments. */
	protected static final Integer NO_ARGS = 0;

	/** The registered methods with the argument counts of suspicious calls. */
	private final Map<String, Set<Integer>> suspiciousMethods = new HashMap<>();

	/** Registers the suspicious methods (with {@link #addSuspiciousMethod(String, Integer...)}). */
	protected abstract void buildMethodMap();

	/** Returns the finding message for a call of the method. */
	protected abstract String getFindingMessage(String methodName);

	/** Registers a method whose calls with one of the given argument counts are suspicious. */
	protected void addSuspiciousMethod(String methodName, Integer... argumentCounts) {
		suspiciousMethods.put(methodName, Set.copyOf(Arrays.asList(argumentCounts)));
	}

	/** {@inheritDoc} */
	@Override
	protected String getXPathSelectionString() {
		return "//STATEMENT | //ATTRIBUTE";
	}

	/** {@inheritDoc} Registers the methods (with the current options) before the entities are processed. */
	@Override
	public void execute() throws CheckException {
		suspiciousMethods.clear();
		buildMethodMap();
		super.execute();
	}

	/** {@inheritDoc} */
	@Override
	protected void processEntity(ShallowEntity entity) throws CheckException {
		List<IToken> tokens = entity.ownStartTokens();
		for (int index : TokenStreamUtils.firstTokenOfTypeSequences(tokens, 0, ETokenType.DOT, ETokenType.IDENTIFIER,
				ETokenType.LPAREN)) {
			IToken name = tokens.get(index + 1);
			Set<Integer> counts = suspiciousMethods.get(name.getText());
			if (counts != null && counts.contains(countArguments(tokens, index + 2))) {
				createFinding(getFindingMessage(name.getText()), name);
			}
		}
	}

	/** Returns the number of arguments of the call whose parenthesis is at the index. */
	private static int countArguments(List<IToken> tokens, int open) {
		List<IToken> arguments = TokenStreamUtils.tokensBetweenWithNesting(tokens, open, ETokenType.LPAREN,
				ETokenType.RPAREN);
		if (arguments.isEmpty()) {
			return 0;
		}
		return TokenStreamUtils.splitWithNesting(arguments, ETokenType.COMMA,
				List.of(ETokenType.LPAREN, ETokenType.LBRACK, ETokenType.LBRACE),
				List.of(ETokenType.RPAREN, ETokenType.RBRACK, ETokenType.RBRACE)).size();
	}
}
