/*
 * Reports an HTTP method the service cannot handle as status 405, naming either the query's method
 * or a given method string in the message.
 */
package org.solmerio.engine.service.error;

import org.solmerio.engine.service.core.HttpQuery;

public class MethodNotSupportedException extends ServiceException {

	/** Version for serialization. */
	private static final long serialVersionUID = 1;

	/** Constructor. */
	public MethodNotSupportedException(HttpQuery query) {
		// The query must not be null, because its method is read to build the message.
		super("Unsupported method for query: " + query.getMethod(),
				405);
	}

	/** Constructor. */
	public MethodNotSupportedException(String method) {
		super("Unsupported method: " + method, 405);
	}

}
