/*
 * Scans and preprocesses an ABAP source, shallow-parses it, and turns each top-level class or
 * interface definition into a Type with its supertype, declared methods, aliases and attributes.
 * If the path names an object other than a class or interface, an empty Type for that object is
 * added too. Each method entity with subtype "function" whose parent is not a class or interface
 * definition also yields an empty Type. Type names are upper-cased names with '@' and an
 * object-type suffix, and inner classes are prefixed with their outer name. The list is returned
 * sorted by name.
 */
package org.solmerio.engine.index.dependencies.abap;

import eu.galriro.check.framework.preprocessor.abap.AbapPreprocessor;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.scanner.ScannerUtils;
import eu.galriro.check.framework.shallowparser.TokenStreamTextUtils;
import eu.galriro.check.framework.shallowparser.TokenStreamUtils;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntityTraversalUtils;
import eu.galriro.check.framework.typetracker.TypedVariable;
import eu.galriro.check.framework.util.abap.AbapLanguageFeatureParser;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.List;
import java.util.function.Predicate;

import org.solmerio.engine.abap.AbapUtils;
import org.solmerio.engine.abap.EAbapObjectType;
import org.solmerio.engine.abap.ParsedAbapElementPath;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.dependencies.TypeExtractorBase;
import org.solmerio.engine.index.dependencies.type.AliasMethodSignature;
import org.solmerio.engine.index.dependencies.type.AttributeDefinition;
import org.solmerio.engine.index.dependencies.type.DetailedMethodSignature;
import org.solmerio.engine.index.dependencies.type.MethodSignature;
import org.solmerio.engine.index.dependencies.type.Type;
import org.solmerio.engine.sourcecode.shallowparser.SolmeRioShallowParserUtils;
import org.solmerio.lib.commons.collections.CollectionUtils;

/**
 * Extracts type structure information from ABAP programs and function modules
 * for dependency analysis.
 */
public class AbapTypeExtractor extends TypeExtractorBase {

	/** Separator for inner class types. */
	public static final String INNER_TYPE_SEPARATOR = ".";

	/** Set of all tokens that may be part of a method modifier list. */
	private static final EnumSet<ETokenType> METHOD_MODIFIER_TOKEN_TYPES = EnumSet.of(ETokenType.REDEFINITION,
			ETokenType.ABSTRACT);

	/** Predicate matching class or interface definitions. */
	private static final Predicate<ShallowEntity> IS_CLASS_OR_INTERFACE_DEFINITION = entity -> CollectionUtils
			.asHashSet("class definition", "interface definition").contains(entity.getSubtype());

	/** {@inheritDoc} */
	@Override
	public List<Type> extractTypes(String uniformPath, String content) throws SolmeRioException {
		List<Type> extractedTypes = new ArrayList<>();
		List<IToken> tokens = ScannerUtils.getTokens(content, ELanguage.ABAP);
		// Parsing works on the preprocessed token list, so the shallow parser never sees the raw
		// scanner output.
		tokens = new AbapPreprocessor().preprocess(uniformPath, tokens);
		List<ShallowEntity> entities = SolmeRioShallowParserUtils.createParser(ELanguage.ABAP).parseTopLevel(tokens);

		// The filter runs only over the entities returned by parseTopLevel, so definitions nested
		// inside other entities are not turned into Types here.
		for (ShallowEntity classOrInterfaceDefinition : CollectionUtils.filter(entities,
				IS_CLASS_OR_INTERFACE_DEFINITION)) {
			extractedTypes.add(buildClassOrInterfaceType(uniformPath, classOrInterfaceDefinition));
		}

		// For a path whose object type is neither CLAS nor INTF, e.g. a program, the object itself
		// becomes a Type named by its unique name, with no attributes, supertypes or methods.
		if (!EnumSet.of(EAbapObjectType.CLAS, EAbapObjectType.INTF)
				.contains(AbapUtils.createElementNameFromPath(uniformPath).getObjectType())) {
			extractedTypes.add(new Type(AbapUtils.createElementNameFromPath(uniformPath).getUniqueName(),
					Collections.emptyList(), Collections.emptyList(), Collections.emptyList()));
		}

		for (ShallowEntity method : ShallowEntityTraversalUtils.listEntitiesOfType(entities,
				EShallowEntityType.METHOD)) {
			// Methods whose direct parent is a class or interface definition are skipped; only
			// entities of subtype "function" outside such definitions become function Types.
			if (method.getParent() == null || !IS_CLASS_OR_INTERFACE_DEFINITION.test(method.getParent())) {
				if ("function".equals(method.getSubtype())) {
					extractedTypes.add(new Type(createUniqueFunctionIdentifier(method.getName()),
							Collections.emptyList(), Collections.emptyList(), Collections.emptyList()));
				}
			}
		}

		// Sorting by name makes the output order independent of the order of definitions in the
		// source.
		return CollectionUtils.sort(extractedTypes, Comparator.comparing(Type::getName));
	}

	/** Builds a class or interface type from a class definition. */
	private static Type buildClassOrInterfaceType(String uniformPath, ShallowEntity classDefinition)
			throws SolmeRioException {
		List<IToken> classOrInterfaceDefinitionTokens = classDefinition.ownStartTokens();
		// The index is -1 when there is no INHERITING FROM. The supertype is the token after FROM,
		// and the size check covers a definition that ends right after FROM. For "CLASS zcl_a
		// DEFINITION INHERITING FROM zcl_b" this gives ["zcl_b"], kept as written rather than
		// upper-cased.
		int inheritingIndex = TokenStreamUtils.firstTokenOfTypeSequence(classOrInterfaceDefinitionTokens, 0,
				ETokenType.INHERITING, ETokenType.FROM);
		List<String> supertypes = Collections.emptyList();
		if (inheritingIndex != -1 && classOrInterfaceDefinitionTokens.size() > inheritingIndex + 2) {
			String supertype = classOrInterfaceDefinitionTokens.get(inheritingIndex + 2).getText();
			supertypes = Collections.singletonList(supertype);
		}

		List<MethodSignature> methods = new ArrayList<>();
		// Declared signatures come before aliases.
		// AbapGlobalTypeResolutionUtils.getCalledMethodSignature follows aliases to their
		// interface and REDEFINITION methods to the supertypes.
		methods.addAll(extractMethodDefinitionSignaturesFromClassDefinition(classDefinition));
		methods.addAll(extractMethodAliasSignaturesFromClassDefinition(classDefinition));

		String typeName = buildTypeName(uniformPath, classDefinition);

		List<AttributeDefinition> attributes = extractAttributesFromClassDefinition(classDefinition);
		Type classOrInterfaceType = new Type(typeName, attributes, supertypes, methods);
		return classOrInterfaceType;
	}

	/**
	 * Extracts instance and class attributes from a class definition.
	 * <p>
	 * We currently support only the short form of declarations, i.e., the
	 * specification of types through an existing abap type name.
	 * <p>
	 * Currently, this also ignores references to interface attributes
	 * (INTERFACES) or to inherited attributes (INHERITING FROM).
	 */
	private static List<AttributeDefinition> extractAttributesFromClassDefinition(ShallowEntity classDefinition) {
		List<AttributeDefinition> attributes = new ArrayList<>();

		for (ShallowEntity attributeEntity : ShallowEntityTraversalUtils
				.listEntitiesOfTypeNonRecursive(classDefinition.getChildren(), EShallowEntityType.ATTRIBUTE)) {
			List<IToken> tokens = attributeEntity.ownStartTokens();
			// An empty statement is skipped because the checks and get(1) below need tokens.
			if (tokens.isEmpty()) {
				continue;
			}
			// The trailing dot is dropped so that it does not end up in the type text built from
			// tokens 3 onward.
			if (TokenStreamUtils.endsWith(tokens, ETokenType.DOT)) {
				tokens = tokens.subList(0, tokens.size() - 1);
			}
			// For "CLASS-DATA ref TYPE REF TO zcl_x." this yields the name "ref" and the type "ref
			// to zcl_x", whose prefix stripRefTo removes later. Declarations using other forms,
			// such as LIKE, do not match either branch and are not recorded.
			if (TokenStreamUtils.startsWith(tokens, ETokenType.CLASS_DATA, ETokenType.IDENTIFIER, ETokenType.TYPE)) {
				String type = TokenStreamTextUtils.concatTokenTexts(CollectionUtils.subListFrom(tokens, 3), " ")
						.toLowerCase();
				String name = tokens.get(1).getText();
				// The single modifier marks the attribute as a class attribute, while the DATA
				// branch below marks an instance attribute.
				attributes.add(new AttributeDefinition(name, type, Collections.singletonList(ETokenType.CLASS_DATA)));
			} else if (TokenStreamUtils.startsWith(tokens, ETokenType.DATA, ETokenType.IDENTIFIER, ETokenType.TYPE)) {
				String type = TokenStreamTextUtils.concatTokenTexts(CollectionUtils.subListFrom(tokens, 3), " ")
						.toLowerCase();
				String name = tokens.get(1).getText();
				attributes.add(new AttributeDefinition(name, type, Collections.singletonList(ETokenType.DATA)));
			}
		}

		return attributes;
	}

	/**
	 * Extracts all definitions of methods in the given class definition.
	 * <p>
	 * Note that the signatures are not valid due to the shallow parsing and the
	 * lacking VALUE/REFERENCE TO information.
	 */
	private static Collection<DetailedMethodSignature> extractMethodDefinitionSignaturesFromClassDefinition(
			ShallowEntity classDefinition) {
		List<DetailedMethodSignature> methods = new ArrayList<>();
		for (ShallowEntity methodEntity : ShallowEntityTraversalUtils
				.listEntitiesOfTypeNonRecursive(classDefinition.getChildren(), EShallowEntityType.METHOD)) {
			// Only method declarations are kept; other method entities inside the definition add
			// no signature.
			if (!"method declaration".equals(methodEntity.getSubtype())) {
				continue;
			}
			// Parameters are read from all tokens the method entity includes, not only its start
			// tokens.
			List<TypedVariable> parameters = new AbapLanguageFeatureParser().getTypeInfoForMethodParameters(methodEntity,
					methodEntity.includedTokens());
			// findAll yields the indexes of REDEFINITION or ABSTRACT tokens, which are mapped back
			// to their token types. A REDEFINITION entry makes the global resolution look up the
			// method in supertypes.
			List<ETokenType> modifiers = CollectionUtils
					.map(TokenStreamUtils.findAll(methodEntity.ownStartTokens(), METHOD_MODIFIER_TOKEN_TYPES),
							index -> methodEntity.ownStartTokens().get(index).getType());
			methods.add(new DetailedMethodSignature(methodEntity.getName(), modifiers, null, parameters,
					MethodSignature.EMethodType.METHOD));
		}
		return methods;
	}

	/** Extracts all method aliases in the given class definition. */
	private static Collection<AliasMethodSignature> extractMethodAliasSignaturesFromClassDefinition(
			ShallowEntity classDefinition) {
		List<AliasMethodSignature> methods = new ArrayList<>();
		for (ShallowEntity aliasStatement : ShallowEntityTraversalUtils
				.listEntitiesOfTypeNonRecursive(classDefinition.getChildren(), EShallowEntityType.META)) {
			// Only the exact form "ALIASES name FOR intf~method." is recorded, so token positions
			// 1, 3 and 5 are fixed. For "ALIASES run FOR zif_job~execute." the alias run points to
			// method execute of zif_job.
			if (!TokenStreamUtils.hasTokenTypeSequence(aliasStatement.ownStartTokens(), 0, ETokenType.ALIASES,
					ETokenType.IDENTIFIER, ETokenType.FOR, ETokenType.IDENTIFIER, ETokenType.TILDE, ETokenType.IDENTIFIER,
					ETokenType.DOT)) {
				continue;
			}
			String implementedMethodName = aliasStatement.ownStartTokens().get(1).getText();
			String interfaceName = aliasStatement.ownStartTokens().get(3).getText();
			String interfaceMethodName = aliasStatement.ownStartTokens().get(5).getText();
			methods.add(new AliasMethodSignature(implementedMethodName, interfaceName, interfaceMethodName));
		}
		return methods;
	}

	/** Builds unique type identifier from the corresponding parts. */
	private static String buildTypeName(String uniformPath, ShallowEntity classDefinition) throws SolmeRioException {
		// The name is upper-cased and given the INTF suffix for interface definitions and the CLAS
		// suffix for every other subtype. These are the same keys that the global resolution
		// builds before calling lookupType.
		String typeName = classDefinition.getName().toUpperCase();
		if (classDefinition.getSubtype().equals("interface definition")) {
			typeName = typeName + '@' + EAbapObjectType.INTF;
		} else {
			typeName = typeName + '@' + EAbapObjectType.CLAS;
		}

		// A definition whose name differs from the object name in the path is treated as an inner
		// type and prefixed with the outer name and the "." separator.
		if (!classDefinition.getName().toUpperCase()
				.equals(AbapUtils.createElementNameFromPath(uniformPath).getObjectName())) {
			// This class is an inner class; Prepend outer class name
			ParsedAbapElementPath parsedPath = new ParsedAbapElementPath(uniformPath, false);
			// Inside a class or interface path, the prefix is the parsed class name plus '@' and
			// the path's object type. Other paths use the element's unique name.
			if (EnumSet.of(EAbapObjectType.CLAS, EAbapObjectType.INTF)
					.contains(parsedPath.getElementName().getObjectType())) {
				String globalClassName = parsedPath.getClassName() + '@'
						+ AbapUtils.createElementNameFromPath(uniformPath).getObjectType();
				typeName = globalClassName + INNER_TYPE_SEPARATOR + typeName;
			} else {
				typeName = parsedPath.getElementName().getUniqueName() + INNER_TYPE_SEPARATOR + typeName;
			}
		}
		return typeName;
	}

	/** Creates a unique identifier for a ABAP function module. */
	public static String createUniqueFunctionIdentifier(String functionName) {
		// The lowercase "function" suffix keeps function keys apart from class and interface keys,
		// e.g. "z_calc" becomes "Z_CALC@function".
		return functionName.toUpperCase() + '@' + "function";
	}

}
