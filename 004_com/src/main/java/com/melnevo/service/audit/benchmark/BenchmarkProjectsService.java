/*
 * Lists benchmark projects as a JSON download and adds meta data to each one from XML files on
 * disk. process walks every project in the global project index. getProjectDescription keeps only
 * projects whose embedded analysis profile name contains benchmark, ignoring case, and names
 * exactly one language. For each kept project, getMetaDataFor scans the XML files of the meta data
 * directory and matches them to the project id, first by company and name, then by name alone.
 * addMetaData then copies the match into the description. A project with no matching file is still
 * listed, without meta data.
 */
package com.melnevo.service.audit.benchmark;

import com.melnevo.core.migration.EMelnevoVersion;

import eu.galriro.check.framework.scanner.ELanguage;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Predicate;

import org.apache.logging.log4j.LogManager;
import org.solmerio.engine.commons.util.JsonUtils;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.configuration.instance.AnalysisProfile;
import org.solmerio.engine.index.configuration.instance.ProjectConfiguration;
import org.solmerio.engine.index.configuration.project.ProjectConfigurationUtils;
import org.solmerio.engine.index.core.CommitDescriptorIndex;
import org.solmerio.engine.index.core.ProjectIndex;
import org.solmerio.engine.index.repository.RepositoryLogIndex;
import org.solmerio.engine.index.shared.ProjectInfo;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.IStorageSystemProvider;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.service.base.SolmeRioServiceBase;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDoc;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.error.BadRequestException;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.shared.EHttpMethod;
import org.solmerio.engine.service.shared.EMimeType;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.filesystem.FileExtensionFilter;

/**
 * Returns the projects with benchmark profiles and the external meta-data
 * available.
 */
@ASolmeRioService(id = "benchmark-projects", scopes = ESolmeRioServiceScope.GLOBAL)
@ASolmeRioServiceDoc(description = "Returns the projects with benchmark analysis profiles and external meta-data.")
@ASolmeRioServiceMethodDoc(method = EHttpMethod.GET, returnValue = "A JSON file with information for all projects.", description = "Project information.")
public class BenchmarkProjectsService extends SolmeRioServiceBase {
	/**
	 * Read once, when the class loads, from a system property. The default projects is a relative
	 * path, which java.io.File resolves against the working directory of the process.
	 */
	private static final String META_DATA_DIRECTORY = System
			.getProperty("com.melnevo.benchmark.meta-data-dir", "projects");

	/**
	 * Matches one or more consecutive characters outside the ASCII letters and digits, so each
	 * such run becomes a single dash.
	 */
	private static final String PROJECT_ID_REGEX = "[^a-zA-Z0-9]+";

	@Override
	public HttpResult process(HttpQuery query) throws ServiceException, StorageException {
		ProjectIndex projectIndex = openGlobalIndex(ProjectIndex.class, null);

		List<ProjectDescription> results = new ArrayList<>();
		// extractSecondList yields the ProjectInfo values of the index entries, one per stored
		// project.
		for (ProjectInfo projectInfo : projectIndex.getAllEntries().extractSecondList()) {
			Optional<ProjectDescription> projectDescription = getProjectDescription(projectInfo);
			// Projects without a qualifying benchmark profile are skipped before any meta data
			// file is read.
			if (!projectDescription.isPresent()) {
				continue;
			}
			try {
				// Called for each kept project, so the directory is listed and its XML files are
				// parsed again for every one.
				Optional<SystemDescription> metaData = getMetaDataFor(projectInfo.getId());
				metaData.ifPresent(projectDescription.get()::addMetaData);
			} catch (SolmeRioException e) {
				// A missing meta data directory therefore fails the whole request as soon as one
				// benchmark project exists, while a present directory with no match only yields an
				// empty Optional.
				throw new BadRequestException(
						"Error while retrieving the description of system " + projectInfo.getName(), e);
			}
			results.add(projectDescription.get());
		}

		return new HttpResult(EMimeType.JSON, JsonUtils.serializeToJSON(results),
				HttpResult.getFileDownloadHeader("project-data", "json"));
	}

	private Optional<ProjectDescription> getProjectDescription(ProjectInfo projectInfo) throws StorageException {
		SchemaAwareStorageSystem projectStorage = getProjectStorageSystem(projectInfo.getId());
		CommitDescriptorIndex commitDescriptorIndex = projectStorage.openProjectIndex(CommitDescriptorIndex.class, null);
		HistoryAccessOption historyAccess = HistoryAccessOption.readHead(commitDescriptorIndex.getDefaultBranchName());
		AnalysisProfile analysisProfile = getAnalysisProfile(projectInfo.getId());
		// Example: a profile named Java Benchmark with languages {JAVA} qualifies. A profile named
		// Benchmark with two languages does not, and neither does one named Default with one
		// language.
		if (analysisProfile.getName().toLowerCase().contains("benchmark")
				&& analysisProfile.getLanguages().size() == 1) {
			// getAny returns the single language, because the check above fixes the set size at
			// one.
			return Optional.of(new ProjectDescription(projectInfo.getId(), projectInfo.getName(),
					getNewestTimestamp(projectStorage, historyAccess), EMelnevoVersion.CURRENT_VERSION,
					CollectionUtils.getAny(analysisProfile.getLanguages())));
		}

		return Optional.empty();
	}

	private AnalysisProfile getAnalysisProfile(String projectId) throws StorageException {
		IStorageSystemProvider storageSystem = getServiceInfo().getRootStorageSystemProvider();
		ProjectConfiguration projectConfiguration = ProjectConfigurationUtils.getProjectConfiguration(projectId,
				storageSystem);
		// Name and languages of this embedded profile decide whether the project counts as a
		// benchmark.
		return projectConfiguration.getEmbeddedProfile();
	}

	private long getNewestTimestamp(SchemaAwareStorageSystem projectStorage, HistoryAccessOption historyAccess)
			throws StorageException {
		// Starts from the access option's own timestamp and replaces it with the repository log's
		// newest timestamp when the option reads head.
		long timestamp = historyAccess.getTimestamp();
		if (historyAccess.isReadHead()) {
			RepositoryLogIndex logIndex = projectStorage.openProjectIndex(RepositoryLogIndex.class, null);
			timestamp = logIndex.getNewestTimestamp();
		}
		return timestamp;
	}

	private Optional<SystemDescription> getMetaDataFor(String projectId) throws SolmeRioException {
		File metaDataDirectory = new File(META_DATA_DIRECTORY);
		if (!metaDataDirectory.isDirectory()) {
			// Thrown as SolmeRioException so that process can wrap it in a BadRequestException
			// naming the project.
			throw new SolmeRioException(metaDataDirectory + " is not a directory!");
		}

		// Only files ending in xml are considered. listFiles returns null on an I/O error, which
		// is treated like an empty directory.
		File[] metaDataFiles = metaDataDirectory.listFiles(new FileExtensionFilter("xml"));
		if (metaDataFiles == null) {
			return Optional.empty();
		}

		// The company-qualified form is checked against all files before the name-only form, so it
		// wins even if another file matches by name alone earlier in the listing. Example: company
		// Foo Ltd and name Shop App give Foo Ltd: Shop App, which becomes Foo-Ltd-Shop-App. That
		// matches project id foo-ltd-shop-app, since the comparison ignores case.
		Optional<SystemDescription> systemDescription = anyMetaDataMatches(metaDataFiles,
				description -> projectId.equalsIgnoreCase(
						transformProjectId(description.getCompany() + ": " + description.getName())));
		if (!systemDescription.isPresent()) {
			// Fallback example: the name Shop App alone becomes Shop-App and matches project id
			// shop-app.
			systemDescription = anyMetaDataMatches(metaDataFiles,
					description -> projectId.equalsIgnoreCase(transformProjectId(description.getName())));
		}

		return systemDescription;
	}

	/**
	 * Transforms the given name into project id form by replacing each run of
	 * non-alphanumeric characters with a dash.
	 */
	private static String transformProjectId(String project) {
		// A leading or trailing run also becomes a dash, so the name v2.0! maps to v2-0-.
		return project.replaceAll(PROJECT_ID_REGEX, "-");
	}

	/**
	 * Returns the first {@link SystemDescription} matched in the given list of
	 * meta data files or {@link Optional#empty()} if no such project exists.
	 */
	private Optional<SystemDescription> anyMetaDataMatches(File[] metaDataFiles,
			Predicate<SystemDescription> predicate) {
		// Files are tried in the order listFiles returns them, which java.io.File does not fix, so
		// when two files match, either one may be returned.
		for (File metaDataFile : metaDataFiles) {
			// Unreadable files are skipped without a log entry.
			if (!metaDataFile.canRead()) {
				continue;
			}
			try {
				// Each file is parsed afresh on every call, so when the name-only fallback runs, a
				// file can be read twice.
				SystemDescription description = new SystemDescriptionReader(metaDataFile).read();
				if (!predicate.test(description)) {
					continue;
				}
				return Optional.of(description);
			} catch (SolmeRioException | IOException e) {
				// A file that fails to parse is logged and skipped, and the scan goes on with the
				// next file.
				LogManager.getLogger().warn("Ignored non-compliant meta file " + metaDataFile.getPath(), e);
			}
		}
		return Optional.empty();
	}

	/** Models all the information needed for one benchmark entry. */
	public static class ProjectDescription {

		/** The id. */
		private final String projectId;

		/** The technical name. */
		private final String projectName;

		/** The timestamp of the benchmark upload. */
		private final long timestamp;

		/** The Melnevo version. */
		private final EMelnevoVersion melnevoVersion;

		/** The programming language. */
		private final ELanguage language;

		/** Is this project anonymous? */
		private boolean anonym;

		// Fields that need to come from meta data

		/** The company. */
		private String company;

		/** The version of the system. */
		private String version;

		/** The date of the newest analysis. */
		private Date date;

		/** The domain. */
		private String domain;

		/** Is this an open source project? */
		private boolean isOpenSource;

		/** Is this a quality controlled project? */
		private boolean isQualityControlled;

		/**
		 * Creates a {@link ProjectDescription} instance with the given
		 * attributes.
		 */
		public ProjectDescription(String projectId, String projectName, long timestamp,
				EMelnevoVersion melnevoVersion, ELanguage language) {
			// Only values known from the project index and profile are set here; the meta data
			// fields stay null or false until addMetaData runs.
			this.projectId = projectId;
			this.projectName = projectName;
			this.timestamp = timestamp;
			this.melnevoVersion = melnevoVersion;
			this.language = language;
			// No method of this class sets anonym to true.
			this.anonym = false;
		}

		/** Adds information from the given meta data. */
		public void addMetaData(SystemDescription systemDescription) {
			// Company, version, date and domain are overwritten with the description's values on
			// each call.
			company = systemDescription.getCompany();
			version = systemDescription.getVersion();
			date = systemDescription.getDate();
			domain = systemDescription.getDomain();

			Map<String, String> tags = systemDescription.getTags();
			// A flag changes only when its tag is present, and then it is true only for exactly
			// yes, compared case-sensitively, so Yes or true set it false. An absent tag leaves
			// the current value.
			if (tags.containsKey("open-source")) {
				isOpenSource = tags.get("open-source").equals("yes");
			}
			if (tags.containsKey("quality-controlled")) {
				isQualityControlled = tags.get("quality-controlled").equals("yes");
			}
		}
	}
}
