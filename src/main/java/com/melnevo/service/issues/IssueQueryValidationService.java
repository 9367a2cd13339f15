/*
 * Reports whether a text is a syntactically valid issue query. It requires GET and the query
 * parameter, and answers true when QueryParser.parse accepts the text and false when it throws a
 * QueryParsingException. Only parsing is done, so a query that parses but would fail later is
 * still reported as valid.
 */
package com.melnevo.service.issues;

import org.solmerio.engine.persistence.index.keyed.query.error.QueryParsingException;
import org.solmerio.engine.persistence.index.keyed.query.parser.QueryParser;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.base.SolmeRioServiceBase;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceParameterDoc;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.shared.EHttpMethod;

/**
 * Validates an issue query.
 */
@ASolmeRioService(id = "issue-query-validate", scopes = { ESolmeRioServiceScope.PROJECT })
@ASolmeRioServiceDoc(description = "Validates an issue query")
@ASolmeRioServiceMethodDoc(method = EHttpMethod.GET, returnValue = "boolean", description = "Returns whether a query is valid or not.")
@ASolmeRioServiceParameterDoc(methods = { EHttpMethod.GET }, name = "query", description = "The issue query", required = true)
public class IssueQueryValidationService extends SolmeRioServiceBase {

	/** Parameter name for incoming query. */
	public static final String QUERY_PARAMETER_NAME = "query";

	/** {@inheritDoc} */
	@Override
	public HttpResult process(HttpQuery query) throws StorageException, ServiceException {
		// Only GET is allowed, and the query parameter is required before any parsing.
		query.checkMethod(EHttpMethod.GET);
		query.requireParameter(QUERY_PARAMETER_NAME);
		String queryTerm = query.getStringParameter(QUERY_PARAMETER_NAME);
		try {
			// The parse result is discarded; success alone decides the answer.
			QueryParser.parse(queryTerm);
			return serializeObjectToHttp(true, query);
		} catch (QueryParsingException e) {
			// A parse error yields a normal response with false, not an error status.
			return serializeObjectToHttp(false, query);
		}
	}

}
