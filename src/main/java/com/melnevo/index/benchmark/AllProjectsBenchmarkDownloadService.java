/*
 * Builds an in-memory ZIP of benchmark results with one JSON entry per project. process checks
 * admin permission, lists the project keys and opens the global analysis profiles once. For each
 * project it opens that project's indexes at head and gets the result from
 * ProjectBenchmarkDownloadService.getBenchmarkResult, which is then serialized to JSON. A project
 * whose result fails with InternalServiceException is logged and left out, so the ZIP can hold
 * fewer entries than there are projects. Entries are named from the project name and the current
 * version.
 */
package com.melnevo.index.benchmark;

import com.melnevo.core.migration.EMelnevoVersion;
import com.melnevo.index.tracking.index.TrackedFindingsIndex;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.solmerio.engine.commons.util.JsonUtils;
import org.solmerio.engine.index.configuration.indexes.AnalysisProfileIndex;
import org.solmerio.engine.index.core.ProjectIndex;
import org.solmerio.engine.index.repository.RepositoryLogIndex;
import org.solmerio.engine.index.resource.metrics.MetricDirectoryIndex;
import org.solmerio.engine.index.resource.metrics.MetricsIndex;
import org.solmerio.engine.persistence.index.MetaIndex;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.service.base.SolmeRioServiceBase;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDoc;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.doc.ESolmeRioServiceType;
import org.solmerio.engine.service.error.InternalServiceException;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.shared.EHttpMethod;
import org.solmerio.engine.service.shared.EMimeType;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * This service allows downloading the benchmark results for all projects. It
 * generates a ZIP file containing one JSON file per project.
 */
@ASolmeRioService(scope = ESolmeRioServiceScope.GLOBAL, type = ESolmeRioServiceType.CORE, id = "all-project-benchmark")
@ASolmeRioServiceDoc(description = "Allows downloading the benchmark results for a project.")
@ASolmeRioServiceMethodDoc(method = EHttpMethod.GET, returnValue = "A ZIP file with JSON files.", description = "A download of the benchmark result.")
public class AllProjectsBenchmarkDownloadService extends SolmeRioServiceBase {

	/**
	 * Processes a service request.
	 * 
	 * @throws StorageException
	 *             on errors
	 */
	public HttpResult process(HttpQuery query) throws ServiceException, StorageException {
		// make sure only an admin can access this
		this.getPermissions().checkAdminProjects();

		// retrieve all projects.
		ProjectIndex projectIndex = openIndexGlobal("projects", ProjectIndex.class, null);
		// The keys of the global project index are used as project names, and each one also names
		// a storage partition below.
		List<String> projectNames = projectIndex.getAllKeys();

		// retrieve all global analysis profiles
		AnalysisProfileIndex analysisProfileIndex = openIndexGlobal("analysis-profiles", AnalysisProfileIndex.class, null);

		// The whole archive is held in memory until it is returned, so its size grows with the
		// number of projects.
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		// try-with-resources closes the ZIP stream before toByteArray is called below, which
		// writes the archive's closing directory into bos; reading the bytes earlier would give an
		// incomplete archive.
		try (ZipOutputStream zos = new ZipOutputStream(bos)) {
			for (String projectName : projectNames) {
				// The analysis profile index is opened once and shared by every project.
				appendBenchmarkResultForProject(zos, projectName, analysisProfileIndex);
			}
		} catch (IOException e) {
			// An IOException from writing or closing the archive ends the whole download, unlike a
			// failed benchmark result for a single project.
			throw new InternalServiceException(e);
		}

		HttpResult result = new HttpResult(EMimeType.ZIP, bos.toByteArray());
		result.addFileDownloadHeader("benchmark-data", "zip");
		return result;
	}

	/**
	 * Appends the benchmark result for the given project into the given ZIP file.
	 */
	private void appendBenchmarkResultForProject(ZipOutputStream zos, String projectName,
			AnalysisProfileIndex analysisProfileIndex) throws StorageException, IOException {
		// Each project's indexes are opened from its own partition of the root storage system,
		// selected by the project name.
		SchemaAwareStorageSystem projectStorageSystem = new SchemaAwareStorageSystem(
				getServiceInfo().getRootStorageSystem().getPartition(projectName));
		// Metrics and findings are read at the head of history, while the meta and log indexes are
		// opened with a null history option.
		MetricDirectoryIndex metricDirectoryIndex = projectStorageSystem.openIndex("metrics-dir", MetricDirectoryIndex.class,
				HistoryAccessOption.readHead());
		MetricsIndex metricsIndex = projectStorageSystem.openIndex("metrics", MetricsIndex.class,
				HistoryAccessOption.readHead());
		TrackedFindingsIndex findingsIndex = projectStorageSystem.openIndex("tracked-findings", TrackedFindingsIndex.class,
				HistoryAccessOption.readHead());
		MetaIndex metaIndex = projectStorageSystem.openIndex("_meta", MetaIndex.class, null);
		RepositoryLogIndex logIndex = projectStorageSystem.openIndex("repository-log", RepositoryLogIndex.class, null);

		// Only InternalServiceException is caught here; a StorageException or an IOException from
		// the ZIP writes propagates and ends the whole request.
		try {
			ProjectBenchmarkDownloadService.BenchmarkResult benchmarkResult = ProjectBenchmarkDownloadService.getBenchmarkResult(projectName,
					HistoryAccessOption.readHead(), metricDirectoryIndex, metricsIndex, findingsIndex, logIndex,
					metaIndex, analysisProfileIndex);

			// The entry is created only after the result is computed, so a failing project leaves
			// no empty entry in the archive.
			ZipEntry zipEntry = new ZipEntry(getExportFileName(projectName));
			zos.putNextEntry(zipEntry);
			zos.write(StringUtils.stringToBytes(JsonUtils.serializeToJSON(benchmarkResult)));
			zos.closeEntry();
		} catch (InternalServiceException e) {
			// ensure that the service continues to generate the files for other projects
			getLogger()
					.warn("Creating benchmark result failed for: " + projectName + " with exception " + e.getMessage());
		}
	}

	/** Returns the name of the file to export for the given project name. */
	private static String getExportFileName(String projectName) {
		// The version's toString drops a zero patch number, so project "foo" at the current
		// VERSION_2_0_0 gives "foo-2.0.json", while 1.6.2 would give "foo-1.6.2.json".
		return projectName + "-" + EMelnevoVersion.CURRENT_VERSION + ".json";
	}
}
