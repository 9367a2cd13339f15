/*
 * Resets the history id lock of one SAP connection configuration through a GET request that only
 * administrators may make. The request's configuration id is resolved to a system description from
 * the global server option index. An RFC executer built from that description and the same index
 * then runs the clearing function, and its return code decides the response. An unknown id becomes
 * a bad request, a non-zero return code becomes a text result, and repository failures become
 * internal errors.
 */
package com.melnevo.service.admin.sap;

import com.melnevo.index.repository.sap.abapsystem.AbapSystemDescription;
import com.melnevo.index.repository.sap.abapsystem.rfc.ClearHistoryIdExecuter;

import org.solmerio.engine.index.option.ServerOptionIndex;
import org.solmerio.engine.index.shared.RepositoryException;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.base.SolmeRioServiceBase;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceParameterDoc;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.error.BadRequestException;
import org.solmerio.engine.service.error.InternalServiceException;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.shared.EHttpMethod;

/**
 * Service to clear history id lock flag in updater table of SAP system.
 */
@ASolmeRioService(id = "clear-abap-history-id-lock", scopes = ESolmeRioServiceScope.GLOBAL)
@ASolmeRioServiceDoc(description = "Clears the history id lock flag for the given SAP configuration. The lock flag is "
		+ "set in table /CQSE/ABAPEXP in the SAP system when a Melnevo export is active as only one instance of "
		+ "Melnevo should access the same history. In rare cases, e.g. the export job did not finish properly, "
		+ "the lock flag remains set. This prevents further fetching of ABAP changes. In this case, this service"
        + "can be called to reset the flag. Melnevo Administrator role required.")
@ASolmeRioServiceMethodDoc(method = EHttpMethod.GET, returnValue = "success", description = "Performs clearing the history id.")
@ASolmeRioServiceParameterDoc(name = ClearAbapHistoryIdLockService.SAP_CONFIGURATION_ID, required = true, description = "Identifier of the SAP "
		+ "connection configuration in the Admin perspective.")
public class ClearAbapHistoryIdLockService extends SolmeRioServiceBase {

	/**
	 * The parameter name for the SAP configuration.
	 */
	/* package */static final java.lang.String SAP_CONFIGURATION_ID = "sap-config";

	/** {@inheritDoc} */
	@Override
	public HttpResult process(HttpQuery query) throws ServiceException, StorageException {
		// The HTTP method is checked first, so a request with another method is refused before
		// permissions, parameters or the SAP system are touched.
		query.checkMethod(EHttpMethod.GET);
		// Clearing the lock affects every Melnevo instance reading the same history, so only
		// administrators may do it.
		getPermissions().checkAccessAdministrativeServices();

		// expect
		// - sap-config
		String sapConfigurationId = query.getRequiredStringParameter(SAP_CONFIGURATION_ID);

		// The same option index instance is used both to find the system description and to build
		// the executer, so both read one configuration source.
		ServerOptionIndex serverOptionIndex = openGlobalIndex(ServerOptionIndex.class, null);
		AbapSystemDescription abapSystemDescription = AbapSystemDescription.getInstanceFromOptionIndex(
				sapConfigurationId, serverOptionIndex);
		// An unknown configuration id is a client error, so the request stops here and no RFC call
		// is made.
		if (abapSystemDescription == null) {
			throw new BadRequestException("No SAP connection configuration found for id '" + sapConfigurationId + "'");
		}

		try {
			ClearHistoryIdExecuter clearHistoryIdExecuter = new ClearHistoryIdExecuter(sapConfigurationId,
					abapSystemDescription, serverOptionIndex);
			// The RFC function has to run before getReturnCode is read, because the code comes
			// from this call.
			clearHistoryIdExecuter.executeRfcFunction();
			int returnCode = clearHistoryIdExecuter.getReturnCode();

			// Only a return code of 0 counts as success. Any other code is returned as text
			// instead of being thrown; for example, a code of 4 gives "failure, could not clear
			// lock flag, sy-subrc of UPDATE was 4".
			if (returnCode == 0) {
				return createSuccessResult();
			} else {
				return createTextResult("failure, could not clear lock flag, sy-subrc of UPDATE was " + returnCode);
			}
		} catch (RepositoryException e) {
			// Only repository failures from building or running the executer are wrapped here; the
			// BadRequestException above is thrown outside this try block.
			throw new InternalServiceException(e);
		}
	}

}
