/*
 * Serves the shared base style sheet as CSS. Each call to process writes the CSS manager's default
 * declarations and then its other declarations into an in-memory UTF-8 buffer, and returns the
 * collected bytes. The response never depends on the query.
 */
package org.solmerio.engine.service.base;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;

import org.solmerio.engine.commons.css.CSSMananger;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDoc;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.doc.ESolmeRioServiceType;
import org.solmerio.engine.service.shared.EHttpMethod;
import org.solmerio.engine.service.shared.EMimeType;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;

/**
 * Service to send out the common base CSS of SolmeRio.
 * 
 */
@ASolmeRioService(id = CssService.FILE_NAME, scopes = ESolmeRioServiceScope.GLOBAL, type = ESolmeRioServiceType.WEB_UI)
@ASolmeRioServiceDoc(description = "Returns the CSS style sheet based on the default SolmeRio CSS manager.")
@ASolmeRioServiceMethodDoc(method = EHttpMethod.GET, returnValue = "the style sheet", description = "Returns the style sheet.")
public class CssService extends SolmeRioServiceBase {

	/** Relative location of the service from within the solmerio root. */
	public static final String FILE_NAME = "solmerio.css";

	/** {@inheritDoc} */
	@Override
	public HttpResult process(HttpQuery query) {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		try {
			// The stream encodes as UTF-8 and does not flush automatically, so it writes into the
			// byte buffer rather than straight to the client.
			PrintStream printStream = new PrintStream(bos, false,
					FileSystemUtils.UTF8_ENCODING);
			// Defaults go first, so any later declaration of equal specificity overrides them.
			CSSMananger.getInstance().writeOutDefaultDeclarations(printStream);
			CSSMananger.getInstance().writeOutDeclarations(printStream);
			// Closing flushes the stream, so every written declaration is in bos before
			// toByteArray reads it.
			printStream.close();
		} catch (UnsupportedEncodingException e) {
			// The Java platform must support UTF-8, so this branch should not be reached.
			throw new AssertionError(
					"Can not happen as UTF-8 is always supported.");
		}
		return new HttpResult(EMimeType.CSS, false, bos.toByteArray());
	}

}
