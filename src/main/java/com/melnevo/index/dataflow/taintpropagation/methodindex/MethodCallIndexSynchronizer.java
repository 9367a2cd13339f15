package com.melnevo.index.dataflow.taintpropagation.methodindex;

import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntityTraversalUtils;
import eu.galriro.check.framework.util.abap.AbapMethodCallRecognizer;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.solmerio.engine.commons.SolmeRioProcessorBase;
import org.solmerio.engine.core.core.ASolmeRioAttribute;
import org.solmerio.engine.core.core.ASolmeRioFieldParameter;
import org.solmerio.engine.core.core.ASolmeRioParameter;
import org.solmerio.engine.core.core.ASolmeRioProcessor;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.core.KeyDelta;
import org.solmerio.engine.index.dependencies.DependencyIndexBase;
import org.solmerio.engine.index.resource.TokenElementIndex;
import org.solmerio.engine.index.shared.TokenElementInfo;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.collections.SetMap;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Maintains the method call and the inverse method call index based on a list
 * of changed, deleted and added methods.
 */
@ASolmeRioProcessor
public class MethodCallIndexSynchronizer extends SolmeRioProcessorBase {

    private MethodIndex methodIndex;
    private KeyDelta methodDelta;
    @ASolmeRioFieldParameter(parameter = "method-calls", attribute = "rw-index", description = "The method call index to write to.")
    public MethodCallIndex callIndex;
    @ASolmeRioFieldParameter(parameter = "inverse-method-calls", attribute = "rw-index", description = "The inverse method call index to write the to")
    public MethodCallIndex inverseCallIndex;

    @ASolmeRioFieldParameter(parameter = "content", attribute = "r-index", description = "The content index")
    public TokenElementIndex contentIndex;

    @ASolmeRioParameter(name = "methods", minOccurrences = 1, maxOccurrences = 1, description = "The method index")
    public void setMethodIndex(@ASolmeRioAttribute(name = "r-index", description = "The index") MethodIndex methodIndex,
            @ASolmeRioAttribute(name = "delta", description = "The delta") KeyDelta methodDelta) {
        this.methodIndex = methodIndex;
        this.methodDelta = methodDelta;
    }

    /**
     * Lookup structure for method names. In case multiple abapMethods share a
     * method name.
     */
    private final SetMap<String, String> methodLookup = new SetMap<>();

    /** {@inheritDoc} */
    @Override
    public Void process() throws SolmeRioException {
        // Maps each plain method name to every signature sharing it, since calls are resolved by
        // name only.
        for (String methodSignature : methodIndex.getAllMethods()) {
            methodLookup.add(MethodIndex.getMethodName(methodSignature), methodSignature);
        }

        List<String> addedOrChangedMethods = MethodIndex.getMethodKeysFromDelta(methodDelta.getAddedOrChangedKeysAsStrings());
        List<String> deletedMethods = MethodIndex.getMethodKeysFromDelta(methodDelta.getDeletedKeysAsStrings());

        // Computed before any index write, because it reads the inverse call index in its current
        // state.
        List<String> methodsToUpdate = getMethodsToUpdate(deletedMethods, addedOrChangedMethods);
        PairList<String, ArrayList<String>> updatedValues = computeUpdatedValues(methodsToUpdate);

        Set<String> modifiedOrDeletedMethods = new HashSet<>(deletedMethods);
        modifiedOrDeletedMethods.addAll(methodsToUpdate);
        // Old inverse entries of every changed, recomputed or deleted method are cleared before
        // new values are written, so stale callers do not remain.
        DependencyIndexBase.removeInverseDependencies(callIndex, inverseCallIndex, new ArrayList<>(modifiedOrDeletedMethods));

        callIndex.removeValues(deletedMethods);
        inverseCallIndex.removeValues(deletedMethods);

        // Callers not found in computeUpdatedValues get no new entry, so their old outgoing edges
        // stay removed from the inverse index only.
        callIndex.setValues(updatedValues);
        DependencyIndexBase.updateInverseDependencies(inverseCallIndex, updatedValues);

        return null;
    }

    /**
     * Looks up the given methods in the method index and returns a list of lists of
     * the methods that are called in the respective methods.
     *
     * @param methodsToUpdate List of all method IDs for which we want to compute
     *                        method calls
     * @return for each method USED in inputMethod its the list of method called in
     *         that method
     */
    private PairList<String, ArrayList<String>> computeUpdatedValues(List<String> methodsToUpdate) throws StorageException {
        PairList<String, ArrayList<String>> result = new PairList<>();

        // The paths line up with methodsToUpdate by index; a null path means the method's file is
        // unknown and the method is skipped.
        List<String> uniformPaths = methodIndex.getFilesForMethods(methodsToUpdate);

        // Collect all the TokenElementInfos to avoid frequent index access
        Map<String, TokenElementInfo> elementInfoMap = collectTokenElementInfosForPaths(uniformPaths);

        for (int i = 0; i < methodsToUpdate.size(); i++) {
            String method = methodsToUpdate.get(i);
            String uniformPath = uniformPaths.get(i);
            if (uniformPath == null) {
                continue;
            }

            ShallowEntity methodEntity = getMethodEntityFor(method, uniformPath, elementInfoMap);
            if (methodEntity == null) {
                continue;
            }

            Set<String> calledMethods = collectMethodCalls(methodEntity, uniformPath);
            result.add(method, new ArrayList<>(calledMethods));
        }
        return result;
    }

    /** @see {@link #computeUpdatedValues(List)} */
    private ShallowEntity getMethodEntityFor(String method, String uniformPath, Map<String, TokenElementInfo> elementInfoMap) {
        TokenElementInfo tokenElement = elementInfoMap.get(uniformPath);
        if (tokenElement == null) {
            getLogger().debug("Failed to access token element for method: " + method);
            return null;
        }
        if (tokenElement.getShallowEntitiesWithPreprocessorTokens() == null) {
            getLogger().debug("Token element has no shallowEntities: " + uniformPath);
            return null;
        }
        // look up the method entity in the TokenElementInfo
        ShallowEntity methodEntity = lookupMethodByName(ShallowEntityTraversalUtils
                .listEntitiesOfType(tokenElement.getShallowEntitiesWithPreprocessorTokens(), EShallowEntityType.METHOD),
                StringUtils.getLastPart(method, '.'));
        // When the part after the last '.' matches nothing, the part after the last '#' is tried
        // instead.
        if (methodEntity == null) {
            // Included methods are delimited with '#'
            methodEntity = lookupMethodByName(ShallowEntityTraversalUtils
                    .listEntitiesOfType(tokenElement.getShallowEntitiesWithPreprocessorTokens(), EShallowEntityType.METHOD),
                    StringUtils.getLastPart(method, '#'));
        }
        if (methodEntity == null) {
            getLogger().debug("Could not find method entity for method: " + method);
        }
        return methodEntity;
    }

    /**
     * Retrieves token element infos based on the uniform paths. Non-existent paths
     * are ignored.
     */
    private Map<String, TokenElementInfo> collectTokenElementInfosForPaths(List<String> uniformPaths)
            throws StorageException {
        // Null paths are dropped and duplicates removed, so each file is fetched once even when it
        // holds many methods.
        List<String> nonNullPaths = uniformPaths.stream().filter(path -> path != null).distinct().collect(Collectors.toList());

        List<TokenElementInfo> tokenElements = this.contentIndex.getValues(nonNullPaths, true);
        Map<String, TokenElementInfo> pathToElementInfo = new HashMap<>();

        for (int i = 0; i < nonNullPaths.size(); i++) {
            // Paths with no stored element are left out of the map, which later shows up as a
            // skipped method.
            if (tokenElements.get(i) != null) {
                pathToElementInfo.put(nonNullPaths.get(i), tokenElements.get(i));
            }
        }
        return pathToElementInfo;
    }

    /**
     * Traverses Statements of the given methodEntity and extracts methods called in
     * them.
     *
     * @param methodEntity Entity of the method in which to search.
     * @param uniformPath  Path of the file containing the method.
     * @return Identifiers of methods that are called in the method represented by
     *         the given methodEntity.
     */
    private Set<String> collectMethodCalls(ShallowEntity methodEntity, String uniformPath) {
        Set<String> calledMethods = new HashSet<>();
        for (ShallowEntity statement : ShallowEntityTraversalUtils.listEntitiesOfType(Collections.singleton(methodEntity),
                EShallowEntityType.STATEMENT)) {
            Optional<AbapMethodCallRecognizer.MethodCallInfo> methodCallInfo = AbapMethodCallRecognizer
                    .parse(statement.includedTokens());
            if (!methodCallInfo.isPresent()) {
                continue;
            }

            calledMethods.addAll(lookupMethodCall(methodCallInfo.get(), uniformPath));
        }
        return calledMethods;
    }

    /** See {@link #collectMethodCalls(ShallowEntity, String)} */
    private Set<String> lookupMethodCall(AbapMethodCallRecognizer.MethodCallInfo methodCallInfo,
            String callerUniformPath) {
        Set<String> calledMethods = new HashSet<>();
        // The lookup key is the lower-cased call name, matching the names stored in methodLookup.
        Set<String> resolvedMethods = methodLookup.getCollection(methodCallInfo.getMethodName().toLowerCase());

        if (resolvedMethods == null) {
            return calledMethods;
        }

        // A static call with a container name resolves to the first signature ending in
        // "container.method"; with no such match the result stays empty.
        if (methodCallInfo.isStaticCall() && !methodCallInfo.getMethodContainerName().isEmpty()) {
            for (String resolvedMethod : resolvedMethods) {
                if (resolvedMethod
                        .endsWith(methodCallInfo.getMethodContainerName() + "." + methodCallInfo.getMethodName())) {
                    calledMethods.add(resolvedMethod);
                    return calledMethods;
                }
            }
        } else if (methodCallInfo.isFormCall()) {
            Set<String> targetsInSameFile = CollectionUtils.filterToSet(resolvedMethods,
                    potentialTarget -> potentialTarget.startsWith(callerUniformPath + "#"));
            if (!targetsInSameFile.isEmpty()) {
                calledMethods.addAll(targetsInSameFile);
            } else {
                calledMethods.addAll(resolvedMethods);
            }
        } else {
            // Other calls cannot be told apart by name, so every method with that name is treated
            // as a possible target.
            calledMethods.addAll(resolvedMethods);
        }
        return calledMethods;
    }

    /**
     * Looks up a method call based on its identifier from the declared ABAP
     * methods.
     */
    private static ShallowEntity lookupMethodByName(Collection<ShallowEntity> methods, String name) {
        for (ShallowEntity method : methods) {
            // A start-of-selection block also matches the literal name "start-of-selection" in
            // either case, besides its own name.
            if (method.getSubtype().equals("start-of-selection") && (name.equals(method.getName())
                    || "start-of-selection".equals(name) || "START-OF-SELECTION".equals(name))) {
                return method;
            } else if (name.equals(method.getName())
                    && (method.getSubtype().equals("method implementation") || method.getSubtype().equals("form")
                    || method.getSubtype().equals("function"))) {
                return method;
            }
        }
        return null;
    }

    /**
     * Get all methods that potentially call the ones in modifiedMethods and that
     * are not part of the deleted methods. We do this in three steps:
     * <ol>
     * <li>All modifiedMethods,</li>
     * <li>the callers of all modified and deleted methods and</li>
     * <li>remove deleted methods.</li>
     * </ol>
     */
    private List<String> getMethodsToUpdate(List<String> deletedMethods, List<String> modifiedMethods)
            throws StorageException {
        // A set, so a method that is both modified and a caller appears only once.
        Set<String> result = new HashSet<>(modifiedMethods);
        result.addAll(getInverseCalls(deletedMethods));
        result.addAll(getInverseCalls(modifiedMethods));
        // Deleted methods are removed last, so they are never recomputed even if they called a
        // changed method.
        result.removeAll(deletedMethods);
        return new ArrayList<>(result);
    }

    /**
     * @return Returns all methods that call the methods from method IDs or
     *         methods sharing their method names.
     */
    private Set<String> getInverseCalls(List<String> methodIds) throws StorageException {
        // Callers are found by name as well as by id, because lookupMethodCall records calls to
        // every method sharing a name.
        Set<String> methodNames = methodIds.stream().map(id -> StringUtils.getLastPart(id, ".")).collect(Collectors.toSet());
        List<String> allMethodIds = methodNames.stream().flatMap(name -> methodLookup.getCollectionOrEmpty(name).stream())
                .distinct().collect(Collectors.toList());
        allMethodIds.addAll(methodIds);
        return CollectionUtils.unionSetAll(inverseCallIndex.getCalledMethods(allMethodIds));
    }

}
