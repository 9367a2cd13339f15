package org.solmerio.engine.index.analysis;

import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;

import java.util.Collection;
import java.util.EnumSet;
import java.util.Set;

import org.solmerio.engine.commons.pattern.PatternList;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.shared.TokenElementInfo;

/**
 * Creates a finding for each token whose text matches one of the given patterns. The search can be
 * restricted to tokens of certain types; without such a restriction all tokens are searched.
 */
public class SourceCodeSearchFindingAnalyzer extends FindingAnalyzerBase {

	/** The patterns a token text must match (completely) to be reported. */
	private final PatternList patterns;

	/** The message of the findings, followed by the text of the token. */
	private final String message;

	/** The token types searched; empty for all. */
	private final Set<ETokenType> tokenTypes = EnumSet.noneOf(ETokenType.class);

	/** Constructor. */
	public SourceCodeSearchFindingAnalyzer(PatternList patterns, String findingCategory, String findingGroup,
			String message) {
		super(findingCategory, findingGroup);
		this.patterns = patterns;
		this.message = message;
	}

	/** Restricts the search to tokens of the given type (in addition to types added before). */
	public void addTokenType(ETokenType tokenType) {
		tokenTypes.add(tokenType);
	}

	/** Searches the tokens of the elements. */
	public void process(Collection<TokenElementInfo> elements) throws SolmeRioException {
		performAnalysis(elements);
	}

	/** {@inheritDoc} */
	@Override
	protected void analyzeElement(TokenElementInfo element) {
		for (IToken token : element.getTokens()) {
			if ((tokenTypes.isEmpty() || tokenTypes.contains(token.getType())) && patterns.matchesAny(token.getText())) {
				addFinding(element, token, token, message + " " + token.getText());
			}
		}
	}
}
