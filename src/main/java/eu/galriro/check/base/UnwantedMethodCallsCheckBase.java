package eu.galriro.check.base;

import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

import java.util.List;
import java.util.Set;

/**
 * Base class of checks that report calls of unwanted methods. A call is a
 * (dotted) name followed by an opening parenthesis, or a name standing alone
 * as statement (command syntax); the name must equal an unwanted method, e.g.
 * {@code System.exit} or {@code free}.
 */
public abstract class UnwantedMethodCallsCheckBase extends EntityCheckBase {

	/** Returns the (dotted) names of the unwanted methods. */
	protected abstract Set<String> getUnwantedMethods();

	/** {@inheritDoc} Statements and attributes (with initializers) are searched by default. */
	@Override
	protected String getXPathSelectionString() {
		return "//STATEMENT | //ATTRIBUTE";
	}

	/** {@inheritDoc} */
	@Override
	protected void processEntity(ShallowEntity entity) {
		List<IToken> tokens = entity.ownStartTokens();
		Set<String> unwanted = getUnwantedMethods();
		for (int start = 0; start < tokens.size(); start++) {
			if (tokens.get(start).getType() != ETokenType.IDENTIFIER
					|| (start > 0 && isMemberAccess(tokens.get(start - 1)))) {
				continue;
			}
			int end = start + 1;
			while (end + 1 < tokens.size() && isMemberAccess(tokens.get(end))
					&& tokens.get(end + 1).getType() == ETokenType.IDENTIFIER) {
				end += 2;
			}
			boolean call = end < tokens.size() && tokens.get(end).getType() == ETokenType.LPAREN;
			boolean command = start == 0 && (end == tokens.size() || isStatementEnd(tokens.get(end)));
			if (!call && !command) {
				continue;
			}
			StringBuilder name = new StringBuilder();
			for (int i = start; i < end; i++) {
				name.append(tokens.get(i).getText());
			}
			String methodName = name.toString();
			if (unwanted.contains(methodName)) {
				createFinding("Call of unwanted method `" + methodName + "`", tokens.get(start), tokens.get(end - 1));
			}
		}
	}

	/** Returns whether the token accesses a member (dot or arrow). */
	private static boolean isMemberAccess(IToken token) {
		ETokenType type = token.getType();
		return type == ETokenType.DOT || type == ETokenType.POINTERTO || type == ETokenType.DOUBLE_COLON;
	}

	/** Returns whether the token ends a statement. */
	private static boolean isStatementEnd(IToken token) {
		ETokenType type = token.getType();
		return type == ETokenType.SEMICOLON || type == ETokenType.EOL || type == ETokenType.COMMA;
	}
}
