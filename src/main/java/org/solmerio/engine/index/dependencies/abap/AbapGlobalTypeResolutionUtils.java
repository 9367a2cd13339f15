package org.solmerio.engine.index.dependencies.abap;

import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.TokenStreamUtils;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.typetracker.ITypeResolution;
import eu.galriro.check.framework.typetracker.ScopedTypeLookup;
import eu.galriro.check.framework.typetracker.TypeTrackerFactory;
import eu.galriro.check.framework.typetracker.TypedVariable;

import java.util.Collections;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.solmerio.engine.abap.EAbapObjectType;
import org.solmerio.engine.abap.UniqueAbapElementName;
import org.solmerio.engine.core.logging.testutils.LoggerMock;
import org.solmerio.engine.index.dependencies.ITypeLookupEnvironment;
import org.solmerio.engine.index.dependencies.type.AliasMethodSignature;
import org.solmerio.engine.index.dependencies.type.DetailedMethodSignature;
import org.solmerio.engine.index.dependencies.type.MethodSignature;
import org.solmerio.engine.index.dependencies.type.Type;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Utilities for a global scope type resolution.
 */
public class AbapGlobalTypeResolutionUtils {

	/** All ABAP object types that define data types. */
	static final EnumSet<EAbapObjectType> ALL_DATATYPE_OBJECT_TYPES = EnumSet.of(EAbapObjectType.CLAS,
			EAbapObjectType.INTF, EAbapObjectType.DTEL, EAbapObjectType.STRU, EAbapObjectType.TABL,
			EAbapObjectType.VIEW, EAbapObjectType.TTYP);

	/** OO type definitions that may define attributes and methods. */
	static final EnumSet<EAbapObjectType> OO_DATATYPE_OBJECT_TYPES = EnumSet.of(EAbapObjectType.CLAS,
			EAbapObjectType.INTF);

	/** Token sequence for instance method calls. */
	static final ETokenType[] INSTANCE_METHOD_CALL_SEQUENCE = { ETokenType.IDENTIFIER, ETokenType.ARROW,
			ETokenType.IDENTIFIER, ETokenType.LPAREN };

	/** Token sequence for instance interface method calls. */
	static final ETokenType[] INSTANCE_INTERFACE_METHOD_CALL_SEQUENCE = { ETokenType.IDENTIFIER, ETokenType.ARROW,
			ETokenType.IDENTIFIER, ETokenType.TILDE, ETokenType.IDENTIFIER, ETokenType.LPAREN };

	/** Token sequence for constructor calls. */
	static final ETokenType[] CONSTRUCTOR_CALL_SEQUENCE = { ETokenType.NEW, ETokenType.IDENTIFIER, ETokenType.LPAREN };

	/** Token sequence for inline data declaration. */
	static final ETokenType[] INLINE_DATA_DECLARATION_SEQUENCE = { ETokenType.DATA, ETokenType.LPAREN,
			ETokenType.IDENTIFIER, ETokenType.RPAREN, ETokenType.EQ };

	/** Implicit re-typing token. */
	static final String IMPLICIT_TYPE = "#";

	/** Avoids instantiation. */
	private AbapGlobalTypeResolutionUtils() {
	}

	/**
	 * Creates a full {@link ITypeResolution} with global scope over all entities
	 * that are contained in the list of all shallow entities and resolves unknown
	 * types using the type lookup environment.
	 * <p>
	 * Note that the resolution is approximate.
	 */
	static ITypeResolution createGlobalTypeResolution(List<ShallowEntity> entities,
			ITypeLookupEnvironment typeLookupEnvironment) {
		ITypeResolution typeResolution = TypeTrackerFactory.createTypeTracker(ELanguage.ABAP)
				.createTypeResolution(entities, new LoggerMock());
		// The tracker leaves types it cannot infer locally as "dynamicType". They are patched in
		// place here, so the returned resolution reflects the environment lookups.
		fixDynamicTypes(typeResolution.getAllTypeLookups(), typeLookupEnvironment);
		return typeResolution;
	}

	/**
	 * Resolves all unknown types in the type resolution using data from the type
	 * environment.
	 */
	private static void fixDynamicTypes(Set<ScopedTypeLookup> allTypeLookups, ITypeLookupEnvironment typeTree) {
		for (ScopedTypeLookup dynamicTypeLookup : allTypeLookups) {
			List<TypedVariable> unknownTypedVariables = extractVariablesWithUnknownType(dynamicTypeLookup);
			for (TypedVariable currentUnknownType : unknownTypedVariables) {
				fixUnknownTypeInDynamicTypeLookup(currentUnknownType, dynamicTypeLookup, typeTree);
			}
		}
	}

	/** Resolves the type of the given unknown variable in the dynamic type lookup. */
	private static void fixUnknownTypeInDynamicTypeLookup(TypedVariable currentUnknownType,
			ScopedTypeLookup dynamicTypeLookup, ITypeLookupEnvironment typeTree) {
		List<IToken> declaringTokens = currentUnknownType.getDeclaringEntity().ownStartTokens();
		// Only inline declarations are handled. Every other unknown variable is left as
		// "dynamicType".
		if (!TokenStreamUtils.hasTokenTypeSequence(declaringTokens, 0, INLINE_DATA_DECLARATION_SEQUENCE)) {
			return;
		}
		// Indices are fixed by the matched prefix: DATA ( name ) = takes tokens 0 to 4, so the
		// right-hand side starts at token 5. For example, in DATA(x) = NEW zcl_a( ), token 6 is
		// zcl_a.
		if (TokenStreamUtils.hasTokenTypeSequence(declaringTokens, 5, CONSTRUCTOR_CALL_SEQUENCE)) {
			// Token 6 is the identifier that follows NEW, and it is kept in its source case.
			String typeName = declaringTokens.get(6).getText();
			// NEW #( ) leaves the class to be inferred from context, which is not tracked here, so
			// the variable keeps its unknown type.
			if (typeName.equals(IMPLICIT_TYPE)) {
				return;
			}
			dynamicTypeLookup.putTypeInfo(currentUnknownType.getVariableName(), new TypedVariable(
					currentUnknownType.getVariableName(), typeName, currentUnknownType.getModifiers(),
					currentUnknownType.getDeclaringEntity()));
		} else if (TokenStreamUtils.hasTokenTypeSequence(declaringTokens, 5, INSTANCE_METHOD_CALL_SEQUENCE)) {
			fixDataTypeForInstanceMethodCall(currentUnknownType, declaringTokens, dynamicTypeLookup, typeTree);
		} else if (TokenStreamUtils.hasTokenTypeSequence(declaringTokens, 5, INSTANCE_INTERFACE_METHOD_CALL_SEQUENCE)) {
			fixDataTypeFromFixedTargetDynamicCall(currentUnknownType, declaringTokens, dynamicTypeLookup, typeTree);
		}
	}

	/** Lists all unknown variables in the type lookup. */
	private static List<TypedVariable> extractVariablesWithUnknownType(ScopedTypeLookup typeLookup) {
		// The sort by the declaring entity's start offset makes earlier declarations resolve
		// first. Later declarations that use them as callers depend on this order.
		return typeLookup.getAllVariables().stream().map(typeLookup::getTypeInfo)
				.filter(variable -> variable.getTypeName().equals("dynamicType"))
				.sorted(Comparator.comparing(var -> var.getDeclaringEntity().getStartOffset()))
				.collect(Collectors.toList());
	}

	/**
	 * Resolves the unknown type that is a result of an instance method call.
	 * <p>
	 * <code>DATA(variable) = caller->method(...)</code>
	 */
	private static void fixDataTypeForInstanceMethodCall(TypedVariable currentUnknownType, List<IToken> declaringTokens,
			ScopedTypeLookup dynamicTypeLookup, ITypeLookupEnvironment typeTree) {
		// In caller->method(, token 5 is the caller and token 7 is the method name. The caller
		// must already carry a resolved type in the same lookup.
		TypedVariable calledTypeVariable = dynamicTypeLookup.getTypeInfo(declaringTokens.get(5).getText());
		// A caller that is itself still unresolved cannot be used. Variables are processed in
		// source order, so an earlier inline declaration may already have been fixed by the time a
		// later one refers to it.
		if (calledTypeVariable == null || "dynamicType".equals(calledTypeVariable.getTypeName())) {
			return;
		}
		// Type names are stored upper-case with an @ object-type suffix, so a declared type such
		// as "ref to zcl_a" becomes ZCL_A@CLAS before the lookup.
		String calledTypeName = stripRefTo(calledTypeVariable.getTypeName()).toUpperCase();
		// The class is tried first and the interface only as a fallback. If both exist under the
		// same name, the class wins.
		Type calledType = typeTree.lookupType(calledTypeName + '@' + EAbapObjectType.CLAS);
		if (calledType == null) {
			calledType = typeTree.lookupType(calledTypeName + '@' + EAbapObjectType.INTF);
			if (calledType == null) {
				return;
			}
		}
		Optional<String> returnType = getCalledMethodReturnType(declaringTokens.get(7).getText(), calledType, typeTree);
		if (returnType.isPresent()) {
			dynamicTypeLookup.putTypeInfo(currentUnknownType.getVariableName(),
					new TypedVariable(currentUnknownType.getVariableName(), returnType.get(),
							currentUnknownType.getModifiers(), currentUnknownType.getDeclaringEntity()));
		}
	}

	/**
	 * Resolves the unknown type that is a result of an instance interface method
	 * call.
	 * <p>
	 * <code>DATA(variable) = caller->interface~method(...)</code>
	 */
	private static void fixDataTypeFromFixedTargetDynamicCall(TypedVariable currentUnknownType,
			List<IToken> declaringTokens, ScopedTypeLookup dynamicTypeLookup, ITypeLookupEnvironment typeTree) {
		// In caller->intf~method(, token 7 is the interface name and token 9 is the method name.
		// The caller's own type is not consulted, because the interface is named explicitly.
		Type calledType = typeTree
				.lookupType(declaringTokens.get(7).getText().toUpperCase() + '@' + EAbapObjectType.INTF);
		if (calledType == null) {
			return;
		}
		Optional<String> returnType = getCalledMethodReturnType(declaringTokens.get(9).getText(), calledType, typeTree);
		if (returnType.isPresent()) {
			dynamicTypeLookup.putTypeInfo(currentUnknownType.getVariableName(),
					new TypedVariable(currentUnknownType.getVariableName(), returnType.get(),
							currentUnknownType.getModifiers(), currentUnknownType.getDeclaringEntity()));
		}
	}

	/** Retrieves the return type of a method call on the given type. */
	static Optional<String> getCalledMethodReturnType(String methodName, Type calledType,
			ITypeLookupEnvironment typeTree) {
		return getMethodReturnType(getCalledMethodSignature(methodName, calledType, typeTree));
	}

	/** Retrieves the return type out of the given method signature. */
	static Optional<String> getMethodReturnType(Optional<DetailedMethodSignature> calledMethodSignature) {
		if (calledMethodSignature.isPresent()) {
			// The first parameter carrying RETURNING is taken. A method without one yields an
			// empty result.
			Optional<TypedVariable> returnType = calledMethodSignature.get().parameters.stream()
					.filter(parameter -> parameter.hasModifier(ETokenType.RETURNING)).findAny();
			if (returnType.isPresent()) {
				return Optional.of(stripRefTo(returnType.get().getTypeName()));
			}
		}
		return Optional.empty();
	}

	/**
	 * Finds the fitting method signature in the given type or inherited types.
	 * Method overloading is ignored.
	 */
	static Optional<DetailedMethodSignature> getCalledMethodSignature(String methodName, Type calledType,
			ITypeLookupEnvironment typeTree) {
		// Names are compared case-insensitively and any match is taken, so an overload would be
		// chosen arbitrarily.
		MethodSignature implementingMethod = CollectionUtils
				.getAny(CollectionUtils.filter(
						Optional.ofNullable(calledType.getMethods()).orElse(Collections.emptyList()),
						method -> method.methodName.equalsIgnoreCase(methodName)));
		// A REDEFINITION entry is treated like a missing method, so the search continues in the
		// supertypes, where the signature with the actual parameters is expected to be declared.
		if (implementingMethod == null || (implementingMethod instanceof DetailedMethodSignature)
				&& ((DetailedMethodSignature) implementingMethod).modifiers.contains(ETokenType.REDEFINITION)) {
			// Inquire supertypes...
			for (String supertypeName : Optional.ofNullable(calledType.getSuperTypes())
					.orElse(Collections.emptyList())) {
				Optional<Type> supertype = AbapGlobalTypeResolutionUtils.lookupType(supertypeName, typeTree,
						OO_DATATYPE_OBJECT_TYPES);
				if (!supertype.isPresent()) {
					continue;
				}
				Optional<DetailedMethodSignature> calledSignature = getCalledMethodSignature(methodName,
						supertype.get(), typeTree);
				if (calledSignature.isPresent()) {
					return calledSignature;
				}
			}
			return Optional.empty();
		}
		if (implementingMethod instanceof DetailedMethodSignature) {
			// Return detailed signature directly
			return Optional.of((DetailedMethodSignature) implementingMethod);
		}
		if (implementingMethod instanceof AliasMethodSignature) {
			// Resolve target interface...
			AliasMethodSignature alias = (AliasMethodSignature) implementingMethod;
			Optional<Type> referencedType = lookupType(alias.referencedType, typeTree, OO_DATATYPE_OBJECT_TYPES);
			if (!referencedType.isPresent()) {
				return Optional.empty();
			}
			// An alias is followed to the interface method it names. It is resolved recursively,
			// so chains of aliases also work.
			return getCalledMethodSignature(alias.referencedMethod, referencedType.get(), typeTree);
		}
		return Optional.empty();
	}

	/**
	 * Looks up an abap type by its name. The object types are tried one after
	 * another to disambiguate between the object types.
	 */
	public static Optional<Type> lookupType(String name, ITypeLookupEnvironment typeTree,
			EnumSet<EAbapObjectType> possibleObjectTypes) {
		// The first object type in the EnumSet's declaration order that resolves is returned,
		// which makes the order of the enum constants act as a priority.
		for (EAbapObjectType objectType : possibleObjectTypes) {
			UniqueAbapElementName elementName = new UniqueAbapElementName(name, objectType);
			Type type = typeTree.lookupType(elementName.getUniqueName());
			if (type != null) {
				return Optional.ofNullable(type);
			}
		}
		return Optional.empty();
	}

	/** Strips possible ref to prefixes from the string. */
	static String stripRefTo(String referenceTypeName) {
		// Only the lower-case "ref to " prefix is stripped, so the text must already be in that
		// case.
		return StringUtils.stripPrefix(referenceTypeName, "ref to ");
	}

}
