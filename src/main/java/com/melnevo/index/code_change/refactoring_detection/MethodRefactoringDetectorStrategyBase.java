package com.melnevo.index.code_change.refactoring_detection;

import com.melnevo.index.code_change.MethodMatchRegion;

import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.typetracker.ITypeResolution;
import eu.galriro.check.framework.typetracker.ScopedTypeLookup;
import eu.galriro.check.framework.typetracker.TypeTrackerFactory;
import eu.galriro.check.framework.typetracker.TypedVariable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;

import org.solmerio.engine.core.logging.ISolmeRioLogger;
import org.solmerio.lib.commons.algo.Diff;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.PairList;

/**
 * Base class that contains general algorithm for method refactoring detection
 * that language-dependent strategy implementations can use and override.
 */
public abstract class MethodRefactoringDetectorStrategyBase implements IMethodRefactoringDetectorStrategy {

    /** The analyzed language of the old and new method */
    protected ELanguage language;

    protected RenameDetector renameDetector;
    protected ITypeResolution oldTypeResolution;
    protected ITypeResolution newTypeResolution;
    private ISolmeRioLogger logger;
    /** The local refactoring detectors for the language */
    protected List<ILocalRefactoringDetector> detectors = new ArrayList<>();

    /**
     * Pairs of the method call pattern of a matched old method (first) and the
     * method call pattern of the corresponding new method (second).
     */
    protected PairList<String, String> methodCallPatternMapping = new PairList<>();

    public MethodRefactoringDetectorStrategyBase(ELanguage language,
            RenameDetector renameDetector, ISolmeRioLogger logger) {
        this.language = language;
        this.renameDetector = renameDetector;
        this.logger = logger;

        // Order matters: foundEssentialChange stops at the first detector that decides, so a
        // variable rename is checked before unchanged tokens and method or class renames.
        detectors.add(this::detectVariableRename);
        detectors.add(this::detectUnchangedTokens);
        detectors.add(this::detectMethodRename);
        detectors.add(this::detectClassRename);
        detectors.add(new IgnoredTokenTypeDetector(getIgnoredTokenTypes()));
    }

    @Override
    public boolean containsRefactoringsOnly(MethodMatchRegion newMethod) {
        // Rename state from the previous method pair must not influence this comparison.
        renameDetector.reset();

        MethodMatchRegion oldMethod = newMethod.getMatch();
        CCSMAssert.isNotNull(oldMethod);
        CCSMAssert.isNotNull(oldMethod.getContent());
        CCSMAssert.isNotNull(newMethod.getContent());

        ShallowEntity oldEntity = oldMethod.getContent().getEntity();
        ShallowEntity newEntity = newMethod.getContent().getEntity();

        CCSMAssert.isTrue(
                TypeTrackerFactory.supportsLanguage(language),
                "Type tracker needs to be implemented for " + language + " in order to use MethodRefactoringDetectorBase!");


        // Each side gets its own type resolution seeded with its parameters, so parameter names
        // resolve to TypedVariables inside the bodies.
        oldTypeResolution =
                TypeTrackerFactory.createTypeTracker(language)
                        .createTypeResolution(Collections.singletonList(oldEntity), logger, scopedTypeLookupOfParameters(oldMethod));
        newTypeResolution =
                TypeTrackerFactory.createTypeTracker(language)
                        .createTypeResolution(Collections.singletonList(newEntity), logger, scopedTypeLookupOfParameters(newMethod));

        // Here it is assumed that the parameters for the old and new method are listed in the
        // same order.
        initializeVariableRenamesWithParameters(oldMethod, newMethod);

        return entitiesEqual(oldEntity, newEntity);
    }

    /**
     * Returns a type lookup that maps the names of the given parameters to their respective {@link TypedVariable}.
     */
    private static ScopedTypeLookup scopedTypeLookupOfParameters(MethodMatchRegion method) {
        ScopedTypeLookup variableLookup = new ScopedTypeLookup();
        for (TypedVariable parameter : method.getParameters()) {
            variableLookup.putTypeInfo(
                    parameter.getVariableName(),
                    parameter
            );
        }

        return variableLookup;
    }


    private void initializeVariableRenamesWithParameters(MethodMatchRegion oldMethod, MethodMatchRegion newMethod) {
        int minSize = Math.min(oldMethod.getParameters().size(), newMethod.getParameters().size());
        for (int i = 0; i < minSize; i++) {
            // Parameters are paired by position and each pair registered as a variable renaming;
            // the return value is ignored and surplus parameters on the longer side are not
            // registered.
            renameDetector.isValidVariableRenaming(oldMethod.getParameters().get(i), newMethod.getParameters().get(i));
        }
    }

    /**
     * Checks whether two entities are equal (excluding their children) and
     * whether their children are pairwise equal.
     */
    protected boolean entitiesEqual(ShallowEntity oldEntity, ShallowEntity newEntity) {
        // Every return path below must call exitScope to keep enterScope and exitScope balanced in
        // the rename detector.
        renameDetector.enterScope();

        if (oldEntity.hasChildren() && newEntity.hasChildren()) {
            List<ShallowEntity> oldChildren = oldEntity.getChildren();
            List<ShallowEntity> newChildren = newEntity.getChildren();

            if (!areOwnStartAndEndTokensEqual(oldEntity, newEntity)) {
                renameDetector.exitScope();
                return false;
            }

            // Children are matched recursively with entitiesEqual itself, so nested scopes are
            // entered and exited during the diff.
            Diff.Delta<ShallowEntity> delta = Diff.computeDelta(oldChildren, newChildren, this::entitiesEqual);

            if (delta.getSize() == 0) {
                renameDetector.exitScope();
                return true;
            }

            // A non-empty delta is accepted only if the strategy can explain every difference as a
            // supported refactoring.
            boolean result = childrenDeltaContainsRefactoringsOnly(delta);

            renameDetector.exitScope();

            return result;
        } else {
            // Entities where either side has no children are compared on all their tokens.
            boolean result = areStatementsEqual(oldEntity, oldEntity.includedTokens(), newEntity,
                    newEntity.includedTokens());
            renameDetector.exitScope();
            return result;
        }
    }

    /**
     * Returns true if the own start tokens and the own end tokens of the given entities are equal.
     */
    protected boolean areOwnStartAndEndTokensEqual(ShallowEntity oldEntity, ShallowEntity newEntity) {
        return areStatementsEqual(oldEntity, oldEntity.ownStartTokens(), newEntity, newEntity.ownStartTokens())
                && areStatementsEqual(oldEntity, oldEntity.ownEndTokens(), newEntity, newEntity.ownEndTokens());
    }

    /**
     * Checks whether the differences between the children in the given delta
     * consist only of refactorings the strategy supports.
     */
    protected abstract boolean childrenDeltaContainsRefactoringsOnly(Diff.Delta<ShallowEntity> delta);

    /**
     * Checks if the two token lists are equal apart from detected refactorings, i.e. both lists
     * have been completely iterated without finding an essential change.
     */
    protected boolean areStatementsEqual(ShallowEntity oldEntity, List<IToken> oldTokens, ShallowEntity newEntity,
                                         List<IToken> newTokens) {

        ParallelTokenListIterator parallelTokenListIterator = new ParallelTokenListIterator(oldTokens, oldTypeResolution.getTypeLookup(oldEntity), newTokens, newTypeResolution.getTypeLookup(newEntity));
        // Iteration stops at the first essential change or when either list is exhausted; only
        // reaching both ends at once counts as equal, so a trailing extra token fails.
        while (parallelTokenListIterator.hasMoreTokens() && !foundEssentialChange(parallelTokenListIterator)) {
            parallelTokenListIterator.next();
        }

        return parallelTokenListIterator.bothEndsReached();
    }

    /**
     * Runs all refactoring detectors on the given token iterator one after the other
     * and returns true if the first detector that can make a decision returned REAL_CHANGE
     * or if no detector could make a decision.
     */
    private boolean foundEssentialChange(ParallelTokenListIterator parallelTokenListIterator) {
        for (ILocalRefactoringDetector detection : detectors) {
            // Store the positions so that they can be restored if the detector made no decision
            // but moved the iterators.
            int oldStartPos = parallelTokenListIterator.getOldTokenListIterator().getTokenPos();
            // Positions are taken per detector so that a NO_DECISION from one detector cannot
            // leave the iterators moved for the next detector.
            int newStartPos = parallelTokenListIterator.getNewTokenListIterator().getTokenPos();

            ELocalRefactoringDetectionResult result = detection.process(parallelTokenListIterator);

            if (result == ELocalRefactoringDetectionResult.REAL_CHANGE) {
                return true;
            } else if (result == ELocalRefactoringDetectionResult.REFACTORING) {
                return false;
            }

            parallelTokenListIterator.getOldTokenListIterator().setTokenPos(oldStartPos);
            parallelTokenListIterator.getNewTokenListIterator().setTokenPos(newStartPos);
        }

        // If no detector decides, the token difference is treated as an essential change.
        return true;
    }

    /**
     * Reports a refactoring if the current old and new tokens are equal.
     */
    private ELocalRefactoringDetectionResult detectUnchangedTokens(ParallelTokenListIterator tokenListIterator) {
        if (tokenListIterator.tokenNameAndTypesEqual()) {
            return ELocalRefactoringDetectionResult.REFACTORING;
        }

        return ELocalRefactoringDetectionResult.NO_DECISION;
    }

    /** Returns the set of tokens that can be renamed */
    protected EnumSet<ETokenType> getRenameableTokenTypes() {
        return EnumSet.of(ETokenType.IDENTIFIER);
    }

    /**
     * Get the set of token types that should be ignored during token comparison.
     */
    protected EnumSet<ETokenType> getIgnoredTokenTypes() {
        return EnumSet.noneOf(ETokenType.class);
    }

    /**
     * Register that the old name is renamed to the new name, if both variables are renameable
     * and is a valid renaming.
     */
    protected ELocalRefactoringDetectionResult detectVariableRename(ParallelTokenListIterator tokenListIterator) {
        // Both current tokens must have the same renameable type; otherwise a rename is not
        // considered.
        if (!tokenListIterator.bothAreAnyOfType(getRenameableTokenTypes())) {
            return ELocalRefactoringDetectionResult.NO_DECISION;
        }

        return detectVariableRename(tokenListIterator, tokenListIterator.getOldTokenText(), tokenListIterator.getNewTokenText());
    }

    /**
     * Register that the old name is renamed to the new name, if both variables are known
     * and it is a valid renaming. Returns NO_DECISION if one of the variables is unknown.
     */
    protected ELocalRefactoringDetectionResult detectVariableRename(ParallelTokenListIterator parallelTokenListIterator, String oldVariableName, String newVariableName) {
        TypedVariable oldVariable = parallelTokenListIterator.getOldTypeInfo(oldVariableName);
        TypedVariable newVariable = parallelTokenListIterator.getNewTypeInfo(newVariableName);

        // Unknown names are left to later detectors such as method or class rename.
        if (oldVariable == null || newVariable == null) {
            return ELocalRefactoringDetectionResult.NO_DECISION;
        }

        if (renameDetector.isValidVariableRenaming(oldVariable, newVariable)) {
            return ELocalRefactoringDetectionResult.REFACTORING;
        }

        // Both names are known variables but the renaming conflicts with earlier registered
        // renamings.
        return ELocalRefactoringDetectionResult.REAL_CHANGE;
    }

    /** Detects a rename of a method that is called. */
    protected ELocalRefactoringDetectionResult detectMethodRename(ParallelTokenListIterator parallelTokenListIterator) {
        if (isMethodInvocation(parallelTokenListIterator)) {
            return detectMethodRename(parallelTokenListIterator.getOldTokenText(), parallelTokenListIterator.getNewTokenText());
        }

        return ELocalRefactoringDetectionResult.NO_DECISION;
    }

    /** Detects a method rename from the old to the new name. */
    protected ELocalRefactoringDetectionResult detectMethodRename(String oldMethodName, String newMethodName) {
        // Without a rule for the old name the method rename detector cannot judge and defers.
        if (!renameDetector.existsMethodRenamingRuleFor(oldMethodName)) {
            return ELocalRefactoringDetectionResult.NO_DECISION;
        }

        if (renameDetector.isValidMethodRenaming(oldMethodName, newMethodName)) {
            return ELocalRefactoringDetectionResult.REFACTORING;
        } else {
            return ELocalRefactoringDetectionResult.REAL_CHANGE;
        }
    }

    /** Should return true if, right at the iterator's position, a method invocation starts. */
    protected abstract boolean isMethodInvocation(ParallelTokenListIterator parallelTokenListIterator);

    /**
     * Detects a rename of a class.
     */
    protected ELocalRefactoringDetectionResult detectClassRename(ParallelTokenListIterator parallelTokenListIterator) {
        if (!parallelTokenListIterator.bothAreAnyOfType(getRenameableTokenTypes())) {
            return ELocalRefactoringDetectionResult.NO_DECISION;
        }

        String oldClassName = parallelTokenListIterator.getOldTokenText();

        if (!renameDetector.existsClassRenamingRuleFor(oldClassName)) {
            return ELocalRefactoringDetectionResult.NO_DECISION;
        } else if (renameDetector.isValidClassRenaming(oldClassName,
                parallelTokenListIterator.getNewTokenText())) {
            return ELocalRefactoringDetectionResult.REFACTORING;
        } else {
            return ELocalRefactoringDetectionResult.REAL_CHANGE;
        }
    }

    /**
     * Adds all pairs of matched method call patterns to the method call pattern mapping.
     */
    @Override
    public void addAllMatchedMethods(List<MethodMatchRegion> methodMatchRegions) {
        for (MethodMatchRegion newRegion : methodMatchRegions) {
            MethodMatchRegion match = newRegion.getMatch();
            // Regions without a match are skipped; the mapping may hold duplicate pairs if the
            // same regions are added again.
            if (match != null) {
                String oldPattern = match.getMethodCallPattern();
                String newPattern = newRegion.getMethodCallPattern();
                methodCallPatternMapping.add(oldPattern, newPattern);
            }
        }
    }
}
