package com.melnevo.service.debug;

import com.melnevo.service.support.SupportRequestService;

import java.io.PrintWriter;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.doc.ESolmeRioServiceType;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.lib.commons.string.StringUtils;

/** Dumps the stack traces for all currently running threads or a specific thread. */
@ASolmeRioService(id = "debug-dump-threads", scopes = ESolmeRioServiceScope.GLOBAL, type = ESolmeRioServiceType.DEBUG)
@ASolmeRioServiceDoc(description = "Dumps the stack traces for all currently running threads or a specific "
		+ "thread with the name specified as target in the URL.")
public class DebugThreadDumpService extends DebugDumpServiceBase {

	/**
	 * If the target is non-empty, only information about the thread that has the given name is output. Otherwise,
	 * information on all threads are dumped.
	 */
	private String threadName;

	@Override
	public HttpResult process(HttpQuery query) throws ServiceException, StorageException {
		// An empty or missing target selects all threads; otherwise only threads whose name
		// matches exactly are dumped.
		threadName = query.getTarget();
		return super.process(query);
	}

	@Override
	protected void generateDump(PrintWriter writer) {
		if (StringUtils.isEmpty(threadName)) {
			SupportRequestService.appendStackTracesOfAllThreads(writer);
		} else {
			// Several threads may share a name, and all of them are printed.
			SupportRequestService.appendStackTracesOfThreads(writer, thread -> threadName.equals(thread.getName()));
		}
	}

}
