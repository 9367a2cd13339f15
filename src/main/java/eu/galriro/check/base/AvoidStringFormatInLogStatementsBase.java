package eu.galriro.check.base;

import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Base class of checks on log statements: statements that start with a call of
 * a log method (e.g. {@code LOGGER.info(...)}, {@code log.Debug(...)}) on a
 * receiver whose name contains "log". Subclasses examine them in
 * {@link #processEntity(ShallowEntity)}.
 */
public abstract class AvoidStringFormatInLogStatementsBase extends EntityCheckBase {

	/** The names (lower case) of log methods. */
	private static final Set<String> LOG_METHODS = Set.of("trace", "debug", "info", "warn", "warning", "error",
			"fatal", "severe", "fine", "finer", "finest", "config", "log", "logdebug", "loginformation",
			"logwarning", "logerror", "logcritical", "logtrace", "critical");

	/** {@inheritDoc} */
	@Override
	protected String getXPathSelectionString() {
		return "//STATEMENT";
	}

	/** {@inheritDoc} Keeps the log statements. */
	@Override
	protected List<ShallowEntity> filterEntities(List<ShallowEntity> entities) {
		List<ShallowEntity> result = new ArrayList<>();
		for (ShallowEntity entity : entities) {
			if (isLogStatement(entity.ownStartTokens())) {
				result.add(entity);
			}
		}
		return result;
	}

	/** Returns whether the tokens start with a call of a log method. */
	private static boolean isLogStatement(List<IToken> tokens) {
		int index = 0;
		while (index + 2 < tokens.size() && tokens.get(index).getType() == ETokenType.IDENTIFIER
				&& tokens.get(index + 1).getType() == ETokenType.DOT) {
			index += 2;
		}
		if (index == 0 || index + 1 >= tokens.size() || tokens.get(index + 1).getType() != ETokenType.LPAREN) {
			return false;
		}
		String receiver = tokens.get(index - 2).getText().toLowerCase(Locale.ROOT);
		return receiver.contains("log") && LOG_METHODS.contains(tokens.get(index).getText().toLowerCase(Locale.ROOT));
	}
}
