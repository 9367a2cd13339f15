package com.melnevo.index.code_change;

import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.shallowparser.framework.IShallowEntityVisitor;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

import org.solmerio.lib.commons.assertion.CCSMAssert;

/**
 * Content of a MatchRegion that corresponds to a given {@link ShallowEntity}, linked by a given path.
 */
public class MethodMatchRegionContent extends MatchRegionContent {

	private static final long serialVersionUID = 7393364955203294456L;

	/** The path of ordinals to access the entity in the tree */
	private final int[] pathToEntity;

	/** The entity that this region is anchored around. */
	private transient ShallowEntity entity;

	/** Ctor. */
	public MethodMatchRegionContent(ShallowEntity entity, int[] pathToEntity,
			ELanguage language) {
		super(language);
		CCSMAssert.isNotNull(entity);
		// The entity is transient; after deserialization it must be restored via the setter.
		this.entity = entity;
		this.pathToEntity = pathToEntity;

		// Each child's start tokens form one statement, and end tokens form another only for
		// children that have children, so leaf entities are not hashed twice.
		ShallowEntity.traverse(entity.getChildren(), new IShallowEntityVisitor() {

			@Override
			public boolean visit(ShallowEntity child) {
				appendTokens(child.ownStartTokens());
				return true;
			}

			@Override
			public void endVisit(ShallowEntity child) {
				if (!child.getChildren().isEmpty()) {
					appendTokens(child.ownEndTokens());
				}
			}
		});

	}

	/** Returns the entity. */
	public ShallowEntity getEntity() {
		return entity;
	}

	/** Sets the entity instance. */
	public void setEntity(ShallowEntity entity) {
		this.entity = entity;
	}

	/** Returns the path of this region. */
	public int[] getPathToEntity() {
		return pathToEntity;
	}
}
