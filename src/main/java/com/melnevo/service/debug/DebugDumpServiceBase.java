package com.melnevo.service.debug;

import java.io.PrintWriter;
import java.io.StringWriter;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.base.SolmeRioServiceBase;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.shared.EMimeType;

/**
 * Base class for debug-dump services. Encapsulates the logic for creating the service output, using the
 * {@link #generateDump(PrintWriter)} method, and returning it as plain text output.
 */
public abstract class DebugDumpServiceBase extends SolmeRioServiceBase {

	/** Each service id must start with this string. */
	protected static final String SERVICE_NAME_PREFIX = "debug-dump-";

	/**
	 * Subclasses that read query values into fields must do so before calling this method, which
	 * produces the dump.
	 */
	@Override
	public HttpResult process(HttpQuery query) throws ServiceException, StorageException {
		// Every debug dump is restricted to administrative access; the check runs before any data
		// is read.
		getPermissions().checkAccessAdministrativeServices();

		StringWriter stringWriter = new StringWriter();
		PrintWriter printWriter = new PrintWriter(stringWriter);
		generateDump(printWriter);
		// Closing flushes the PrintWriter, so everything written reaches the StringWriter before
		// it is read.
		printWriter.close();
		return new HttpResult(EMimeType.PLAIN, stringWriter.toString());
	}

	/** Creates the debug output. */
	protected abstract void generateDump(PrintWriter writer) throws ServiceException, StorageException;

}
