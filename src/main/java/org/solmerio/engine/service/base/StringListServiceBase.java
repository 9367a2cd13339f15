/*
 * Adapts the generic element-list service to plain strings: each element is sent back as plain
 * text, and a request body is read either as a JSON string literal, which is decoded, or as raw
 * text.
 */
package org.solmerio.engine.service.base;

import org.solmerio.engine.commons.util.JsonUtils;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.error.InternalServiceException;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.shared.EMimeType;

/**
 * Base class for services managing lists of strings.
 */
public abstract class StringListServiceBase extends ElementListServiceBase<String> {

	/** Constructor */
	public StringListServiceBase() {
		super(String.class);
	}

	/** {@inheritDoc} */
	@Override
	protected HttpResult serializeElement(String element, HttpQuery query) {
		return new HttpResult(EMimeType.PLAIN, element);
	}

	/** {@inheritDoc} */
	@Override
	protected String parseElement(HttpQuery query) throws ServiceException {
		query.checkContentType(EMimeType.JSON, EMimeType.PLAIN);

		if (query.getContentType() == EMimeType.JSON) {
			try {
				// A JSON body such as "abc" with its quotes yields abc without them.
				return JsonUtils.deserializeFromJson(query.getContent(), String.class);
			} catch (SolmeRioException e) {
				// Malformed JSON is reported with the decoder's error kept as the cause.
				throw new InternalServiceException("Could not decode provided JSON as string!", e);
			}
		}
		// Plain-text bodies are used unchanged, including any surrounding whitespace.
		return query.getContent();
	}

}
