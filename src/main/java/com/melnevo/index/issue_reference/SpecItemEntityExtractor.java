package com.melnevo.index.issue_reference;

import eu.galriro.check.framework.core.xpath.DocumentRootShallowEntity;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntityTraversalUtils;

import java.util.List;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/** Provides methods for identifying which {@link ShallowEntity ShallowEntities} comments are associated with. */
public class SpecItemEntityExtractor {

	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * Finds a {@link ShallowEntity} that the {@link IToken}
	 * in {@code specItemToken} belongs to.
	 *
	 * <p>
	 *
	 * This allows associating the comment in which it has been found to a specific entity, such as a {@link EShallowEntityType#METHOD method}.
	 */
	public static ShallowEntity getSpecItemEntity(IToken specItemToken, List<ShallowEntity> shallowEntities,
												  String uniformPath) {
		// An empty entity list yields null with a warning, so callers must handle a null result
		// even for a valid token.
		if (shallowEntities.isEmpty()) {
			LOGGER.warn("No shallow entities found in the uniform path: " + uniformPath);
			return null;
		}

		// This wraps the list with a root entity when needed, keyed by the token's origin. It must
		// run before the line lookup below, which searches this same list.
		DocumentRootShallowEntity.wrapWithRootIfNecessary(shallowEntities, specItemToken.getOriginId());

		// Passing true lets the lookup continue into the following lines when no entity starts on
		// the token's line, as the warning below assumes.
		ShallowEntity entity = ShallowEntityTraversalUtils.findEntityForLine(specItemToken.getLineNumber(),
				shallowEntities, true).orElse(null);

		if (entity == null) {
			LOGGER.warn("Could neither find shallow entity in line " + specItemToken.getLineNumber()
					+ ", nor in the following lines for uniform path: " + uniformPath);
			return null;
		}

		// Annotations have type META, which is in ENTITIES_INTERESTING_PARENTS. Without this skip,
		// a comment above an annotated method would resolve to the annotation instead of the
		// method.
		ShallowEntity nonAnnotationEntity = skipAnnotations(entity);
		if (nonAnnotationEntity == null) {
			LOGGER.warn("Could not find subsequent entity for " + entity.getName() + " in uniform path " + uniformPath
					+ " after skipping annotations.");
			// None found
			return null;
		}

		// A statement inside a method resolves to that method, because the search climbs to the
		// nearest entity with a listed type.
		ShallowEntity parentEntity = findParentEntityInteresting(nonAnnotationEntity, uniformPath);
		if (parentEntity == null) {
			LOGGER.warn("Could not find a shallow entity in the parent hierarchy of " + nonAnnotationEntity.getName() + " in "
					+ uniformPath + " that would belong to one of following types: " + ENTITIES_INTERESTING_PARENTS);
		}
		// This is null when no entity up the hierarchy has a listed type.
		return parentEntity;
	}

	/** Skips over entities that should be skipped e.g. decorators or annotations */
	private static ShallowEntity skipAnnotations(ShallowEntity shallowEntity) {
		// Check for annotations
		while (shallowEntity != null && shallowEntity.getType() == EShallowEntityType.META
				&& (shallowEntity.getSubtype().equals("annotation")
						|| shallowEntity.getSubtype().equals("attribute annotation"))) {
			// The loop ends on the first entity that is not an annotation, or on null. META
			// entities of other subtypes are kept.
			shallowEntity = ShallowEntityTraversalUtils.getSubsequentEntity(shallowEntity);
		}

		return shallowEntity;
	}

	/**
	 * This returns the entity itself if its type is listed, otherwise its nearest listed ancestor,
	 * or null.
	 */
	private static ShallowEntity findParentEntityInteresting(ShallowEntity shallowEntity, String uniformPath) {
		return ShallowEntityTraversalUtils.findEntityOrParentEntity(shallowEntity,
				entity -> ENTITIES_INTERESTING_PARENTS.contains(entity.getType())).orElse(null);
	}

	/** Defines types that the entity needs to have. Otherwise we will try its parent. */
	private static final Set<EShallowEntityType> ENTITIES_INTERESTING_PARENTS = Set.of(EShallowEntityType.METHOD,
			EShallowEntityType.META, EShallowEntityType.TYPE, EShallowEntityType.ATTRIBUTE);

}
