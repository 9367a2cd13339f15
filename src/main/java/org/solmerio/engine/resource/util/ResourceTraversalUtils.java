package org.solmerio.engine.resource.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.solmerio.engine.resource.IElement;
import org.solmerio.engine.resource.IResource;
import org.solmerio.lib.commons.utils.UtilsInstantiationNotSupportedException;

/** Utility methods for traversing resource trees. */
public final class ResourceTraversalUtils {

	/** Not instantiable. */
	private ResourceTraversalUtils() {
		throw new UtilsInstantiationNotSupportedException();
	}

	/** Returns all elements in the tree below (and including) the given resource, in depth-first order. */
	public static List<IElement> listElements(IResource root) {
		return listElements(root, IElement.class);
	}

	/**
	 * Returns all elements of the given type in the tree below (and including)
	 * the given resource, in depth-first order.
	 */
	public static <T extends IElement> List<T> listElements(IResource root, Class<T> elementType) {
		List<T> result = new ArrayList<>();
		collectElements(root, elementType, result);
		return result;
	}

	/** Adds the elements of the given type below the given resource to the result. */
	private static <T extends IElement> void collectElements(IResource resource, Class<T> elementType,
			List<T> result) {
		if (elementType.isInstance(resource)) {
			result.add(elementType.cast(resource));
		}
		IResource[] children = resource.getChildren();
		if (children == null) {
			return;
		}
		for (IResource child : children) {
			collectElements(child, elementType, result);
		}
	}

	/**
	 * Returns a map from uniform path to element for all elements of the given
	 * type below (and including) the given resource.
	 */
	public static <T extends IElement> Map<String, T> createUniformPathToElementMap(IResource root,
			Class<T> elementType) {
		Map<String, T> result = new HashMap<>();
		for (T element : listElements(root, elementType)) {
			result.put(element.getUniformPath(), element);
		}
		return result;
	}
}
