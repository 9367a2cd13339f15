/*
 * Exposes quality reports as a JSON list service whose create, read, update, delete and list hooks
 * all work on the single global QualityReportsIndex. Incoming request bodies are parsed into
 * QualityReport objects, and bad JSON is reported as a bad request. Every hook reopens the index
 * through openReportIndex instead of keeping it in a field, so no index state is held between
 * calls. All six permission hooks run the same check, checkConfigureProjects, so reading a single
 * report needs the same right as deleting one.
 */
package com.melnevo.service.reports;

import com.google.gson.JsonSyntaxException;
import com.melnevo.index.quality_report.QualityReport;
import com.melnevo.index.quality_report.QualityReportsIndex;

import org.solmerio.engine.commons.util.JsonUtils;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.base.ElementListServiceBase;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDoc;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.error.BadRequestException;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.permissions.UnauthorizedException;
import org.solmerio.engine.service.shared.EHttpMethod;
import org.solmerio.engine.service.shared.EMimeType;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.ImmutablePair;
import org.solmerio.lib.commons.collections.PairList;

/**
 * Service for CRUD operations on {@link QualityReport}s.
 */
@ASolmeRioService(id = "quality-reports", scopes = {ESolmeRioServiceScope.GLOBAL})
@ASolmeRioServiceDoc(description = "Returns the quality reports")
@ASolmeRioServiceMethodDoc(method = EHttpMethod.GET, returnValue = "List<QualityReport>", description = "Returns all "
		+ "reports stored.")
public class QualityReportsService extends ElementListServiceBase<QualityReport> {

	// Ignores every query parameter and serializes the whole array from listElements, so the
	// result holds all stored reports in index order.
	protected HttpResult elementsGetAllQueryDetailed(HttpQuery query) throws ServiceException, StorageException {
		return new HttpResult(EMimeType.JSON, JsonUtils.serializeToJSON(listElements()));
	}

	@Override
	protected QualityReport parseElement(HttpQuery query) throws ServiceException {
		// The raw request body is the only input, and no field of the parsed report is validated
		// here.
		return deserializeReportFromJson(query.getContent());
	}

	// Both JSON syntax errors and SolmeRioException from JsonUtils are wrapped in
	// BadRequestException, so a malformed body is answered as a client error and the cause is
	// kept.
	static QualityReport deserializeReportFromJson(String json) throws BadRequestException {
		try {
			return JsonUtils.deserializeFromJson(json, QualityReport.class);
		} catch (JsonSyntaxException | SolmeRioException e) {
			throw new BadRequestException("Could not parse given report", e);
		}
	}

	// Hands the element class to the base service.
	public QualityReportsService() {
		super(QualityReport.class);
	}

	// Accepts any object, not only reports, and ignores the query, so every response from this
	// path is plain JSON.
	protected HttpResult serializeObjectToHttp(Object object, HttpQuery query) {
		return new HttpResult(EMimeType.JSON, JsonUtils.serializeToJSON(object));
	}

	// Package-level counterpart of deserializeReportFromJson that uses the same JsonUtils
	// serializer.
	static String serializeReportToJson(QualityReport report) {
		return JsonUtils.serializeToJSON(report);
	}

	@Override
	protected QualityReport getElement(String reportId, HttpQuery query) throws StorageException {
		QualityReportsIndex reportIndex = openReportIndex();
		return reportIndex.getQualityReport(reportId);
	}

	protected String[] listElementNames() throws StorageException {
		QualityReportsIndex reportIndex = openReportIndex();
		// The names are the first components of the index's pairs, in the same order that
		// listElements uses for the reports.
		return CollectionUtils.toArray(reportIndex.getQualityReports().extractFirstList(), String.class);
	}

	private QualityReportsIndex openReportIndex() throws StorageException {
		// Opens the global index with a null second argument, and each call returns a newly opened
		// index.
		return openGlobalIndex(QualityReportsIndex.class, null);
	}

	@Override
	protected QualityReport[] listElements() throws StorageException {
		QualityReportsIndex qualityReportsIndex = openReportIndex();
		PairList<String, QualityReport> qualityReports = qualityReportsIndex.getQualityReports();
		// Keeps only the second element of each pair, so the ids are dropped and only report
		// objects are returned.
		return qualityReports.stream()
				.map(ImmutablePair::getSecond)
				.toArray(QualityReport[]::new);
	}

	@Override
	protected void deleteElement(QualityReport report, HttpQuery query) throws ServiceException, StorageException {
		// Removal is passed the report object itself, not its id.
		openReportIndex().removeReport(report);
	}

	@Override
	protected void updateElement(QualityReport oldElement, QualityReport newElement, HttpQuery query)
			throws ServiceException, StorageException {
		// The old element is ignored: an update stores the new report just as createElement does.
		openReportIndex().storeReport(newElement);
	}

	@Override
	protected void createElement(QualityReport newElement, HttpQuery query) throws ServiceException, StorageException {
		openReportIndex().storeReport(newElement);
	}

	protected void checkGetAllPermissions() throws StorageException, ServiceException {
		// Same configure-projects check as every other permission hook here.
		getPermissions().checkConfigureProjects();
	}

	@Override
	protected void checkGetPermissions(QualityReport element) throws StorageException, ServiceException {
		getPermissions().checkConfigureProjects();
	}

	@Override
	protected void checkDeletePermissions(QualityReport element) throws StorageException, ServiceException {
		getPermissions().checkConfigureProjects();
	}

	@Override
	protected void checkEditPermissions(QualityReport oldElement) throws StorageException, ServiceException {
		getPermissions().checkConfigureProjects();
	}

	protected void checkCreatePermissions() throws StorageException, ServiceException {
		getPermissions().checkConfigureProjects();
	}

	@Override
	protected void createPermissions(QualityReport newElement) throws StorageException, UnauthorizedException {
		// Like the other hooks it only runs the configure-projects check, and it records nothing
		// for the new report.
		getPermissions().checkConfigureProjects();
	}
}
