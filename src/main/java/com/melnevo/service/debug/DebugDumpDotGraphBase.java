package com.melnevo.service.debug;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.doc.ASolmeRioServiceParameterDoc;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.shared.EHttpMethod;

/** Encapsulates logic for dumping data structures as xdot graphs. */
@ASolmeRioServiceParameterDoc(name = "xdot", description = "Return the commit tree as xdot graph", methods = EHttpMethod.GET)
public abstract class DebugDumpDotGraphBase extends DebugDumpServiceBase {
	/** Name of the query parameter that requests xdot graph output. */
	protected static final String XDOT_PARAMETER = "xdot";

	/** Whether generate an xdot graph instead of text-based output. */
	protected boolean xdotGraph = false;

	/**
	 * The flag must be set before super.process runs, because generateDump reads it there. It
	 * lives in an instance field, so one instance must not serve concurrent requests.
	 */
	@Override
	public HttpResult process(HttpQuery query) throws ServiceException, StorageException {
		// Requests without an xdot parameter fall back to the text output.
		xdotGraph = query.getBooleanParameter(XDOT_PARAMETER);
		return super.process(query);
	}

}
