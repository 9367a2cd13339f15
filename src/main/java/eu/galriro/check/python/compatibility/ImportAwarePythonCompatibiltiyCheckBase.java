package eu.galriro.check.python.compatibility;

import eu.galriro.check.base.EntityTokenCheckBase;
import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.core.phase.ECodeViewOption;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.util.tokens.TokenPatternMatch;
import eu.galriro.check.python.PythonImportExtractor;

import java.util.HashSet;
import java.util.List;

import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.UnmodifiableSet;

/**
 * Base for token-pattern checks whose matches depend on what the file imports. The imports are
 * collected once per run, before any entity is processed.
 */
public abstract class ImportAwarePythonCompatibiltiyCheckBase extends EntityTokenCheckBase {

	/** Imports in the file for coherent finding creation */
	private UnmodifiableSet<String> imports = new UnmodifiableSet<>(new HashSet<>());


	/**
	 * Uses {@link #getFindingPatterns()} to check for the occurrence of these patterns and emits
	 * a finding with appropriate message if any matches are found.
	 */
	@Override
	protected void processTokens(List<IToken> tokens) throws CheckException {
		List<PythonImportAwareFindingsPattern> findingPatterns = getFindingPatterns();
		for (PythonImportAwareFindingsPattern findingPattern : findingPatterns) {
			// Each pattern must define group 0 with at least one token, because its first and last
			// tokens bound the finding.
			for (TokenPatternMatch match : findingPattern.getMatches(tokens, imports)) {
				List<IToken> matchedTokens = match.groupTokens(0);
				String findingMessage = findingPattern.getFindingsMessage(matchedTokens);
				createFinding(findingMessage, matchedTokens.get(0),
						CollectionUtils.getLast(matchedTokens));
			}
		}
	}


	/** Returns the list of patterns to search for and how to evaluate matches */
	protected abstract List<PythonImportAwareFindingsPattern> getFindingPatterns();


	/** {@inheritDoc} Sets up the imports from {@link ECodeViewOption#FILTERED} view */
	@Override
	public void execute() throws CheckException {
		// This must happen before super.execute(), which drives processTokens. Otherwise the
		// patterns would see the initial empty set or the imports of an earlier run.
		imports = new UnmodifiableSet<>(
				PythonImportExtractor.extractImports(context.getRootEntity(ECodeViewOption.FILTERED))
						.getKeys());
		super.execute();
	}


	/**
	 * {@inheritDoc}
	 * Finding patterns should follow a match inside a statement. Therefore we select all
	 * statements and search for patterns within each of them.
	 */
	@Override
	protected String getXPathSelectionString() {
		return "//STATEMENT";
	}

}
