/*
 * Lets administrators download one ZIP archive holding a JSON benchmark result for every project
 * in the project index. process checks permissions, opens the global analysis profile index once
 * and shares it across all projects, then writes each project's entry into an in-memory archive
 * that is returned as a file download. For each project, appendBenchmarkResultForProject opens
 * that project's storage, reads at the head of its default branch, opens the indexes the benchmark
 * needs and delegates the computation to ProjectBenchmarkDownloadService.getBenchmarkResult. A
 * project whose computation throws InternalServiceException is logged and left out, so the archive
 * can contain fewer entries than there are projects.
 */
package com.melnevo.service.audit.benchmark;

import com.melnevo.core.migration.EMelnevoVersion;
import com.melnevo.index.tracking.index.TrackedFindingsIndex;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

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

@ASolmeRioService(id = "all-project-benchmark", scopes = {ESolmeRioServiceScope.GLOBAL})
@ASolmeRioServiceDoc(description = "Allows downloading the benchmark results for a project.")
@ASolmeRioServiceMethodDoc(
		method = EHttpMethod.GET,
		returnValue = "A ZIP file with JSON files.",
		description = "A download of the benchmark result."
)
public class AllProjectsBenchmarkDownloadService extends SolmeRioServiceBase {
	public HttpResult process(HttpQuery query) throws ServiceException, StorageException {
		// Runs before any index is opened or any project data is read.
		getPermissions().checkAccessAdministrativeServices();

		ProjectIndex projectIndex = openGlobalIndex(ProjectIndex.class, null);

		List<String> projectNames = projectIndex.getAllKeys();

		AnalysisProfileIndex analysisProfileIndex = openGlobalIndex(AnalysisProfileIndex.class, null);
		// The whole archive is built in memory, so the response size grows with the number of
		// projects.
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		// Closing the ZipOutputStream at the end of this block finishes the archive, so
		// bos.toByteArray below sees a complete ZIP file.
		try (ZipOutputStream zos = new ZipOutputStream(bos)) {
			for (String projectName : projectNames) {
				appendBenchmarkResultForProject(zos, projectName, analysisProfileIndex);
			}
		} catch (IOException e) {
			// An IOException from writing any entry aborts the whole download as a service error.
			throw new InternalServiceException(e);
		}
		// The download is offered as "benchmark-data" with a zip extension.
		return new HttpResult(EMimeType.ZIP, true, bos.toByteArray(),
				HttpResult.getFileDownloadHeader("benchmark-data", "zip"));
	}

	private void appendBenchmarkResultForProject(ZipOutputStream zos, String projectName,
			AnalysisProfileIndex analysisProfileIndex) throws StorageException, IOException {
		SchemaAwareStorageSystem projectStorageSystem =
				new SchemaAwareStorageSystem(getServiceInfo().getRootStorageSystemProvider().openStorageSystem(projectName));

		CommitDescriptorIndex commitDescriptorIndex =
				projectStorageSystem.openProjectIndex(CommitDescriptorIndex.class, null);

		// The benchmark describes the latest state of the project's default branch.
		HistoryAccessOption historyAccess = HistoryAccessOption.readHead(commitDescriptorIndex.getDefaultBranchName());

		MetricDirectoryIndex metricDirectoryIndex =
				projectStorageSystem.openProjectIndex(MetricDirectoryIndex.class, "metrics-dir", historyAccess);

		// The metric schema is read without a branch, using an unbranched copy of the head access
		// option.
		MetricSchemaIndex metricSchemaIndex = projectStorageSystem.openProjectIndex(MetricSchemaIndex.class, "metric-schema", historyAccess.cloneToUnbranchedAccessOption());

		// Findings, like the metric directory, are read at the default branch head.
		TrackedFindingsIndex findingsIndex =
				projectStorageSystem.openProjectIndex(TrackedFindingsIndex.class, historyAccess);

		MetaIndex metaIndex =
				projectStorageSystem.openProjectIndex(MetaIndex.class, null);

		RepositoryLogIndex logIndex =
				projectStorageSystem.openProjectIndex(RepositoryLogIndex.class, null);

		try {
			// Only InternalServiceException is caught below. A StorageException or IOException
			// from this call, or from writing the entry, leaves the method and stops the whole
			// export.
			ProjectBenchmarkDownloadService.BenchmarkResult benchmarkResult =
					ProjectBenchmarkDownloadService.getBenchmarkResult(projectName, "", historyAccess, metricDirectoryIndex, metricSchemaIndex,
							findingsIndex, logIndex, metaIndex, analysisProfileIndex, getServiceInfo());

			// For a project named "alpha", the entry is named "alpha-", followed by the current
			// version constant and ".json".
			ZipEntry zipEntry = new ZipEntry(getExportFileName(projectName));
			// The entry must be opened before writing and closed afterwards, so the next project
			// starts a separate file in the archive.
			zos.putNextEntry(zipEntry);
			zos.write(StringUtils.stringToBytes(JsonUtils.serializeToJSON(benchmarkResult)));
			zos.closeEntry();
		} catch (InternalServiceException e) {
			// Skipping the failed project lets the remaining projects still be exported.
			getLogger().warn("Creating benchmark result failed for: " + projectName + " with exception " + e.getMessage());
		}
	}

	private static String getExportFileName(String projectName) {
		return projectName + "-" + EMelnevoVersion.CURRENT_VERSION + ".json";
	}
}
