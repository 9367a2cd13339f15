/*
 * Serves a global GET endpoint that returns benchmark projects as a downloadable JSON file.
 * process walks every project in the global project index and keeps only those whose embedded
 * analysis profile name contains "benchmark" in any letter case and that list exactly one
 * language. For each kept project it builds a ProjectDescription, using the newest repository log
 * timestamp of the default branch. It then searches the XML files in a meta-data directory for a
 * matching system description and, if one matches, copies its company, version, date, domain and
 * two yes/no tags into the result.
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
import org.solmerio.lib.commons.string.StringUtils;

/** Returns a json file with all projects that are used as benchmark projects. */
@ASolmeRioService(id = "benchmark-projects", scopes = { ESolmeRioServiceScope.GLOBAL })
@ASolmeRioServiceDoc(description = "Returns the projects with benchmark analysis profiles and external meta-data.")
@ASolmeRioServiceMethodDoc(method = EHttpMethod.GET, returnValue = "A JSON file with information for all projects.", description = "Project information.")
public class BenchmarkProjectsService extends SolmeRioServiceBase {

	// Read once when the class loads, so later changes to the property have no effect; the
	// relative default "projects" resolves against the process working directory.
	private static final String META_DATA_DIRECTORY = System.getProperty("com.melnevo.benchmark.meta-data-dir",
			"projects");

	/** {@inheritDoc} */
	@Override
	public HttpResult process(HttpQuery query) throws ServiceException, StorageException {
		ProjectIndex projectIndex = openGlobalIndex(ProjectIndex.class, null);

		List<ProjectDescription> results = new ArrayList<>();
		// Projects that fail the benchmark check are skipped before any meta-data file is read.
		for (ProjectInfo projectInfo : projectIndex.getAllEntries().extractSecondList()) {
			Optional<ProjectDescription> projectDescription = getProjectDescription(projectInfo);

			if (!projectDescription.isPresent()) {
				continue;
			}

			try {
				// A project with no matching meta-data file is still returned with only its base
				// fields, but any SolmeRioException, such as the meta-data path not being a
				// directory, aborts the whole response.
				Optional<SystemDescription> metaData = getMetaDataFor(projectInfo.getName());
				metaData.ifPresent(projectDescription.get()::addMetaData);
			} catch (SolmeRioException e) {
				throw new BadRequestException(
						"Error while retrieving the description of system " + projectInfo.getName(), e);
			}

			results.add(projectDescription.get());
		}

		// The list is serialized in index order, with a header that offers it as a download named
		// "project-data" with a json extension.
		return new HttpResult(EMimeType.JSON, JsonUtils.serializeToJSON(results),
				HttpResult.getFileDownloadHeader("project-data", "json"));
	}

	/** Retrieves the description of a project if it is a benchmark project. */
	private Optional<ProjectDescription> getProjectDescription(ProjectInfo projectInfo) throws StorageException {
		SchemaAwareStorageSystem projectStorage = getProjectStorageSystem(projectInfo.getId());

		CommitDescriptorIndex commitDescriptorIndex = projectStorage.openProjectIndex(CommitDescriptorIndex.class,
				null);

		// getNewestTimestamp uses this option: it takes the repository log's newest timestamp when
		// the option reports reading the head, and otherwise the option's own timestamp.
		HistoryAccessOption historyAccess = HistoryAccessOption.readHead(commitDescriptorIndex.getDefaultBranchName());

		AnalysisProfile analysisProfile = getAnalysisProfile(projectInfo.getId());
		// Example: a profile named "Java Benchmark" with the single language JAVA passes.
		// "Benchmark Mixed" with JAVA and CPP is dropped, so getAny below always takes the only
		// language.
		if (!analysisProfile.getName().toLowerCase().contains("benchmark")
				|| analysisProfile.getLanguages().size() != 1) {
			return Optional.empty();
		}

		return Optional.of(new ProjectDescription(projectInfo.getId(), projectInfo.getName(),
				getNewestTimestamp(projectStorage, historyAccess), EMelnevoVersion.CURRENT_VERSION,
				CollectionUtils.getAny(analysisProfile.getLanguages())));
	}

	/** Retrieves the analysis profile of a project. */
	private AnalysisProfile getAnalysisProfile(String projectId) throws StorageException {
		IStorageSystemProvider storageSystem = getServiceInfo().getRootStorageSystemProvider();
		ProjectConfiguration projectConfiguration = ProjectConfigurationUtils.getProjectConfiguration(projectId,
				storageSystem);
		return projectConfiguration.getEmbeddedProfile();
	}

	/** Returns the newest timestamp. */
	private long getNewestTimestamp(SchemaAwareStorageSystem projectStorage, HistoryAccessOption historyAccess)
			throws StorageException {
		long timestamp = historyAccess.getTimestamp();
		if (historyAccess.isReadHead()) {
			RepositoryLogIndex logIndex = projectStorage.openProjectIndex(RepositoryLogIndex.class, null);
			timestamp = logIndex.getNewestTimestamp();
		}
		return timestamp;
	}

	/** Returns the meta-data for a project */
	private Optional<SystemDescription> getMetaDataFor(String project) throws SolmeRioException {
		File metaDataDirectory = new File(META_DATA_DIRECTORY);
		if (!metaDataDirectory.isDirectory()) {
			throw new SolmeRioException(metaDataDirectory + " is not a directory!");
		}

		// listFiles returns null if the directory can't be listed; in that case the project simply
		// gets no meta-data.
		File[] metaDataFiles = metaDataDirectory.listFiles(new FileExtensionFilter("xml"));
		if (metaDataFiles == null) {
			return Optional.empty();
		}

		Optional<SystemDescription> description = Optional.empty();
		// Example: "Acme:Shop" splits into "Acme" and "Shop", so a file must match both the
		// company and the normalized system name. A name with no separator skips this stricter
		// pass.
		List<String> projectNameParts = StringUtils.splitWithEscapeCharacter(project, ":");
		if (projectNameParts.size() > 1) {
			String companyName = projectNameParts.get(0);
			String projectName = projectNameParts.get(1);
			description = anyMetaDataMatches(metaDataFiles,
					d -> companyName.equalsIgnoreCase(d.getCompany())
							&& projectName.equalsIgnoreCase(extractSystemNameFrom(d)));
		}

		if (!description.isPresent()) {
			// Fallback on the last name part only: for "Acme:Shop" with no company match, any file
			// whose normalized name equals "Shop" is accepted, whatever its company.
			String projectName = CollectionUtils.getLast(projectNameParts);
			description = anyMetaDataMatches(metaDataFiles,
					d -> projectName.equalsIgnoreCase(extractSystemNameFrom(d)));
		}

		return description;
	}

	/** Checks if any meta-data file contains information that matches the given predicate. */
	private Optional<SystemDescription> anyMetaDataMatches(File[] metaDataFiles,
			Predicate<SystemDescription> predicate) {
		// The first readable file that parses and satisfies the predicate wins. File.listFiles
		// guarantees no order, so if several files match, which one is returned is unspecified.
		// Every call parses the files again, so the fallback pass reads them all a second time.
		for (File metaDataFile : metaDataFiles) {
			if (metaDataFile.canRead()) {
				try {
					SystemDescription description = new SystemDescriptionReader(metaDataFile).read();

					if (!predicate.test(description)) {
						continue;
					}

					return Optional.of(description);
				} catch (SolmeRioException | IOException e) {
					// A file that can't be parsed is logged and skipped so that one bad file does
					// not hide the others; unreadable files are skipped without a log entry.
					LogManager.getLogger().warn("Ignored non-compliant meta file " + metaDataFile.getPath(), e);
					// ignore
				}
			}
		}
		return Optional.empty();
	}

	/** Extracts the system name from system description (without special characters) */
	private static String extractSystemNameFrom(SystemDescription description) {
		String name = description.getName();
		String regex = "[^a-zA-Z0-9]+";
		// Each run of non-alphanumeric characters becomes one hyphen, for example "Foo Bar/2.0"
		// becomes "Foo-Bar-2-0". The caller then compares the result case-insensitively with the
		// project name part.
		name = name.replaceAll(regex, "-");
		return name;
	}

	/** Description of a project. */
	public static class ProjectDescription {

		/** The project-id. */
		private final String projectId;

		/** The project name. */
		private final String projectName;

		/** The timestamp. */
		private final long timestamp;

		/** The Melnevo version. */
		private final EMelnevoVersion melnevoVersion;

		/** The language. */
		private final ELanguage language;

		/** Whether the meta-data was anonymized. */
		private boolean anonym;

		/** An external company name. */
		private String company;

		/** The version of a project. */
		private String version;

		/** The date. */
		private Date date;

		/** The domain of the project. */
		private String domain;

		/** Whether a project is open source or not. */
		private boolean isOpenSource;

		/** Whether a project is quality controlled or not. */
		private boolean isQualityControlled;

		/** Constructor. */
		public ProjectDescription(String projectId, String projectName, long timestamp,
				EMelnevoVersion melnevoVersion, ELanguage language) {
			this.projectId = projectId;
			this.projectName = projectName;
			this.timestamp = timestamp;
			this.melnevoVersion = melnevoVersion;
			this.language = language;
			// Nothing in this class sets anonym to true, so it is always serialized as false.
			this.anonym = false;
		}

		/** Add additional meta-data. */
		public void addMetaData(SystemDescription systemDescription) {
			// Each call overwrites these four fields with the description's values, including any
			// nulls it holds.
			company = systemDescription.getCompany();
			version = systemDescription.getVersion();
			date = systemDescription.getDate();
			domain = systemDescription.getDomain();

			Map<String, String> tags = systemDescription.getTags();
			// Only the exact, case-sensitive value "yes" sets a flag. A missing tag leaves the
			// flag at its previous value, which is false on a fresh instance.
			if (tags.containsKey("open-source")) {
				isOpenSource = tags.get("open-source").equals("yes");
			}
			if (tags.containsKey("quality-controlled")) {
				isQualityControlled = tags.get("quality-controlled").equals("yes");
			}
		}
	}
}
