/*
 * Serves administrators a plain-text listing of GitHub application installations. The request must
 * be a GET and pass the administrative-access check before the GitHubInstallationIndex is opened,
 * and each installed name becomes one line of the body.
 */
package com.melnevo.service.webhook;

import com.melnevo.index.repository.git.github.GitHubInstallationIndex;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.base.SolmeRioServiceBase;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.doc.ESolmeRioServiceType;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.shared.EHttpMethod;
import org.solmerio.engine.service.shared.EMimeType;

/**
 * Returns a list of all known organizations/users with an installation of the Melnevo GitHub application, one per
 * line.
 */
@ASolmeRioService(scopes = ESolmeRioServiceScope.GLOBAL, id = "github-installations", type = ESolmeRioServiceType.CORE)
@ASolmeRioServiceDoc(description = "Lists all known organizations/users with installations of the GitHub app.")
public class GitHubInstallationsService extends SolmeRioServiceBase {

	@Override
	public HttpResult process(HttpQuery query) throws ServiceException, StorageException {
		query.checkMethod(EHttpMethod.GET);
		// Both checks run before any index is read, so a rejected request never touches storage.
		getPermissions().checkAccessAdministrativeServices();

		GitHubInstallationIndex index = openGlobalIndex(GitHubInstallationIndex.class, null);
		StringBuilder body = new StringBuilder();
		// Every name ends with "\n", so two installations "a" and "b" give "a\nb\n" and an empty
		// index gives an empty body; the lines keep the order the index returns.
		for (String organizationOrUser : index.listInstalledOrganizationsOrUsers()) {
			body.append(organizationOrUser).append("\n");
		}
		return new HttpResult(EMimeType.PLAIN, body.toString());
	}
}
