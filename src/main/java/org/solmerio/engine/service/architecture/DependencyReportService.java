/*
 * Serves a project's dependency data as a downloadable XML finding report. When the "dependencies"
 * index is missing, process returns an empty report. Otherwise the inherited flow opens both
 * dependency indices and calls processQuery, which builds the report from the type index or the
 * path index depending on the types flag. Every report built here is turned into the HTTP result
 * by serializeReport.
 */
package org.solmerio.engine.service.architecture;

import java.io.ByteArrayOutputStream;

import org.solmerio.engine.commons.findings.FindingReport;
import org.solmerio.engine.commons.findings.xml.FindingReportIO;
import org.solmerio.engine.index.dependencies.DependencyListIndex;
import org.solmerio.engine.index.dependencies.DependencyReportUtils;
import org.solmerio.engine.index.dependencies.TypeDependencyIndex;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceType;
import org.solmerio.engine.service.doc.ESolmeRioServiceType;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.shared.EHttpMethod;
import org.solmerio.engine.service.shared.EMimeType;

/**
 * Returns a dependency report that can be loaded into the architecture editor.
 */
@ASolmeRioServiceType(ESolmeRioServiceType.CORE)
@ASolmeRioServiceDoc(description = "This service returns a dependency report that can be loaded into the architecture editor.")
@ASolmeRioServiceMethodDoc(method = EHttpMethod.GET, returnValue = "An XML file", description = "Returns the dependency report as XML.")
public class DependencyReportService extends DependencyServiceBase {

	/** {@inheritDoc} */
	@Override
	public HttpResult process(HttpQuery query) throws ServiceException,
			StorageException {
		// Checked before delegating, so a project without dependency data still gets a valid,
		// empty XML report instead of the inherited null result.
		if (!projectIndexExists("dependencies")) {
			return serializeReport(new FindingReport());
		}
		return super.process(query);
	}

	/** {@inheritDoc} */
	@Override
	protected HttpResult processQuery(HttpQuery query,
			DependencyListIndex pathDependencyIndex,
			TypeDependencyIndex typeDependencyIndex,
			HistoryAccessOption historyAccessOption, boolean types)
			throws StorageException {
		// The flag comes from the "types" query parameter, which the base class reads. True builds
		// the report from type-level dependencies and false from uniform-path dependencies.
		if (types) {
			return serializeReport(DependencyReportUtils
					.buildDependencyReport(typeDependencyIndex));
		}
		return serializeReport(DependencyReportUtils
				.buildDependencyReport(pathDependencyIndex));
	}

	/** Write report to {@link HttpResult}. */
	private HttpResult serializeReport(FindingReport report) {
		// The whole XML is written to memory and then handed over as one byte array.
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		FindingReportIO.writeReport(report, out);
		HttpResult result = new HttpResult(EMimeType.XML, out.toByteArray());
		// Suggests a download named "dependency-report-" plus the project name, with extension
		// xml.
		result.addFileDownloadHeader("dependency-report-"
				+ getServiceInfo().getProjectName(), "xml");
		return result;
	}
}
