package eu.galriro.check.clike;

import eu.galriro.check.base.EntityCheckBase;
import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.TokenStreamUtils;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

/**
 * Base class of checks on the exception classes caught by catch clauses. Each
 * caught class (several for Java multi-catch) is passed to
 * {@link #createFindingForException(Optional)}, or an empty value for a catch
 * clause without class (e.g. C# {@code catch { }}); the finding spans the catch
 * header.
 */
public abstract class CatchExceptionCheckBase extends EntityCheckBase {

	/** Returns whether catching the class (empty: no class given) is reported. */
	protected abstract boolean createFindingForException(Optional<String> className) throws CheckException;

	/** Returns the finding message for catching the class. */
	protected abstract String getFindingMessage(Optional<String> className);

	/** {@inheritDoc} */
	@Override
	protected String getXPathSelectionString() {
		return "//STATEMENT[subtype('catch')]";
	}

	/** {@inheritDoc} */
	@Override
	protected void processEntity(ShallowEntity entity) throws CheckException {
		List<IToken> header = entity.ownStartTokens();
		int open = TokenStreamUtils.firstTokenOfType(header, ETokenType.LPAREN);
		int close = open < 0 ? -1 : TokenStreamUtils.findMatchingClosingToken(header, open + 1, ETokenType.LPAREN,
				ETokenType.RPAREN);
		List<IToken> findingTokens = header.subList(0, close < 0 ? Math.min(1, header.size()) : close + 1);
		for (Optional<String> className : getCaughtClasses(header, open, close)) {
			if (createFindingForException(className)) {
				createFinding(getFindingMessage(className), findingTokens);
			}
		}
	}

	/** Returns the caught classes of the catch header (one empty value if no class is given). */
	private static List<Optional<String>> getCaughtClasses(List<IToken> header, int open, int close) {
		List<Optional<String>> result = new ArrayList<>();
		if (open < 0 || close < 0) {
			result.add(Optional.empty());
			return result;
		}
		for (List<IToken> alternative : TokenStreamUtils.split(header.subList(open + 1, close), ETokenType.OR)) {
			StringBuilder name = new StringBuilder();
			for (IToken token : alternative) {
				ETokenType type = token.getType();
				if (type == ETokenType.FINAL || type == ETokenType.AT_OPERATOR || type == ETokenType.CONST) {
					continue;
				}
				if (type == ETokenType.IDENTIFIER || type == ETokenType.DOT || type == ETokenType.DOUBLE_COLON) {
					name.append(token.getText());
				} else {
					break;
				}
				if (type == ETokenType.IDENTIFIER && !isQualifierFollowing(alternative, token)) {
					break;
				}
			}
			result.add(name.length() == 0 ? Optional.empty() : Optional.of(name.toString()));
		}
		return result;
	}

	/** Returns whether a dot or scope operator follows the token in the tokens. */
	private static boolean isQualifierFollowing(List<IToken> tokens, IToken token) {
		int index = tokens.indexOf(token);
		return index + 1 < tokens.size() && (tokens.get(index + 1).getType() == ETokenType.DOT
				|| tokens.get(index + 1).getType() == ETokenType.DOUBLE_COLON);
	}
}
