/*
 * Moves project options whose keys carry another project's name onto the current project. Each key
 * in the project option index has the form "project:option". Every entry whose prefix differs from
 * the current project name is copied under the current name and its old key is then deleted. All
 * new values are written in one batch before the old keys are removed.
 */
package com.melnevo.service.project;

import com.melnevo.index.option.ProjectOptionIndex;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.index.shared.IOption;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.base.SolmeRioServiceBase;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.doc.ESolmeRioServiceType;
import org.solmerio.lib.commons.collections.PairList;

@ASolmeRioService(id = "repair-project-options", scopes = ESolmeRioServiceScope.PROJECT, type = ESolmeRioServiceType.DEBUG)
@ASolmeRioServiceDoc(description = "Restores project options that are orphaned after changing the project ID in the project configuration. THIS WILL OVERWRITE CURRENT OPTIONS WITH OLD ONES, SO USE WITH CAUTION.")
public class ProjectOptionRepairService extends SolmeRioServiceBase {

	@Override
	public HttpResult process(HttpQuery query) throws StorageException {
		ProjectOptionIndex projectOptionIndex = openProjectIndex(ProjectOptionIndex.class, null);

		List<String> keys = projectOptionIndex.getAllKeys();

		PairList<String, IOption> values = new PairList<>();
		// All keys are logged at warn level, so the log shows the index contents before anything
		// changes.
		getLogger().warn("Processing keys: " + keys);

		List<String> keysToDelete = new ArrayList<>();
		for (String key : keys) {
			// Only the first colon splits the key, so option names that contain colons stay whole.
			int separatorIndex = key.indexOf(':');
			if (separatorIndex == -1) {
				getLogger().error("Unexpected key format: " + key + ". Entry ignored.");
				continue;
			}
			String project = key.substring(0, separatorIndex);
			String optionName = key.substring(separatorIndex + 1);
			// Entries already under the current project are neither copied nor deleted.
			if (project.equals(getServiceInfo().getProjectName())) {
				continue;
			}
			keysToDelete.add(key);
			// Example: in project "new", key "old:foo" is stored again as "new:foo" with the same
			// value, and "old:foo" is queued for deletion.
			values.add(getServiceInfo().getProjectName() + ':' + optionName, projectOptionIndex.getValue(key));
		}

		// Writing comes before removal, so if setValues throws, removeValues is never reached and
		// the old entries remain.
		projectOptionIndex.setValues(values);
		projectOptionIndex.removeValues(keysToDelete);

		return createSuccessResult();
	}
}
