package com.melnevo.index.code_change.refactoring_detection;

import com.melnevo.index.code_change.refactoring_detection.java.ThisKeywordInsertionDetector;

import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.TokenStreamUtils;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.typetracker.ITypeResolution;
import eu.galriro.check.framework.typetracker.TypedVariable;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.solmerio.engine.core.logging.ISolmeRioLogger;
import org.solmerio.lib.commons.algo.Diff;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;

/**
 * Base class for strategies of C-like languages. In addition to the general
 * detection, this detects extract variable refactorings.
 */
public abstract class CLikeMethodRefactoringDetectorStrategyBase extends MethodRefactoringDetectorStrategyBase {

    /**
     * Mapping of every potentially extracted variable (key) to the expression it was extracted from (value).
     * The candidates of a delta are added before its modified statements are compared and removed afterwards.
     */
    protected Map<TypedVariable, List<IToken>> extractedVariablesCandidates = new HashMap<>();

    /**
     * Contains variables that were actually extracted, i.e. that were used in the modified statements.
     */
    protected Set<TypedVariable> actualExtractions = new HashSet<>();

    /**
     * Creates the strategy for method refactoring detection with
     * language-specific local refactoring detectors. When adding more refactoring
     * detectors to a strategy implementation, make sure to check their order!
     */
    public CLikeMethodRefactoringDetectorStrategyBase(ELanguage language, RenameDetector renameDetector,
            ISolmeRioLogger logger) {
        // The two C-like detectors run after the five base detectors, so a plain token equality or
        // variable rename is decided before literal casing or an inserted this keyword is
        // considered.
        super(language, renameDetector, logger);
        detectors.add(new NumberLiteralCasingChangeDetector());
        detectors.add(new ThisKeywordInsertionDetector());
    }

    @Override
    protected boolean childrenDeltaContainsRefactoringsOnly(Diff.Delta<ShallowEntity> delta) {
        return deltaEmptyAfterVariableExtraction(delta);
    }

    private boolean deltaEmptyAfterVariableExtraction(Diff.Delta<ShallowEntity> delta) {
        PairList<ShallowEntity, ShallowEntity> modifiedStatements = new PairList();

        PairList<ShallowEntity, Boolean> addedStatements = new PairList();
        MethodRefactoringDetectionUtils.filterAddedAndModifiedLinesFromDelta(delta, addedStatements, modifiedStatements);

        // Null means some added or removed child is not a local variable declaration, so the delta
        // cannot be explained by extract variable alone.
        Map<TypedVariable, List<IToken>> extractedVariablesInScope = getVariableExtractions(addedStatements);
        if (extractedVariablesInScope == null) {
            return false;
        }

        boolean allStatementsAreUnchanged = true;
        // Candidates must be registered before the modified statements are compared, because
        // detectVariableRename consults them while entitiesEqual walks the token lists.
        extractedVariablesCandidates.putAll(extractedVariablesInScope);
        for (Pair<ShallowEntity, ShallowEntity> changedStatementPair : modifiedStatements) {
            // The first unequal pair decides the result, so later pairs are not compared and
            // cannot record further extractions.
            if (!entitiesEqual(changedStatementPair.getFirst(), changedStatementPair.getSecond())) {
                allStatementsAreUnchanged = false;
                break;
            }
        }

        // Every declared variable must have been matched against its expression at least once; a
        // declaration that is never used in place of its expression is a real change.
        allStatementsAreUnchanged = allStatementsAreUnchanged && actualExtractions.containsAll(extractedVariablesInScope.keySet());

        // Removing the candidates again keeps them from leaking into sibling or outer deltas,
        // while actualExtractions is never cleared here.
        for (TypedVariable extractedVariable : extractedVariablesInScope.keySet()) {
            extractedVariablesCandidates.remove(extractedVariable);
        }

        return allStatementsAreUnchanged;
    }

    /**
     * Checks if all added or removed entities are local variable declarations.
     * In that case, a map of the declared typed variables to the expression
     * that was extracted to the variable is returned.
     * If any entity is not a local variable declaration, null is returned.
     */
    private Map<TypedVariable, List<IToken>> getVariableExtractions(
            PairList<ShallowEntity, Boolean> addedOrRemovedEntries) {

        Map<TypedVariable, List<IToken>> extractedVariablesInScope = new HashMap<>();
        for (Pair<ShallowEntity, Boolean> addedOrRemovedEntryTuple : addedOrRemovedEntries) {
            ShallowEntity entity = addedOrRemovedEntryTuple.getFirst();
            // Any non-statement or any statement other than a local variable declaration aborts
            // the whole extraction check, not just this entry.
            if (entity.getType() != EShallowEntityType.STATEMENT || !entity.getSubtype().equals("local variable")) {
                return null;
            }

            List<IToken> extractedExpression = getAssignmentRightHandSide(entity);
            // True marks an entry from the old side, so its variable is resolved in the old
            // method; false resolves it in the new one.
            ITypeResolution typeResolution = addedOrRemovedEntryTuple.getSecond() ? oldTypeResolution : newTypeResolution;
            TypedVariable extractedVariable = typeResolution.getTypeLookup(entity).getTypeInfo(entity.getName());

            extractedVariablesInScope.put(extractedVariable, extractedExpression);
        }

        return extractedVariablesInScope;
    }

    /**
     * Returns the tokens between the first {@code =} and the last token of the given entity,
     * or null if the entity contains no {@code =}.
     */
    private static List<IToken> getAssignmentRightHandSide(ShallowEntity entity) {
        List<IToken> tokens = entity.includedTokens();
        int index = TokenStreamUtils.firstTokenOfType(tokens, ETokenType.EQ);
        if (index == -1) {
            return null;
        }
        // The last token is excluded, so for "int x = a + b ;" the expression is the three tokens
        // a, +, b. A declaration without initializer yields null, which detectVariableRename
        // treats as no candidate.
        return tokens.subList(index + 1, tokens.size() - 1);
    }

    @Override
    protected boolean areOwnStartAndEndTokensEqual(ShallowEntity oldEntity, ShallowEntity newEntity) {
        // Braces are stripped so that adding or removing braces around a block does not count as a
        // change of the enclosing statement.
        List<IToken> oldOwnStartTokens = TokenStreamUtils.removeAtEnd(oldEntity.ownStartTokens(), ETokenType.LBRACE);
        List<IToken> newOwnStartTokens = TokenStreamUtils.removeAtEnd(newEntity.ownStartTokens(), ETokenType.LBRACE);
        List<IToken> oldOwnEndTokens = TokenStreamUtils.removeAtFront(oldEntity.ownEndTokens(), ETokenType.RBRACE);
        List<IToken> newOwnEndTokens = TokenStreamUtils.removeAtFront(newEntity.ownEndTokens(), ETokenType.RBRACE);

        return areStatementsEqual(oldEntity, oldOwnStartTokens, newEntity, newOwnStartTokens)
                && areStatementsEqual(oldEntity, oldOwnEndTokens, newEntity, newOwnEndTokens);
    }

    @Override
    protected ELocalRefactoringDetectionResult detectVariableRename(ParallelTokenListIterator tokenListIterator) {
        TypedVariable oldVariable = tokenListIterator.getOldTypeInfo(tokenListIterator.getOldTokenText());
        TypedVariable newVariable = tokenListIterator.getNewTypeInfo(tokenListIterator.getNewTokenText());
        // An old variable occurring where the new code still has its original expression means the
        // variable was inlined; the new iterator is moved to the expression's last token before
        // next() advances both sides.
        if (extractedVariablesCandidates.get(oldVariable) != null && tokenListIterator.newEquals(extractedVariablesCandidates.get(oldVariable))) {
            tokenListIterator.next();
            actualExtractions.add(oldVariable);
            return ELocalRefactoringDetectionResult.REFACTORING;
        } else if (extractedVariablesCandidates.get(newVariable) != null && tokenListIterator.oldEquals(extractedVariablesCandidates.get(newVariable))) {
            tokenListIterator.next();
            actualExtractions.add(newVariable);
            return ELocalRefactoringDetectionResult.REFACTORING;
        }

        return super.detectVariableRename(tokenListIterator);
    }

    @Override
    protected boolean isMethodInvocation(ParallelTokenListIterator parallelTokenListIterator) {
        // Only an identifier directly followed by an opening parenthesis on both sides counts as a
        // call.
        return parallelTokenListIterator.bothMatchTypeSequence(
                0,
                ETokenType.IDENTIFIER,
                ETokenType.LPAREN
        );
    }
}
