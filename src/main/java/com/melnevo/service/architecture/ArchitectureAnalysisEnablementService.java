/*
 * Answers whether the current project's analysis profile contains an analysis group named
 * "Architecture Conformance". The project configuration is read from the project meta index. Its
 * profile is looked up by name in the global analysis profile index, and the embedded profile is
 * used when that lookup finds nothing. With neither profile present the answer is false; otherwise
 * every group of every quality indicator is scanned for that name, and the result is serialized as
 * a boolean.
 */
package com.melnevo.service.architecture;

import org.solmerio.engine.index.configuration.indexes.AnalysisProfileIndex;
import org.solmerio.engine.index.configuration.instance.AnalysisGroup;
import org.solmerio.engine.index.configuration.instance.AnalysisProfile;
import org.solmerio.engine.index.configuration.instance.ProjectConfiguration;
import org.solmerio.engine.index.configuration.instance.QualityIndicator;
import org.solmerio.engine.persistence.index.MetaIndex;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.base.SolmeRioServiceBase;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDoc;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.shared.EHttpMethod;

/**
 * Determines if the architecture aware analysis is enabled for the currently
 * selected project.
 */
@ASolmeRioServiceDoc(description = "Service used to determine if architecture analysis is enabled.")
@ASolmeRioServiceMethodDoc(method = EHttpMethod.GET, returnValue = "boolean", description = "Returns true if "
		+ "architecture analysis is enabled for the current project. False otherwise.")
@ASolmeRioService(id = "architecture-analysis-enablement", scopes = ESolmeRioServiceScope.PROJECT)
public class ArchitectureAnalysisEnablementService extends SolmeRioServiceBase {
	@Override
	public HttpResult process(HttpQuery query) throws ServiceException, StorageException {

		query.checkMethod(EHttpMethod.GET);
		getPermissions().checkReadCurrentProject();

		// The project configuration supplies both the profile name for the global lookup and the
		// embedded profile used as a fallback.
		MetaIndex metaIndex = getProjectStorageSystem().openProjectIndex(MetaIndex.class, null);
		ProjectConfiguration projectConfiguration = metaIndex.getValue(ProjectConfiguration.class);

		AnalysisProfileIndex analysisProfileIndex = openGlobalIndex(AnalysisProfileIndex.class, null);
		// A null result means the global index holds no profile under that name.
		AnalysisProfile analysisProfile = analysisProfileIndex.getValue(projectConfiguration.getAnalysisProfileName());

		if (analysisProfile == null) {
			// The embedded profile is only a fallback, so a globally registered profile with the
			// same name takes precedence over it.
			analysisProfile = projectConfiguration.getEmbeddedProfile();
		}

		// A project with neither a global nor an embedded profile reports false instead of
		// failing.
		if (analysisProfile == null) {
			return serializeObjectToHttp(false, query);
		}

		boolean isArchitectureConformanceGroupEnabled = false;
		// The break only leaves the inner loop, so the remaining quality indicators are still
		// visited; once the flag is true it never goes back to false.
		for (QualityIndicator qualityIndicator : analysisProfile.getQualityIndicators()) {
			for (AnalysisGroup group : qualityIndicator.getGroups()) {
				// The match is exact and case-sensitive, so a group named "architecture
				// conformance" would not count.
				if ("Architecture Conformance".equals(group.getName())) {
					isArchitectureConformanceGroupEnabled = true;
					break;
				}
			}
		}

		return serializeObjectToHttp(isArchitectureConformanceGroupEnabled, query);
	}
}
