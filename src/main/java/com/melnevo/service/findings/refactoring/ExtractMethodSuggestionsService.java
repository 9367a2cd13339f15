/*
 * Answers a read request for a finding id with ranked extract-method suggestions for the method
 * that contains the finding. processQuery loads the finding and the file's token element.
 * obtainMethod picks the control flow graph whose method encloses the finding and wraps it in a
 * Method along with the enclosing classes' attribute names. determineExtractMethodSuggestions then
 * runs ExtractMethodCandidatesDeterminer and keeps a number of top candidates that depends on the
 * method's size. The result is a RefactoringSuggestions carrying the kept suggestions and the
 * method's line span.
 */
package com.melnevo.service.findings.refactoring;

import com.melnevo.index.dataflow.CFGConstructor;
import com.melnevo.index.tracking.index.TrackedFindingsByIdIndex;

import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntityTraversalUtils;
import eu.galriro.check.framework.shallowparser.util.ShallowParsingUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.solmerio.engine.controlflowgraph.ControlFlowGraph;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.resource.TokenElementIndex;
import org.solmerio.engine.index.shared.TokenElementInfo;
import org.solmerio.engine.index.shared.TrackedFinding;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceParameterDoc;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.resource.ResourceServiceBase;
import org.solmerio.engine.service.shared.EHttpMethod;

@ASolmeRioService(id = "extract-method-suggestion", scopes = { ESolmeRioServiceScope.PROJECT })
@ASolmeRioServiceDoc(description = "Returns extract method refactoring suggestions for a given finding.")
@ASolmeRioServiceMethodDoc(method = EHttpMethod.GET, returnValue = "List<RefactoringSuggestion>", description = "A sorted list (best-first) of refactoring suggestions for the method with the given finding. Null if no suggestions are available.")
@ASolmeRioServiceParameterDoc(methods = EHttpMethod.GET, name = "finding-id", description = "Contains the finding id, from " +
        "which the method can be determined such that refactoring suggestions can be made.", required = true)
public class ExtractMethodSuggestionsService
        extends
        ResourceServiceBase {

    /** Parameter to retrieve the refactoring suggestions for */
    public static final String FINDING_ID_PARAMETER = "finding-id";

    @Override
    protected Object processQuery(HttpQuery query, String uniformPath, HistoryAccessOption historyAccessOption,
                                  boolean recursive) throws StorageException, ServiceException {
        // The read permission is checked before the finding id is read or any index is opened.
        getPermissions().checkReadCurrentProject();

        query.requireParameter(FINDING_ID_PARAMETER);

        String findingId = query.getStringParameter(FINDING_ID_PARAMETER);

        TrackedFindingsByIdIndex findingsIndex =
                openProjectIndex(TrackedFindingsByIdIndex.class, historyAccessOption);
        // obtainMethod turns a null finding into an IllegalArgumentException, which is not a
        // SolmeRioException and so is not handled by the catch below.
        TrackedFinding finding = findingsIndex.getValue(findingId);

        TokenElementIndex index = openContentIndex(uniformPath, historyAccessOption);
        // Entities come from the file at uniformPath, and the finding's lines are matched against
        // that file only.
        TokenElementInfo fileTokenElementInfo = index.getValue(uniformPath);
        try {
            // Any SolmeRioException, for example no control flow graph covering the finding, is
            // logged and answered with null instead of an error.
            Method method = obtainMethod(fileTokenElementInfo, finding);
            return determineExtractMethodSuggestions(method, finding);
        } catch (SolmeRioException e) {
            getLogger().error(e.getMessage(), e);
            return null;
        }
    }

    // The determiner does all its work in its constructor, so its list is already final by the
    // time it is read here.
    private RefactoringSuggestions determineExtractMethodSuggestions(Method method, TrackedFinding finding) {
        ExtractMethodCandidatesDeterminer determiner = new ExtractMethodCandidatesDeterminer(method,
                determineLineNumberForNestingDepthFindings(finding), getLogger());
        List<ExtractMethodCandidate> candidates = determiner.getRefactoringCandidates();
        // Keeps about a tenth of the method's entity count, at least three, and no more than
        // exist. For example, 45 entities give (int) 4.5 = 4, 20 entities give 2 raised to 3, and
        // only 2 candidates cap the result at 2.
        int appropriateNumberOfCandidates = (int) (method.getLength() * 0.1);
        int upperBoundForNumberOfCandidates = Math.max(appropriateNumberOfCandidates, 3);
        int numberOfCandidates = Math.min(upperBoundForNumberOfCandidates, candidates.size());
        List<RefactoringSuggestion> suggestions = new ArrayList<>();
        // Candidates are already sorted best first, so the first numberOfCandidates entries are
        // the top ones.
        for (int i = 0; i < numberOfCandidates; i++) {
            ExtractMethodCandidate candidate = candidates.get(i);
            suggestions.add(new RefactoringSuggestion(candidate));
        }
        int methodStartLine = method.getEntity().getStartLine();
        int methodEndLine = method.getEntity().getEndLine();
        RefactoringSuggestions refactoringSuggestions = new RefactoringSuggestions(suggestions, methodStartLine,
                methodEndLine);
        return refactoringSuggestions;
    }

    // Only nesting-depth findings restrict candidates to runs covering the finding's start line;
    // any other finding type yields -1, which the determiner treats as no restriction.
    private static int determineLineNumberForNestingDepthFindings(TrackedFinding finding) {
        if (finding.getTypeId().equals("Metric Violations/Nesting Depth")) {
            return TrackedFindingUtils.getStartLine(finding);
        } else {
            return -1;
        }
    }

    /**
     * Return a Method that belongs to a tokenElement and contains a finding.
     *
     * @param tokenElement a TokenElement
     * @param finding      a TrackedFinding
     */
    private Method obtainMethod(TokenElementInfo tokenElement, TrackedFinding finding) throws SolmeRioException {
        if (finding == null) {
            throw new IllegalArgumentException("Parameter finding must not be null!");
        }

        List<ShallowEntity> shallowEntities = tokenElement.getRawShallowEntities();
        int findingStartLine = TrackedFindingUtils.getStartLine(finding);
        int findingEndLine = TrackedFindingUtils.getEndLine(finding);
        // Class entities selected by the finding's line range supply the attribute names that are
        // passed to Method as global variables.
        List<ShallowEntity> classEntities = ShallowParsingUtils.getClassEntities(shallowEntities, findingStartLine,
                findingEndLine);
        List<String> globalVariables = ShallowParsingUtils.getClassAttributes(classEntities);
        List<ControlFlowGraph> graphs = getControlFlowGraphs(tokenElement, shallowEntities);
        // getControlFlowGraphOfMethodFromFinding returns the first graph whose method spans the
        // finding, so reversing the list lets the graphs that come last in CFGConstructor's order
        // win when several qualify.
        Collections.reverse(graphs);
        ControlFlowGraph methodCfg = TrackedFindingUtils.getControlFlowGraphOfMethodFromFinding(graphs, finding);
        // The first method entity among the graph's entities becomes the Method's root, matching
        // the entity the finding was checked against.
        ShallowEntity methodEntity = ShallowEntityTraversalUtils
                .listEntitiesOfType(methodCfg.getEntities(), EShallowEntityType.METHOD).get(0);

        return new Method(methodEntity, globalVariables, methodCfg);
    }

    /**
     * Return a list of control flow graphs for the given TokenElement.
     *
     * @param tokenElement    a TokenElement
     * @param shallowEntities the corresponding ShallowEntities for the given TokenElement
     */
    private List<ControlFlowGraph> getControlFlowGraphs(TokenElementInfo tokenElement,
                                                        List<ShallowEntity> shallowEntities)
            throws SolmeRioException {
        List<ControlFlowGraph> graphs = CFGConstructor.getControlFlowGraphs(tokenElement.getLanguage(),
                tokenElement.getUniformPath(), shallowEntities, getLogger());
        // An empty result becomes a SolmeRioException, which processQuery logs and answers with
        // null.
        if (graphs.isEmpty()) {
            throw new SolmeRioException("Could not obtain any control flow graphs from tokenElement " + tokenElement
                    .toString() + " and shallowEntities " + shallowEntities.toString());
        }
        return graphs;
    }

}
