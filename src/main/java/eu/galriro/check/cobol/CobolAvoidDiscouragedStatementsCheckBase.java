package eu.galriro.check.cobol;

import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.core.CheckImplementationBase;
import eu.galriro.check.framework.core.phase.ECodeViewOption;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.TokenStreamUtils;

import java.util.Arrays;
import java.util.List;

/**
 * Abstract base class for COBOL checks that search for a list of statements and create a finding if any of them occur.
 */
public abstract class CobolAvoidDiscouragedStatementsCheckBase extends CheckImplementationBase {

	/**
	 * Discouraged statements are sequences consisting of ETokenType.
	 */
	private List<ETokenType[]> discouragedSequences = Arrays.asList();

	/**
	 * Creates the check with the given discouraged sequences.
	 */
	public CobolAvoidDiscouragedStatementsCheckBase(List<ETokenType[]> discouragedSequences) {
		// The list is stored as given; each array must hold at least one type, since its length
		// sets the finding span.
		this.discouragedSequences = discouragedSequences;
	}

	@Override
	public void execute() throws CheckException {
		// Matching runs on filtered tokens, so filtered-out tokens cannot break up or form a
		// sequence.
		List<IToken> tokens = context.getTokens(ECodeViewOption.FILTERED);

		for(ETokenType[] discouragedSequence : discouragedSequences) {
			// Starts at -1 so the first search begins at index 0.
			int findingIndex = -1;
			// Resuming one past the last match start means every occurrence is found, including
			// overlapping ones. Each sequence is scanned independently, so findings are grouped by
			// sequence, not ordered by position.
			while((findingIndex = TokenStreamUtils.firstTokenOfTypeSequence(tokens, findingIndex + 1, discouragedSequence)) != -1) {
				// A match of n types covers tokens [findingIndex, findingIndex + n), e.g. a hit at
				// 10 for a 4-type sequence spans 10 to 13.
				List<IToken> statementTokens = tokens.subList(findingIndex, findingIndex + discouragedSequence.length);
				createDiscouragedStatementFinding(statementTokens);
			}
		}
	}

	/**
	 * Creates a finding on the list of statementTokens with a descriptive message.
	 */
	protected abstract void createDiscouragedStatementFinding(List<IToken> statementTokens) throws CheckException;

}
