/*
 * Tracks which structured-text METHOD entities write external variables, and turns each such
 * entity's statements into dependencies on other types. registerVariableWrites and
 * unregisterVariableWrites add and remove entries in a shared VariableWriteDependencyIndex, keyed
 * by variable name, with the entity name as the writing type. extractDependencies then walks each
 * entity's statements. A read of an external variable yields a dependency on every other type that
 * the index lists as writing it. An identifier directly followed by an opening parenthesis yields
 * a call dependency. Reads therefore only find writers that were registered before extraction
 * runs.
 */
package org.solmerio.engine.index.dependencies.iec;

import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntityTraversalUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.solmerio.engine.commons.findings.location.ElementLocation;
import org.solmerio.engine.core.logging.ISolmeRioLogger;
import org.solmerio.engine.index.dependencies.DependencyExtractorBase;
import org.solmerio.engine.index.dependencies.TypeDependencies;
import org.solmerio.engine.index.dependencies.VariableWriteDependencyIndex;
import org.solmerio.engine.index.iec.STFileType;
import org.solmerio.engine.index.shared.TokenElementInfo;
import org.solmerio.engine.index.shared.element_details.VariableDeclarationDetail;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.ListMap;

/**
 * Heuristics-based dependency extractor for IEC 61131-3 structured text.
 */
public class StructuredTextDependencyExtractor extends DependencyExtractorBase {

	/** Unregisters the external variable writes for the given content. */
	public static void unregisterVariableWrites(TokenElementInfo element,
			VariableWriteDependencyIndex stVariableWriteIndex) throws StorageException {
		// Removal is keyed by METHOD entity names, so it only matches what registerVariableWrites
		// stored if the entities are named the same way.
		List<ShallowEntity> types = ShallowEntityTraversalUtils.listEntitiesOfType(
				element.getShallowEntitiesWithoutPreprocessorTokens(),
				EShallowEntityType.METHOD);
		stVariableWriteIndex
				.removeVariableWritesForTypes(CollectionUtils.map(types, ShallowEntity::getName));
	}

	/** Registers the external variable writes for the given content. */
	public static void registerVariableWrites(TokenElementInfo element, ISolmeRioLogger logger,
			VariableWriteDependencyIndex variableDependencyIndex) throws StorageException {
		VariableDeclarationDetail variableDetail = element
				.getFirstDetailOfType(VariableDeclarationDetail.class);
		STFileType fileType = element.getFirstDetailOfType(STFileType.class);

		// Without declaration metadata the external variables are unknown, so nothing is
		// registered; only non-TYPES files log an error.
		if (variableDetail == null) {
			// files of type TYPES are not required to have variable declaration metadata
			if (!STFileType.TYPES.equals(fileType)) {
				logger.error("Cannot register variable writes for " + element.getUniformPath()
						+ ", because there is no variable declaration metadata.");
			}
			return;
		}

		List<ShallowEntity> methods = ShallowEntityTraversalUtils.listEntitiesOfType(
				element.getShallowEntitiesWithoutPreprocessorTokens(), EShallowEntityType.METHOD);

		// Each METHOD entity's name serves as the type that writes the variable.
		for (ShallowEntity method : methods) {
			String currentType = method.getName();
			List<ShallowEntity> statements = ShallowEntityTraversalUtils
					.listEntitiesOfType(method.getChildren(), EShallowEntityType.STATEMENT);
			for (ShallowEntity statement : statements) {
				registerVariableWrites(statement, currentType,
						variableDetail.getExternalVariables(), variableDependencyIndex);
			}
		}
	}

	/** Registers the variable writes for a single statement. */
	private static void registerVariableWrites(ShallowEntity statement, String type,
			Set<String> externalVariables, VariableWriteDependencyIndex variableDependencyIndex)
					throws StorageException {
		// Flips at the first ASSIGNMENT token; only external variables met before that point count
		// as written.
		boolean assignmentSeen = false;
		for (IToken token : statement.includedTokens()) {
			// For example, in "gA := gB;" with both names external, gA is recorded as written by
			// the type, while gB comes after the assignment token and is ignored.
			if (token.getType().isIdentifier() && externalVariables.contains(token.getText())) {
				// Statements that isAssignment rejects, such as calls or non-simple statements,
				// record no writes at all.
				if (isAssignment(statement) &&
						// only variables left of the first assignment token are written
						!assignmentSeen) {
					String variable = token.getText();
					variableDependencyIndex.addVariableWrites(variable,
							Collections.singleton(type));
				}
			} else if (token.getType() == ETokenType.ASSIGNMENT) {
				assignmentSeen = true;
			}
		}
	}

	/** {@inheritDoc} */
	@Override
	protected List<TypeDependencies> extractDependencies(TokenElementInfo tokenElementInfo,
			ISolmeRioLogger logger) throws StorageException {
		VariableDeclarationDetail variableDetail = tokenElementInfo
				.getFirstDetailOfType(VariableDeclarationDetail.class);
		// Unlike registration, TYPES files are not exempt here, so a missing detail always logs an
		// error and yields no dependencies.
		if (variableDetail == null) {
			logger.error("Cannot extract dependencies for " + uniformPath
					+ ", because there is no variable declaration metadata.");
			return CollectionUtils.emptyList();
		}

		return extractDependencies(tokenElementInfo, settings.includeThirdPartyDependencies,
				variableDetail);
	}

	/** Extracts all type dependencies for the given file. */
	private List<TypeDependencies> extractDependencies(TokenElementInfo tokenElementInfo,
			boolean includeThirdPartyDependencies, VariableDeclarationDetail variableDeclarationDetails)
					throws StorageException {

		List<TypeDependencies> dependencies = new ArrayList<>();

		// Keys are lower-cased so that handleControlDependency, which also lower-cases, matches
		// calls regardless of case; for example local "Motor1" of type FB_Motor is stored under
		// "motor1".
		Map<String, String> localVariableTypes = new HashMap<>();
		for (String variable : variableDeclarationDetails.getLocalVariables()) {
			localVariableTypes.put(variable.toLowerCase(),
					variableDeclarationDetails.getTypeOfLocalVariable(variable));
		}

		// One TypeDependencies is produced per METHOD entity, in traversal order; a file without
		// such entities yields an empty list.
		List<ShallowEntity> types = ShallowEntityTraversalUtils.listEntitiesOfType(
				tokenElementInfo.getShallowEntitiesWithoutPreprocessorTokens(),
				EShallowEntityType.METHOD);

		for (ShallowEntity type : types) {
			dependencies.add(extractDependencies(type, variableDeclarationDetails,
					localVariableTypes, includeThirdPartyDependencies));
		}

		return dependencies;
	}

	/** Returns all dependencies for the given type declaration. */
	private TypeDependencies extractDependencies(ShallowEntity type,
			VariableDeclarationDetail variableDeclarationDetails,
			Map<String, String> localVariableTypes, boolean includeThirdPartyDependencies)
					throws StorageException {
		List<ShallowEntity> statements = ShallowEntityTraversalUtils
				.listEntitiesOfType(type.getChildren(), EShallowEntityType.STATEMENT);
		// Collects, for each target type, every location in this entity that refers to it.
		ListMap<String, ElementLocation> targets = new ListMap<>();

		for (ShallowEntity statement : statements) {
			handleStatement(statement, variableDeclarationDetails,
					localVariableTypes, includeThirdPartyDependencies, type, targets);
		}

		return new TypeDependencies(type.getName(), targets);
	}

	/** Handles a single statement and adds the found targets to the given list map. */
	private void handleStatement(ShallowEntity statement,
			VariableDeclarationDetail variableDeclarationDetails,
			Map<String, String> localVariableTypes, boolean includeThirdPartyDependencies,
			ShallowEntity type, ListMap<String, ElementLocation> targets)
					throws StorageException {
		// Remembers the token before the current one so that an identifier followed by LPAREN can
		// be treated as a call.
		IToken previousToken = null;
		boolean assignmentSeen = false;

		for (IToken token : statement.includedTokens()) {
			if (token.getType().isIdentifier() && variableDeclarationDetails.getExternalVariables()
					.contains(token.getText())) {
				// Statements without an assignment count every external variable as a read; for
				// example, in "gA := gB + 1;" only gB is a read.
				if (assignmentSeen || !isAssignment(statement)) {
					// in assignments, only variables right of the first assignment token are read
					handleGlobalVariableRead(token, type, targets);
				}
			} else if (token.getType() == ETokenType.ASSIGNMENT) {
				assignmentSeen = true;
			} else if (token.getType() == ETokenType.LPAREN) {
				// For example, "fbMotor(Enable := TRUE)" treats fbMotor as the call target.
				if (previousToken != null && previousToken.getType().isIdentifier()) {
					handleControlDependency(previousToken, localVariableTypes,
							includeThirdPartyDependencies, targets);
				}
			}
			// Updated after every token, including external variables and assignment tokens, so
			// only the token directly before LPAREN counts.
			previousToken = token;
		}
	}

	/** Handles a read of a global variable. */
	private void handleGlobalVariableRead(IToken variable, ShallowEntity type,
			ListMap<String, ElementLocation> targets) throws StorageException {

		@SuppressWarnings("unchecked")
		TreeSet<String> writingTypes = variableWriteIndex
				.getValue(variable.getText());
		// Null means no type has registered a write for this variable, so the read creates no
		// dependency.
		if (writingTypes == null) {
			return;
		}

		for (String writingType : writingTypes) {
			// Writes made by the reading type itself are skipped, compared case-insensitively, so
			// a type never depends on itself through a variable.
			if (!type.getName().equalsIgnoreCase(writingType)) {
				// Adds one location per read token for each writing type; repeated reads add
				// repeated locations.
				targets.add(writingType, createLocation(uniformPath, variable));
			}
		}
	}

	/** Handles a call, i.e. an identifier followed by an opening parenthesis. */
	private void handleControlDependency(IToken call, Map<String, String> localVariableTypes,
			boolean includeThirdPartyDependencies, ListMap<String, ElementLocation> targets) {
		String target = call.getText();
		// If the called name is a local instance, its declared type becomes the target; for
		// example, local fbMotor of type FB_Motor maps to FB_Motor. Otherwise the call name itself
		// is kept, as for a plain function call.
		String targetType = localVariableTypes.get(target.toLowerCase());
		if (targetType != null) {
			target = targetType;
		}

		// Unknown targets are dropped unless third-party dependencies are enabled.
		if (typeLookupEnvironment.isKnownType(target) || includeThirdPartyDependencies) {
			targets.add(target, createLocation(uniformPath, call));
		}
	}

	/** Returns if the given statement is an assignment. */
	private static boolean isAssignment(ShallowEntity statement) {
		// Only the "simple statement" subtype can count as an assignment.
		if (!"simple statement".equals(statement.getSubtype())) {
			return false;
		}
		// Any ASSIGNMENT token anywhere in the statement is enough.
		for (IToken token : statement.includedTokens()) {
			if (token.getType() == ETokenType.ASSIGNMENT) {
				return true;
			}
		}
		return false;
	}
}
