/*
 * Enumerates contiguous runs of sibling statements in a method as extract-method candidates, then
 * filters and ranks them, all from the constructor. setRefactoringCandidates walks the method's
 * shallow entity tree and hands every begin/end index pair to addSingleCandidate.
 * addSingleCandidate builds the run with determineCandidateEntities and keeps it only if it
 * contains a statement, spans the finding line when one is set, and passes the candidate's length
 * and extractability checks. optimizeListOfCandidates then sorts the list, drops negative scores
 * and removes weaker enclosed candidates, so getRefactoringCandidates returns the final list.
 */
package com.melnevo.service.findings.refactoring;

import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntityTraversalUtils;
import eu.galriro.check.framework.shallowparser.util.ShallowParsingUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.logging.ILogger;

public class ExtractMethodCandidatesDeterminer {

    private final Method method;
    private final List<ExtractMethodCandidate> refactoringCandidates = new ArrayList<>();
    /**
     * Line that each kept candidate must span, or -1 to accept a candidate at any position.
     */
    private final int findingLineNumber;
    private final ILogger logger;

    public ExtractMethodCandidatesDeterminer(Method method, int findingLineNumber, ILogger logger) {
        this.method = method;
        this.findingLineNumber = findingLineNumber;
        this.logger = logger;
        // The list must be complete before it is sorted and pruned.
        setRefactoringCandidates(method.getEntity());
        optimizeListOfCandidates();
    }

    public List<ExtractMethodCandidate> getRefactoringCandidates() {
        return refactoringCandidates;
    }

    private void setRefactoringCandidates(ShallowEntity currentEntity) {
        List<ShallowEntity> children = currentEntity.getChildren();
        // For three children the ranges tried are [0,3), [0,2), [0,1), then [1,3), [1,2), [1,1),
        // and so on; a range whose end does not exceed its begin yields an empty run, which has no
        // statement and is dropped.
        for (int beginIndex = 0; beginIndex < children.size(); beginIndex++) {
            for (int endIndex = children.size(); endIndex > 0; endIndex--) {
                addSingleCandidate(children, beginIndex, endIndex);
            }

            // Stop collecting once there are more than 10.000 candidates to
            // keep the runtime bounded.
            if (refactoringCandidates.size() > 10000) {
                // The count is checked only after a whole begin index has been processed, so it
                // can overshoot 10,000.
                return;
            }

            // Lambda and anonymous class bodies get no candidates of their own, though they still
            // sit inside runs built at this level.
            if (children.get(beginIndex).getSubtype().equals("anonymous class") || children.get(beginIndex).getSubtype()
                    .equals("lambda")) {
                continue;
            }
            setRefactoringCandidates(children.get(beginIndex));
        }
    }

    private boolean candidateShouldBeConsidered(List<ShallowEntity> candidateEntities) {
        if (findingLineNumber == -1) {
            // I.e. we don't have to check whether this candidate covers a finding line.
            return true;
        }

        CCSMAssert.isTrue(!candidateEntities.isEmpty(), "Expected candidateEntities to be non-empty!");

        // Here we exploit that the given statements are a consecutive series of statements.
        int candidateStartLine = candidateEntities.get(0).getStartLine();
        int candidateEndLine = candidateEntities.get(candidateEntities.size() - 1).getEndLine();
        return (candidateStartLine <= findingLineNumber && candidateEndLine >= findingLineNumber);
    }

    private void addSingleCandidate(List<ShallowEntity> children, int beginIndex, int endIndex) {
        List<ShallowEntity> candidateEntities = determineCandidateEntities(children, beginIndex, endIndex);

        // The statement check runs first, so the non-empty assertion in
        // candidateShouldBeConsidered holds for every call from here.
        if (ShallowEntityTraversalUtils.listEntitiesOfType(candidateEntities, EShallowEntityType.STATEMENT).isEmpty()
                || !candidateShouldBeConsidered(candidateEntities)) {
            // Candidates without any statement or not covering the finding line are filtered here.
            return;
        }

        // An analysis failure for one range is logged at debug level and skipped, so the
        // enumeration carries on.
        try {
            ExtractMethodCandidate candidate = new ExtractMethodCandidate(method, candidateEntities);
            if (candidate.isLongEnough() && candidate.isExtractable()) {
                refactoringCandidates.add(candidate);
            }
        } catch (RefactoringAnalysisException e) {
            logger.debug("Could not analyze candidate for beginIndex " + beginIndex + " and endIndex " + endIndex +
                    ". Skipping this one.", e);
        } catch (Exception e) {
            logger.debug("Critical error while analyze candidate for beginIndex " + beginIndex + " and endIndex "
                    + endIndex + ". Skipping this one.", e);
        }
    }

    /**
     * Builds the run for the half-open range [beginIndex, endIndex). An if, try or switch
     * contributes the entities that ShallowParsingUtils.getCompleteStatement gives for it, while
     * entities whose subtype contains else or equals catch, finally, case or default are skipped
     * when met on their own.
     */
    private static List<ShallowEntity> determineCandidateEntities(List<ShallowEntity> children, int beginIndex,
                                                                  int endIndex) {
        List<ShallowEntity> candidateEntities = new ArrayList<>();
        for (int i = beginIndex; i < endIndex; i++) {
            ShallowEntity statement = children.get(i);
            String subType = statement.getSubtype();

            if (subType.equals("if") || subType.equals("try") || subType.equals("switch")) {
                List<ShallowEntity> completeStatement = ShallowParsingUtils.getCompleteStatement(statement);
                candidateEntities.addAll(completeStatement);
            } else if (!subType.contains("else") && !subType.equals("catch") && !subType.equals("finally") && !subType
                    .equals("case") && !subType.equals("default")) {
                // I.e. each statement type except 'if', 'try', 'switch' and their
                // corresponding sub statements which should be considered as
                // separated statements
                candidateEntities.add(statement);
            }
        }
        return candidateEntities;
    }

    private void removeNegativeCandidates() {
        Iterator<ExtractMethodCandidate> iterator = refactoringCandidates.iterator();
        while (iterator.hasNext()) {
            ExtractMethodCandidate candidate = iterator.next();
            if (candidate.getScore() < 0) {
                iterator.remove();
            }
        }
    }

    private void removeWorseEmbracedCandidates() {
        List<ExtractMethodCandidate> removalCandidates = new ArrayList<>();
        for (int candidatePosition = 0; candidatePosition < refactoringCandidates.size(); candidatePosition++) {
            ExtractMethodCandidate candidate = refactoringCandidates.get(candidatePosition);
            for (int childPos = candidatePosition + 1; childPos < refactoringCandidates.size(); childPos++) {
                ExtractMethodCandidate worseCandidate = refactoringCandidates.get(childPos);
                if (isWorseEmbracedCandidate(candidate, worseCandidate)) {
                    removalCandidates.add(worseCandidate);
                }
            }
        }
        refactoringCandidates.removeAll(removalCandidates);
    }

    private static boolean isWorseEmbracedCandidate(ExtractMethodCandidate candidate,
                                                    ExtractMethodCandidate worseCandidate) {
        return worseCandidate.getStartLine() >= candidate.getStartLine() && worseCandidate.getEndLine() <= candidate
                .getEndLine() && worseCandidate.getInputParameters().containsAll(candidate.getInputParameters()) &&
                worseCandidate.getReturnParameters().containsAll(candidate.getReturnParameters());
    }

    public void sortCandidates() {
        if (refactoringCandidates.isEmpty()) {
            return;
        }
        // Reverse natural ordering puts the highest-ranked candidate at index 0.
        Collections.sort(refactoringCandidates, Collections.reverseOrder());
    }

    private void optimizeListOfCandidates() {
        sortCandidates();

        // If the first candidate has a negative score (i.e., all candidates
        // have a negative score), the candidates with negative score aren't removed,
        // because the user nevertheless might be interested in them.
        if (!refactoringCandidates.isEmpty() && refactoringCandidates.get(0).getScore() >= 0) {
            // Index 0 holds the top candidate after sorting, so a non-negative score there means
            // at least one candidate survives this removal.
            removeNegativeCandidates();
        }

        // Remove candidates that are embraced by a better candidate.
        removeWorseEmbracedCandidates();
    }
}
