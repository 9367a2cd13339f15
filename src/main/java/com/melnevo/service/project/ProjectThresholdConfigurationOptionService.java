/*
 * Serves the "threshold.configurations" option of the current project as JSON. It accepts only
 * GET, opens the project's option index, and reads the option through the shared single-option
 * lookup of the option service base, using the project option category and registry.
 */
package com.melnevo.service.project;

import com.melnevo.index.option.ProjectOptionIndex;
import com.melnevo.index.option.ProjectOptionRegistry;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.base.SolmeRioServiceBase;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.option.OptionServiceBase;
import org.solmerio.engine.service.shared.EHttpMethod;

/**
 * Returns the project threshold configurations option.
 */
@ASolmeRioService(id = "project-threshold-configuration-option", scopes = {
		ESolmeRioServiceScope.PROJECT })
@ASolmeRioServiceDoc(description = "Returns the project threshold configurations option.")
public class ProjectThresholdConfigurationOptionService extends SolmeRioServiceBase {

	@Override
	public HttpResult process(HttpQuery query) throws ServiceException, StorageException {
		// Any method other than GET is rejected before the index is opened.
		query.checkMethod(EHttpMethod.GET);

		ProjectOptionIndex index = openProjectIndex(ProjectOptionIndex.class, null);
		ProjectOptionRegistry registry = ProjectOptionRegistry.getInstance();

		// The lookup uses the same category as the project option service, so it reads the same
		// stored value that that service edits.
		String optionCategory = ProjectOptionIndex.PROJECT_OPTION_CATEGORY;
		return serializeObjectToHttp(OptionServiceBase.getSingleOption(optionCategory,
				"threshold.configurations", index, registry), query);
	}

}
