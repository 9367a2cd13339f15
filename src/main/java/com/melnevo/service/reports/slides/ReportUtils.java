package com.melnevo.service.reports.slides;

import com.melnevo.index.quality_report.QualityReport;
import com.melnevo.index.quality_report.ReportSlideBase;
import com.melnevo.index.quality_report.slides.ProjectBranchPath;

import java.util.HashSet;
import java.util.Set;

import javax.annotation.Nonnull;

import org.solmerio.engine.index.core.CommitDescriptorIndex;
import org.solmerio.engine.index.core.IStorageInfo;
import org.solmerio.engine.index.shared.ProjectInfo;
import org.solmerio.engine.index.shared.UnresolvedCommitDescriptor;
import org.solmerio.engine.index.util.IndexUtils;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.IStorageSystemProvider;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.permissions.ServicePermissions;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.uniformpath.UniformPath;
import org.solmerio.lib.commons.uniformpath.UniformPathCompatibilityUtil;

/** Util methods for reports. */
public class ReportUtils {

	/** Use as the annotation parameter value for the RequiresNoPermission annotation for all slide services. */
	public static final String SLIDE_SERVICES_REQUIRE_NO_PERMISSIONS_TOP_LEVEL =
			"This service has to access data of potentially multiple projects that are part of this report. "
					+ "Therefore, permissions for specific projects have to be checked manually";

	/** Creates a new {@link IStorageInfo} of a specific project. */
	public static IStorageInfo createLocalStorageInfo(String projectId, SchemaAwareStorageSystem projectStorageSystem,
			SchemaAwareStorageSystem globalStorageSystem) {
		// A fixed view onto the given project and the global storage. It does no resolving itself,
		// so callers must pass an already resolved project id.
		return new IStorageInfo() {
			@Override
			public String getProjectName() {
				return projectId;
			}

			@Override
			public SchemaAwareStorageSystem getProjectStorageSystem() {
				return projectStorageSystem;
			}

			@Override
			public SchemaAwareStorageSystem getGlobalStorageSystem() {
				return globalStorageSystem;
			}
		};
	}

	/** Returns true iff the given service permissions allow accessing all project IDs (or aliases) mentioned in the given Quality Report. */
	public static boolean mayAccessAllProjectsInReport(QualityReport report, IStorageSystemProvider storageProvider,
			ServicePermissions permissions) throws StorageException {
		// A set, so a project referenced by several slides is checked only once.
		Set<String> projectIdsReferencedInReport = new HashSet<>();
		// Only the default project is resolved from an alias. Slide-referenced ids are checked as
		// given, because mayReadProject accepts ids or aliases.
		String defaultProjectId = resolveProjectAlias(
				report.getReportProfile().getDefaultProjectSetting().getProjectOrAlias(), storageProvider);
		projectIdsReferencedInReport.add(defaultProjectId);
		for (ReportSlideBase slide : report.getSlides()) {
			projectIdsReferencedInReport.addAll(slide.getSlideParameters().getReferencedProjects());
		}
		for (String projectIdOrAlias : projectIdsReferencedInReport) {
			// Access is granted only if every referenced project is readable. A single denied
			// project rejects the whole report.
			if (!permissions.mayReadProject(projectIdOrAlias)) {
				return false;
			}
		}
		return true;
	}

	/** Resolves the given alias to a Project ID and returns information on that project. */
	public static ProjectInfo resolveProject(String projectOrAlias, IStorageSystemProvider rootSystemStorageProvider)
			throws StorageException {
		return IndexUtils.openProjectIndex(rootSystemStorageProvider).resolveProject(projectOrAlias);
	}

	/** Resolves the given alias to a Project ID. */
	public static String resolveProjectAlias(String projectOrAlias, IStorageSystemProvider rootSystemStorageProvider)
			throws StorageException {
		return IndexUtils.openProjectIndex(rootSystemStorageProvider).resolveAlias(projectOrAlias);
	}

	/** Creates the {@link UniformPath} from the given {@link ProjectBranchPath}. If the path is empty, returns the root path. */
	@Nonnull
	public static UniformPath determineUniformPath(ProjectBranchPath projectBranchPath) {
		// A null or empty path selects the code root, so the slide covers the whole project.
		if (!StringUtils.isEmpty(projectBranchPath.getPath())) {
			return UniformPathCompatibilityUtil.convert(projectBranchPath.getPath());
		}
		return UniformPath.codeRoot();
	}

	/** Creates an {@link UnresolvedCommitDescriptor} from branch and timestamp. Default branch will be used if branch is null or empty. */
	public static UnresolvedCommitDescriptor buildCommit(String branch, long timestamp) {
		// Normalises an empty branch name to null, because a null branch is what selects the
		// default branch.
		if (branch == null || branch.isEmpty()) {
			branch = null;
		}

		return new UnresolvedCommitDescriptor(branch, timestamp);
	}

	/** Returns the branch name for the {@link ProjectBranchPath}s branch if that branch is not null or the default branch if this is null. */
	public static String determineBranch(IStorageInfo projectStorageInfo, ProjectBranchPath projectBranchPath)
			throws StorageException {
		// Only null triggers the default-branch lookup. An empty string is returned unchanged.
		if (projectBranchPath.getBranch() != null) {
			return projectBranchPath.getBranch();
		}
		return projectStorageInfo.getProjectStorageSystem()
				.openProjectIndex(CommitDescriptorIndex.class, null).getDefaultBranchName();
	}
}
