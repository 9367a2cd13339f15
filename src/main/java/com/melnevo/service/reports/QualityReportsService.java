/*
 * Lists, reads, creates, updates and deletes quality reports kept in a global QualityReportsIndex,
 * on top of a generic element-list base class. A caller may touch a report only if ReportUtils
 * allows access to every project the report references. That check guards get, delete, update
 * (both old and new value), create and createPermissions. Listing instead silently drops reports
 * that fail it. Listed reports are wrapped so that each carries its author resolved to a user.
 * Creation checks access, validates the report, adds a title slide when the report has none,
 * assigns an id generated by the index and then stores it. Every response is serialized to JSON
 * through JsonUtils.
 */
package com.melnevo.service.reports;

import com.google.gson.JsonSyntaxException;
import com.melnevo.index.quality_report.QualityReport;
import com.melnevo.index.quality_report.QualityReportsIndex;
import com.melnevo.index.quality_report.ReportProfile;
import com.melnevo.index.quality_report.slides.TitleSlide;
import com.melnevo.service.reports.slides.ReportUtils;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;

import javax.ws.rs.BadRequestException;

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
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.permissions.UnauthorizedException;
import org.solmerio.engine.service.shared.EHttpMethod;
import org.solmerio.engine.service.shared.EMimeType;
import org.solmerio.engine.service.shared.data.User;
import org.solmerio.engine.service.user.UserAliasLookup;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.js_export.ExportToJavaScript;
import org.solmerio.lib.commons.string.StringUtils;

/***
 * Service to list, access, delete and create quality reports.
 */
@ASolmeRioService(id = "quality-reports", scopes = ESolmeRioServiceScope.GLOBAL)
@ASolmeRioServiceDoc(description = "Returns the quality reports")
@ASolmeRioServiceMethodDoc(method = EHttpMethod.GET, returnValue = "List<QualityReport>", description = "Returns all reports stored.")
public class QualityReportsService extends ElementListServiceBase<QualityReport> {

	/**
	 * Detailed get-all serializes listElements, so it applies the same permission filtering and
	 * author resolution.
	 */
	protected HttpResult elementsGetAllQueryDetailed(HttpQuery query) throws StorageException {
		return new HttpResult(EMimeType.JSON, JsonUtils.serializeToJSON(listElements()));
	}

	/**
	 * JSON syntax errors and SolmeRioException both become a javax.ws.rs BadRequestException that
	 * carries the parse message and the cause.
	 */
	static QualityReport deserializeReportFromJson(String json) throws BadRequestException {
		try {
			return JsonUtils.deserializeFromJson(json, QualityReport.class);
		} catch (JsonSyntaxException | SolmeRioException e) {
			throw new BadRequestException("Could not parse report: " + e.getMessage(), e);
		}
	}

	public QualityReportsService() {
		super(QualityReport.class);
	}

	@Override
	protected HttpResult serializeObjectToHttp(Object object, HttpQuery query) {
		return new HttpResult(EMimeType.JSON, JsonUtils.serializeToJSON(object));
	}

	static String serializeReportToJson(QualityReport report) {
		return JsonUtils.serializeToJSON(report);
	}

	@Override
	protected QualityReport parseElement(HttpQuery query) throws ServiceException {
		return deserializeReportFromJson(query.getContent());
	}

	@Override
	protected QualityReport getElement(String id, HttpQuery query) throws StorageException, UnauthorizedException {
		QualityReportsIndex reportsIndex = openReportIndex();

		// A missing id yields null, and the permission check is skipped only in that case.
		QualityReport report = reportsIndex.getQualityReport(id);
		if (report != null) {
			checkReportPermissions(report);
		}

		return report;
	}

	@Override
	protected String[] listElementNames() throws StorageException {
		QualityReportsIndex reportsIndex = openReportIndex();
		// Names are the first list of the index's pairs, converted to a String array.
		return CollectionUtils.toArray(reportsIndex.getQualityReports().extractFirstList(), String.class);
	}

	private QualityReportsIndex openReportIndex() throws StorageException {
		return openGlobalIndex(QualityReportsIndex.class, null);
	}

	@ExportToJavaScript
	private class UserResolvedQualityReport extends QualityReport {

		private final User user;

		private UserResolvedQualityReport(QualityReport report, User user) {
			super(report.getMetaInfo(), report.getReportProfile());

			this.user = user;
		}
	}

	@Override
	protected QualityReport[] listElements() throws StorageException {
		QualityReportsIndex reportsIndex = openReportIndex();
		PairList<String, QualityReport> reports = reportsIndex.getQualityReports();

		List<QualityReport> allowedReports = new ArrayList<>();
		// Reports that fail the access check are left out rather than causing an error; for
		// example, of three reports where one references an unreadable project, two are returned.
		for (QualityReport report : reports.getSecondList()) {
			if (ReportUtils.mayAccessAllProjectsInReport(report, getServiceInfo().getRootStorageSystemProvider(),
					getPermissions())) {
				allowedReports.add(report);
			}
		}

		return userResolveReports(allowedReports);
	}

	private UserResolvedQualityReport[] userResolveReports(List<QualityReport> allowedReports)
			throws StorageException {
		// One alias lookup is created per listing and shared across all reports, and the author is
		// resolved from each report's meta info.
		UserAliasLookup aliasLookup = UserAliasLookup.createInstance(getGlobalStorageSystem());
		return allowedReports.stream().map(report -> new UserResolvedQualityReport(report,
				aliasLookup.resolveUserAndSanitize(report.getMetaInfo().getAuthor())))
				.toArray(UserResolvedQualityReport[]::new);
	}

	private void checkReportPermissions(QualityReport report) throws StorageException, UnauthorizedException {
		// Access requires ReportUtils to allow every project in the report, and failing even one
		// project throws UnauthorizedException.
		if (!ReportUtils.mayAccessAllProjectsInReport(report, getServiceInfo().getRootStorageSystemProvider(),
				getPermissions())) {
			throw new UnauthorizedException("Report contains project(s) for which read permissions are missing.");
		}
	}

	@Override
	protected void deleteElement(QualityReport report, HttpQuery query) throws ServiceException, StorageException {
		// The check precedes removal, so an unauthorized delete leaves the index unchanged.
		checkReportPermissions(report);
		openReportIndex().removeReport(report);
	}

	@Override
	protected void updateElement(QualityReport currentValue, QualityReport newValue, HttpQuery query)
			throws ServiceException, StorageException {
		// The caller must be able to access every project in both the stored report and its
		// replacement before the new value overwrites it.
		checkReportPermissions(currentValue);
		checkReportPermissions(newValue);
		openReportIndex().storeReport(newValue);
	}

	@Override
	protected void createElement(QualityReport newReport, HttpQuery query) throws ServiceException, StorageException {
		// Access is checked before validation, so an unauthorized caller gets
		// UnauthorizedException even for an invalid report.
		checkReportPermissions(newReport);
		validateReport(newReport);

		// Validation above rejects a null default project setting, so this call is reached only
		// when one is set; the project or alias is then resolved to a real project name for the
		// title slide.
		String defaultProject = newReport.getReportProfile().getDefaultProjectSetting().getProjectOrAlias();
		String defaultProjectResolved = ReportUtils.resolveProject(defaultProject, getServiceInfo().getRootStorageSystemProvider()).getName();

		// A title slide is added only when the report arrives with no slides, and provided slides
		// are kept unchanged.
		if (newReport.getSlides().isEmpty()) {
			newReport.addSlide(new TitleSlide(newReport.getMetaInfo().getName(), newReport.getReportProfile(), defaultProjectResolved));
		}

		QualityReportsIndex reportsIndex = openReportIndex();
		String id = reportsIndex.generateIdForNewReport();
		// The index-generated id replaces any id sent by the client and is set before storing.
		newReport.getMetaInfo().setId(id);
		reportsIndex.storeReport(newReport);
	}

	private static void validateReport(QualityReport newReport)
			throws org.solmerio.engine.service.error.BadRequestException {
	    // All problems are collected before throwing; for example, an empty name plus a bad date
	    // range gives "Report name can not be empty, Report end date has to be after the start
	    // date."
	    List<String> error = new ArrayList<>();
	    if (StringUtils.isEmpty(newReport.getMetaInfo().getName())) {
	        error.add("Report name can not be empty");
	    }

	    ReportProfile reportProfile = newReport.getReportProfile();
	    if (reportProfile.getDefaultProjectSetting() == null) {
            error.add("No default project set");
        }

	    // Equal timestamps are rejected too, because the end must be strictly after the baseline.
	    if (reportProfile.getBaselineWithType().getTimestamp() >= reportProfile.getEndWithType().getTimestamp()) {
	        error.add("Report end date has to be after the start date.");
        }

	    if (!error.isEmpty()) {
	        throw new org.solmerio.engine.service.error.BadRequestException(String.join(", ", error));
        }
	}

	@Override
	protected HttpResult elementCreateQuery(QualityReport newReport, HttpQuery query)
			throws ServiceException, StorageException {
		super.elementCreateQuery(newReport, query);
		// Responds with HTTP 201 Created and the id read from the report's meta info after the
		// base creation step.
		return createDetailedHttpResult(HttpURLConnection.HTTP_CREATED, newReport.getMetaInfo().getId());
	}

	@Override
	protected void checkGetAllPermissions() {
		// reports are filtered by permission in listElements
	}

	@Override
	protected void checkGetPermissions(QualityReport element) throws StorageException, ServiceException {
		checkReportPermissions(element);
	}

	@Override
	protected void checkDeletePermissions(QualityReport element) throws StorageException, ServiceException {
		checkReportPermissions(element);
	}

	@Override
	protected void checkEditPermissions(QualityReport element) throws StorageException, ServiceException {
		checkReportPermissions(element);
	}

	@Override
	protected void checkCreatePermissions() {
		// reports do not have permissions of their own
	}

	@Override
	protected void createPermissions(QualityReport element) throws StorageException, UnauthorizedException {
		// No permissions are granted here, only the same all-projects access check is applied.
		checkReportPermissions(element);
	}
}
