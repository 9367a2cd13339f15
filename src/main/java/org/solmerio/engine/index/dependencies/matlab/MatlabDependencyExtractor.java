/*
 * Records which known types a MATLAB file refers to. Statements are gathered from the raw shallow
 * entities and their own identifier tokens are read. Each identifier that the type lookup
 * environment knows becomes a dependency, unless it names a function defined in the file after the
 * first entry of the method list. Each dependency is located at the whole token range of its
 * statement. All dependencies accumulate in the instance's ListMap field and are returned as one
 * TypeDependencies under the file's uniform path.
 */
package org.solmerio.engine.index.dependencies.matlab;

import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.TokenStreamUtils;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntityTraversalUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;

import org.solmerio.engine.commons.findings.location.ElementLocation;
import org.solmerio.engine.core.logging.ISolmeRioLogger;
import org.solmerio.engine.index.dependencies.DependencyExtractorBase;
import org.solmerio.engine.index.dependencies.TypeDependencies;
import org.solmerio.engine.index.shared.TokenElementInfo;
import org.solmerio.lib.commons.collections.ListMap;

/** Extracts dependencies for MATLAB files. */
public class MatlabDependencyExtractor extends DependencyExtractorBase {

    /** Maps dependency identifier to location in source code. */
    private final ListMap<String, ElementLocation> dependencies = new ListMap<>();

    @Override
    protected List<TypeDependencies> extractDependencies(TokenElementInfo tokenElementInfo, ISolmeRioLogger logger) {

        List<ShallowEntity> rawEntities = tokenElementInfo.getRawShallowEntities();
        List<ShallowEntity> statements = ShallowEntityTraversalUtils.listEntitiesOfType(rawEntities,
                EShallowEntityType.STATEMENT);
        List<ShallowEntity> methods = ShallowEntityTraversalUtils.listMethodsNonRecursive(rawEntities);

        for (ShallowEntity statement : statements) {
            extractDependenciesFromStatement(statement, methods);
        }

        // The whole file is reported as a single depending type keyed by its uniform path.
        return Collections.singletonList(new TypeDependencies(uniformPath, dependencies));
    }

    /** Extracts dependencies from a single statement. */
    private void extractDependenciesFromStatement(ShallowEntity statement, List<ShallowEntity> methods) {
        List<String> identifiers = getIdentifiers(statement);
        for (String identifier : identifiers) {
            // An identifier counts only if it is a known type and is not one of this file's other
            // functions; every occurrence adds one more location.
            if (typeLookupEnvironment.isKnownType(identifier) && !isLocalOrNestedFunction(identifier, methods)) {
                // potential dependency
                dependencies.add(identifier, createLocation(uniformPath, statement.includedTokens()));
            }
        }
    }

    /** Checks that the (function) entity is actually defined within this file. */
    private static boolean isLocalOrNestedFunction(String functionName, List<ShallowEntity> methods) {
        // The first method is never compared, so with methods [main, helper] the identifier
        // "helper" counts as local while "main" does not; an empty list also ends in false.
        if (methods.size() == 1) {
            // No functions defined locally => previously checked against known types
            return false;
        }

        for (int i = 1; i < methods.size(); i++) {
            if (methods.get(i).getName().equals(functionName)) {
                return true;
            }
        }

        // No locally defined functions are affected
        return false;
    }

    /** Returns all identifiers inside the tokens directly belonging to the given statement. */
    private static List<String> getIdentifiers(ShallowEntity statement) {
        List<String> result = new ArrayList<>();
        // Only the statement's own start tokens are read, not the tokens of entities nested inside
        // it.
        List<IToken> tokens = statement.ownStartTokens();
        List<Integer> indentifierIndexes = TokenStreamUtils.findAll(tokens, EnumSet.of(ETokenType.IDENTIFIER));
        for (Integer index : indentifierIndexes) {
            result.add(tokens.get(index).getText());
        }

        return result;
    }
}
