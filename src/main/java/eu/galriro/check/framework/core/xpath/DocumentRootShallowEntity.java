package eu.galriro.check.framework.core.xpath;

import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

import java.util.List;

import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Generic shallow entity type, serves for all document root nodes.
 */
public class DocumentRootShallowEntity extends ShallowEntity {

	private static final long serialVersionUID = 1L;
	public static final String DOCUMENT_ROOT_SUBTYPE_NAME = "document-root";

	/** Creates a document root with the given name. */
	public DocumentRootShallowEntity(String name) {
		// The root has no tokens of its own, only children.
		super(EShallowEntityType.MODULE, DOCUMENT_ROOT_SUBTYPE_NAME, name, CollectionUtils.emptyList(), 0);
	}

	/** Adds the given entities as children. */
	public void setChildren(List<ShallowEntity> children) {
		// Children are added in the order of the given list.
		for (ShallowEntity child : children) {
			addChild(child);
		}
	}

	/**
	 * Puts the given top-level entities under a new document root with the given name, unless they already have a
	 * parent, so that lookups walking up the parent chain end at a common root.
	 */
	public static void wrapWithRootIfNecessary(List<ShallowEntity> entities, String name) {
		if (entities.isEmpty() || entities.get(0).getParent() != null) {
			return;
		}
		new DocumentRootShallowEntity(name).setChildren(entities);
	}

	@Override
	public String toString() {
		// Joins the children's string forms with newlines, and the root adds no text of its own.
		return StringUtils.concat(getChildren(), "\n");
	}

	@Override
	public boolean hasValidStartToken() {
		// With an empty token list there is no real start token, so this is always reported as
		// valid.
		return true;
	}
}
