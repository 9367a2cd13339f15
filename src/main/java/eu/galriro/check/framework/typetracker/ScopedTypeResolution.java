package eu.galriro.check.framework.typetracker;

import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntityTraversalUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Type resolution by scopes: at an entity, the fields of the enclosing types,
 * the parameters of the enclosing methods, the variables of enclosing
 * declaring statements (e.g. for-each) and the variables declared by the
 * preceding statements of each enclosing block are visible, inner ones hiding
 * outer ones. The declarations are read by an {@link ITypeInfoExtractor}.
 */
public class ScopedTypeResolution implements ITypeResolution {

	/** The extractor of declarations. */
	private final ITypeInfoExtractor extractor;

	/** The top-level entities of the file. */
	private final List<ShallowEntity> topLevelEntities;

	/**
	 * The lookups created so far, by entity, so that changes made to a lookup
	 * (e.g. resolved types) are seen by later queries.
	 */
	private final Map<ShallowEntity, ScopedTypeLookup> lookups = Collections.synchronizedMap(new IdentityHashMap<>());

	/** Constructor. */
	public ScopedTypeResolution(ITypeInfoExtractor extractor, List<ShallowEntity> topLevelEntities) {
		this.extractor = extractor;
		this.topLevelEntities = topLevelEntities;
	}

	/** {@inheritDoc} */
	@Override
	public ScopedTypeLookup getTypeLookup(ShallowEntity entity) {
		return lookups.computeIfAbsent(entity, this::createTypeLookup);
	}

	/** {@inheritDoc} */
	@Override
	public Set<ScopedTypeLookup> getAllTypeLookups() {
		Set<ScopedTypeLookup> result = new LinkedHashSet<>();
		for (ShallowEntity entity : ShallowEntityTraversalUtils.listAllEntities(topLevelEntities)) {
			result.add(getTypeLookup(entity));
		}
		return result;
	}

	/** Creates the lookup of the variables visible at the entity. */
	private ScopedTypeLookup createTypeLookup(ShallowEntity entity) {
		List<ShallowEntity> chain = new ArrayList<>();
		for (ShallowEntity current = entity; current != null; current = current.getParent()) {
			chain.add(0, current);
		}
		ScopedTypeLookup lookup = new ScopedTypeLookup();
		ShallowEntity parent = null;
		for (ShallowEntity child : chain) {
			List<ShallowEntity> siblings = parent == null ? topLevelEntities : parent.getChildren();
			if (parent != null && parent.getType() != EShallowEntityType.TYPE
					&& parent.getType() != EShallowEntityType.MODULE) {
				addAll(lookup, extractor.extract(parent));
			}
			for (ShallowEntity sibling : siblings) {
				if (sibling.getType() == EShallowEntityType.ATTRIBUTE) {
					addAll(lookup, extractor.extract(sibling));
				}
			}
			for (ShallowEntity sibling : siblings) {
				if (sibling == child) {
					break;
				}
				if (sibling.getType() == EShallowEntityType.STATEMENT) {
					addAll(lookup, extractor.extract(sibling));
				}
			}
			parent = child;
		}
		if (entity.getType() != EShallowEntityType.TYPE && entity.getType() != EShallowEntityType.MODULE) {
			addAll(lookup, extractor.extract(entity));
		}
		return lookup;
	}

	/** Adds the variables to the lookup. */
	private static void addAll(ScopedTypeLookup lookup, List<TypedVariable> variables) {
		for (TypedVariable variable : variables) {
			lookup.add(variable);
		}
	}
}
