package org.solmerio.engine.index.dependencies.cs;

import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.TokenStreamUtils;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.IShallowEntityVisitor;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntityTraversalUtils;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.index.dependencies.ShallowEntityTypeExtractorBase;
import org.solmerio.engine.index.dependencies.type.AttributeDefinition;
import org.solmerio.engine.index.dependencies.type.MethodSignature;
import org.solmerio.engine.index.dependencies.type.Type;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.UnmodifiableList;
import org.solmerio.lib.commons.string.StringUtils;

/** Extracts the types defined in a CS file. */
public class CsTypeExtractor extends ShallowEntityTypeExtractorBase {

	/** Creates new instance. */
	public CsTypeExtractor() {
		super(ELanguage.CS);
	}

	/** {@inheritDoc} */
	@Override
	protected List<Type> extractTypes(List<ShallowEntity> entities) {
		List<Type> types = new ArrayList<>();
		// Passes true to the base visitor, whereas the dependency extractor passes false; this
		// visitor only records what each type declares.
		IShallowEntityVisitor visitor = new CsTypeVisitorBase(true) {

			@Override
			protected void visitType(ShallowEntity entity) {
				// Types are stored under their qualified names, which is what the dependency
				// extractor's lookups expect.
				Type type = new Type(toQualifiedName(getCurrentNamespace(), entity.getName()),
						getAttributes(entity), getSuperTypes(entity), getMethods(entity));
				types.add(type);
			}
		};

		ShallowEntity.traverse(entities, visitor);
		return types;
	}

	/** Extracts the super types of the given type. */
	private static List<String> getSuperTypes(ShallowEntity type) {
		List<String> superTypes = new ArrayList<>();
		UnmodifiableList<IToken> tokens = type.ownStartTokens();
		// this length should suffice to calculate all super types, since the type itself will not
		// be included, also the first found colon will be the one after the identifier of the type, since
		// the open curly brace appears last.
		int index = TokenStreamUtils.firstTokenOfTypeSequence(tokens, 0, ETokenType.COLON, ETokenType.IDENTIFIER);
		if (index != -1) {
			// The bound stops one token before the end, so the last token is never examined and a
			// list not followed by a brace misses its final entry.
			while (index + 1 < tokens.size() && tokens.get(index).getType() != ETokenType.LBRACE) {
				if (tokens.get(index).getType() == ETokenType.IDENTIFIER) {
					superTypes.add(tokens.get(index).getText());
				}
				index++;
			}
		}
		return superTypes;
	}

	/** Collects methods of the given type. */
	private static List<MethodSignature> getMethods(ShallowEntity type) {
		List<ShallowEntity> methods = ShallowEntityTraversalUtils.listEntitiesOfType(type.getChildren(),
				EShallowEntityType.METHOD);
		// Unnamed methods are left out; only names are recorded, so overloads become duplicate
		// entries.
		return new ArrayList<>(
				CollectionUtils.filterAndMap(methods,
						attribute -> !StringUtils.isEmpty(attribute.getName()),
						entity -> new MethodSignature(entity.getName()))
		);
	}

	/** Collects the attributes of the given type. */
	private static ArrayList<AttributeDefinition> getAttributes(ShallowEntity type) {
		List<ShallowEntity> attributes = ShallowEntityTraversalUtils.listEntitiesOfType(type.getChildren(),
				EShallowEntityType.ATTRIBUTE);
		// Only direct attribute children are listed; unnamed ones are dropped because the
		// dependency extractor matches attributes by name.
		return new ArrayList<>(
				CollectionUtils.filterAndMap(attributes,
						attribute -> !StringUtils.isEmpty(attribute.getName()),
						entity -> new AttributeDefinition(entity.getName()))
		);
	}
}
