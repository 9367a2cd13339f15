/*
 * Builds one ZIP archive that holds a JSON benchmark result for every project in the project
 * index. The caller must be allowed to use administrative services. process checks that
 * permission, opens the global project and analysis profile indexes, then hands one shared
 * ZipArchiveOutputStream to appendBenchmarkResultForProject for each project name in turn. That
 * method opens the project's own indexes on the head of its default branch, asks
 * ProjectBenchmarkDownloadService for the result and writes it as a single entry. The whole
 * archive is built in memory and returned as a file download named benchmark-data.
 */
package com.melnevo.service.audit.benchmark;

import com.melnevo.core.migration.EMelnevoVersion;
import com.melnevo.index.tracking.index.TrackedFindingsIndex;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.List;

import org.apache.commons.compress.archivers.zip.Zip64Mode;
import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipArchiveOutputStream;
import org.solmerio.engine.commons.util.JsonUtils;
import org.solmerio.engine.index.configuration.indexes.AnalysisProfileIndex;
import org.solmerio.engine.index.core.CommitDescriptorIndex;
import org.solmerio.engine.index.core.ProjectIndex;
import org.solmerio.engine.index.repository.RepositoryLogIndex;
import org.solmerio.engine.index.resource.metrics.MetricDirectoryIndex;
import org.solmerio.engine.index.resource.metrics.MetricSchemaIndex;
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
import org.solmerio.engine.service.error.InternalServiceException;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.shared.EHttpMethod;
import org.solmerio.engine.service.shared.EMimeType;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Generates a zip file with all benchmark data for all projects. See
 * {@link ProjectBenchmarkDownloadService} for details on the structure of the
 * benchmark data.
 */
@ASolmeRioService(id = "all-project-benchmark", scopes = ESolmeRioServiceScope.GLOBAL)
@ASolmeRioServiceDoc(description = "Allows downloading the benchmark results for a project.")
@ASolmeRioServiceMethodDoc(method = EHttpMethod.GET, returnValue = "A ZIP file with JSON files.", description = "A download of the benchmark result.")
public class AllProjectsBenchmarkDownloadService extends SolmeRioServiceBase {

	/**
	 * Answers GET with the archive bytes. A project whose result cannot be created is logged and
	 * left out, while a storage error ends the whole request.
	 */
	@Override
	public HttpResult process(HttpQuery query) throws ServiceException, StorageException {
		// Runs before any index is opened, so any rejection it raises happens before project data
		// is read.
		getPermissions().checkAccessAdministrativeServices();

		ProjectIndex projectIndex = openGlobalIndex(ProjectIndex.class, null);
		List<String> projectNames = projectIndex.getAllKeys();
		// Opened once here and shared by every per-project call, rather than reopened for each
		// project.
		AnalysisProfileIndex analysisProfileIndex = openGlobalIndex(AnalysisProfileIndex.class, null);

		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		try (ZipArchiveOutputStream zos = new ZipArchiveOutputStream(bos)) {
			// Always writes Zip64 extra fields, so entry sizes and counts are not held to the
			// classic ZIP limits.
			zos.setUseZip64(Zip64Mode.Always);

			for (String projectName : projectNames) {
				appendBenchmarkResultForProject(zos, projectName, analysisProfileIndex);
			}
		} catch (IOException e) {
			// Only I/O failures of the archive are wrapped here; a StorageException from a project
			// passes through unchanged.
			throw new InternalServiceException(e);
		}

		// The bytes are taken after the try block has closed the stream, because closing writes
		// the ZIP central directory; bytes taken earlier would form an incomplete archive.
		return new HttpResult(EMimeType.ZIP, true, bos.toByteArray(),
				HttpResult.getFileDownloadHeader("benchmark-data", "zip"));
	}

	/**
	 * Opens the project's storage and indexes and appends one JSON entry. On
	 * InternalServiceException no entry is written, and the loop in process goes on with the next
	 * project.
	 */
	private void appendBenchmarkResultForProject(ZipArchiveOutputStream zos, String projectName,
			AnalysisProfileIndex analysisProfileIndex) throws StorageException, IOException {
		SchemaAwareStorageSystem projectStorageSystem = new SchemaAwareStorageSystem(
				getServiceInfo().getRootStorageSystemProvider().openStorageSystem(projectName));
		CommitDescriptorIndex commitDescriptorIndex = projectStorageSystem
				.openProjectIndex(CommitDescriptorIndex.class, null);
		// Reads the head of the project's default branch, the same view that the metric directory
		// and findings indexes use.
		HistoryAccessOption historyAccess = HistoryAccessOption.readHead(commitDescriptorIndex.getDefaultBranchName());
		MetricDirectoryIndex metricDirectoryIndex = projectStorageSystem.openProjectIndex(MetricDirectoryIndex.class,
				"metrics-dir", historyAccess);
		// The schema index gets an unbranched copy of the head access option rather than the
		// branch-bound one.
		MetricSchemaIndex metricSchemaIndex = projectStorageSystem.openProjectIndex(MetricSchemaIndex.class,
				"metric-schema", historyAccess.cloneToUnbranchedAccessOption());
		TrackedFindingsIndex findingsIndex = projectStorageSystem.openProjectIndex(TrackedFindingsIndex.class,
				historyAccess);
		MetaIndex metaIndex = projectStorageSystem.openProjectIndex(MetaIndex.class, null);
		RepositoryLogIndex logIndex = projectStorageSystem.openProjectIndex(RepositoryLogIndex.class, null);

		try {
			ProjectBenchmarkDownloadService.BenchmarkResult benchmarkResult = ProjectBenchmarkDownloadService
					.getBenchmarkResult(projectName, "", historyAccess, metricDirectoryIndex, metricSchemaIndex,
							findingsIndex, logIndex, metaIndex, analysisProfileIndex, getServiceInfo());
			ZipArchiveEntry zipEntry = new ZipArchiveEntry(getExportFileName(projectName));
			// putArchiveEntry, write and closeArchiveEntry must run in this order. The entry is
			// started only once the result exists, so a failure in getBenchmarkResult leaves no
			// half-written entry.
			zos.putArchiveEntry(zipEntry);
			zos.write(StringUtils.stringToBytes(JsonUtils.serializeToJSON(benchmarkResult)));
			zos.closeArchiveEntry();
		} catch (InternalServiceException e) {
			getLogger().warn("Creating benchmark result failed for: " + projectName + " with exception "
					+ e.getMessage());
		}
	}

	/**
	 * For a project named alpha the entry name is alpha, a dash, the current version constant,
	 * then .json.
	 */
	private static String getExportFileName(String projectName) {
		return projectName + "-" + EMelnevoVersion.CURRENT_VERSION + ".json";
	}
}
