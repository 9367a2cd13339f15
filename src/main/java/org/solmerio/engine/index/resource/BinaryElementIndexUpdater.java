package org.solmerio.engine.index.resource;

import java.util.Arrays;
import java.util.List;

import org.solmerio.engine.commons.util.SolmeRioInputProcessorBase;
import org.solmerio.engine.core.core.ASolmeRioFieldParameter;
import org.solmerio.engine.core.core.ASolmeRioProcessor;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.resource.IElement;
import org.solmerio.engine.resource.IResource;
import org.solmerio.engine.resource.text.ITextElement;
import org.solmerio.engine.resource.util.ResourceTraversalUtils;
import org.solmerio.engine.sourcecode.resource.ITokenElement;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Updates a binary content store base on an arbitrary resource tree. Returns
 * true on success, false otherwise.
 */
@ASolmeRioProcessor(description = "Updates a binary content store base on an arbitrary resource tree. Returns true on success, false otherwise")
public class BinaryElementIndexUpdater extends SolmeRioInputProcessorBase<IResource> {

	/** The uniform paths of deleted elements. */
	@ASolmeRioFieldParameter(parameter = "deleted", attribute = "elements", optional = true, description = "The uniform paths of deleted elements.")
	public String[] deletedElements = {};

	/** The index used for storing the content. */
	@ASolmeRioFieldParameter(parameter = "binary-content", attribute = "rw-index", description = "The index used for storing the content.")
	public BinaryElementIndex index;

	/** {@inheritDoc} */
	@Override
	public Boolean process() throws SolmeRioException {

		// iterate over input tree
		PairList<String, byte[]> updatedElements = new PairList<String, byte[]>();
		for (IElement element : ResourceTraversalUtils.listElements(input)) {

			// Token elements go to the token element indexes, so they are kept out of this one.
			if (element instanceof ITokenElement) {
				// do not store token elements in binary index!
				continue;
			}

			// Text elements store their text content converted to bytes rather than their raw
			// content.
			if (element instanceof ITextElement) {
				updatedElements.add(element.getUniformPath(), StringUtils
						.stringToBytes(((ITextElement) element).getTextContent()));
			} else {
				updatedElements.add(element.getUniformPath(), element.getContent());
			}
		}

		// store updates
		if (!updatedElements.isEmpty()) {
			index.setValues(updatedElements);
		}

		// process deletions
		if (deletedElements.length > 0) {
			// Runs after the updates, so a path listed in both is removed in the end.
			index.removeValues(Arrays.asList(deletedElements));
		}

		// Always true; errors propagate as exceptions.
		return true;
	}
}
