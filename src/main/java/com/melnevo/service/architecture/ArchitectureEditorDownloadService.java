/*
 * Turns an architecture posted from the editor into an XML file download. The body is read as a
 * single form field, and the text after its first '=' is deserialized into an
 * ArchitectureDefinition. That definition is written as XML together with the project name. The
 * response carries a download header named after the architecture, using the architecture file
 * format.
 */
package com.melnevo.service.architecture;

import com.melnevo.index.architecture.ArchitectureEditorUtils;

import org.solmerio.engine.architecture.scope.ArchitectureDefinition;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.core.logging.ISolmeRioLogger;
import org.solmerio.engine.service.base.SolmeRioServiceBase;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceParameterDoc;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.error.InternalServiceException;
import org.solmerio.engine.service.shared.EHttpMethod;
import org.solmerio.engine.service.shared.EMimeType;

/** Allows downloading an architecture from the editor. */
@ASolmeRioService(id = "download-editor-arch", scopes = ESolmeRioServiceScope.PROJECT)
@ASolmeRioServiceDoc(description = "Allows downloading the architecture from the editor.")
@ASolmeRioServiceMethodDoc(method = EHttpMethod.POST, returnValue = "The file as a XML", description =
		"Downloads the architecture")
@ASolmeRioServiceParameterDoc(name = ArchitectureEditorDownloadService.ARCHITECTURE_DATA_PARAMETER, description = "The " +
		"architecture data")
public class ArchitectureEditorDownloadService extends SolmeRioServiceBase {

	/** The parameter for the architecture data. */
	public static final String ARCHITECTURE_DATA_PARAMETER = "architecture";

	/** File format of the downloaded file. */
	public static final String ARCHITECTURE_FILE_FORMAT = "architecture";

	/** {@inheritDoc} */
	@Override
	public HttpResult process(HttpQuery query) throws InternalServiceException {
		try {
			String content = query.getContent();
			// Drops the field name, so 'architecture=<data>' becomes '<data>'. When no '=' is
			// present, indexOf gives -1, the substring starts at 0, and the whole body is kept.
			content = content.substring(content.indexOf('=') + 1, content.length());
			ArchitectureDefinition architecture = ArchitectureEditorUtils.deserializeArchitectureDefinition(content, getLogger());
			// The XML writer takes the engine logger type, so getLogger's result is cast to
			// ISolmeRioLogger; the architecture name from the parsed definition becomes the
			// download file name.
			return new HttpResult(EMimeType.XML, ArchitectureEditorUtils.architectureDefinitionToXML(architecture,
					(ISolmeRioLogger) getLogger(), info.getProjectName()), HttpResult.getFileDownloadHeader(architecture.getName(),
					ARCHITECTURE_FILE_FORMAT));
		} catch (SolmeRioException e) {
			// Parse and XML conversion errors are reported as one internal service error.
			throw new InternalServiceException(e);
		}
	}
}
