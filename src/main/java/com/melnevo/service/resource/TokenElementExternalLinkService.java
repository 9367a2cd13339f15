/*
 * Builds an external link for a file, and only for ABAP paths. processQuery rejects recursive
 * queries and dispatches on the language detected from the path. getLinkForAbap reads the
 * project's SAP system option, loads the file's token element from the content index and turns it
 * into an ADT resource URL string. A non-ABAP path, a missing system id or empty content yields
 * null. A missing content entry, or a failure building the URL, becomes an
 * InternalServiceException.
 */
package com.melnevo.service.resource;

import com.melnevo.index.option.ProjectOptionIndex;
import com.melnevo.index.option.ProjectOptionRegistry;
import com.melnevo.index.sap.SAPSystemOption;

import eu.galriro.check.framework.scanner.ELanguage;

import org.solmerio.engine.abap.adt.AdtResourceUrl;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.resource.TokenElementIndex;
import org.solmerio.engine.index.shared.TokenElementInfo;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDoc;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.error.InternalServiceException;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.resource.ResourceServiceBase;
import org.solmerio.engine.service.shared.EHttpMethod;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Returns an external link for a given file. Currently only supports ABAP.
 */
@ASolmeRioService(id = "external-link", scopes = { ESolmeRioServiceScope.PROJECT })
@ASolmeRioServiceDoc(description = "Allows obtaining an external link for a file, e.g. for opening it in an IDE")
@ASolmeRioServiceMethodDoc(method = EHttpMethod.GET, returnValue = "java.lang.String", description = "Returns the external link as a String")
public class TokenElementExternalLinkService extends ResourceServiceBase {

	/** {@inheritDoc} */
	@Override
	protected Object processQuery(HttpQuery query, String uniformPath, HistoryAccessOption historyAccessOption,
			boolean recursive) throws ServiceException, StorageException {

		if (recursive) {
			throw new InternalServiceException("Recursive queries not supported");
		}

		// External links are only provided for ABAP
		ELanguage language = ELanguage.fromPath(uniformPath);
		// Any language result other than ABAP falls through to the null return below.
		if (ELanguage.ABAP == language) {
			return getLinkForAbap(uniformPath, historyAccessOption);
		}

		// Other languages are currently not supported
		return null;
	}

	private String getLinkForAbap(String uniformPath, HistoryAccessOption historyAccessOption)
			throws StorageException, InternalServiceException {
		// The option is read first, so a project without a system id returns null without opening
		// the content index.
		SAPSystemOption option = getSAPSystemOption();
		String systemId = option.sapSystemId;
		if (StringUtils.isEmpty(systemId)) {
			// currently only links for projects using the system id are supported
			return null;
		}

		TokenElementInfo tokenElementInfo = getTokenElementInfo(uniformPath, historyAccessOption);
		// An absent content entry is treated as an error, unlike an empty system id or empty text,
		// which give a null link.
		if (tokenElementInfo == null) {
			throw new InternalServiceException("No content found for " + uniformPath);
		}
		String content = tokenElementInfo.getText();
		if (StringUtils.isEmpty(content)) {
			// no link for elements without content
			return null;
		}

		// Both the token element and the system id go into the URL, and the caller receives its
		// URI as a string.
		return getAdtResourceUrl(tokenElementInfo, systemId);
	}

	private static String getAdtResourceUrl(TokenElementInfo tokenElementInfo, String systemId)
			throws InternalServiceException {
		try {
			AdtResourceUrl url = AdtUrlAnnotator.getAdtResourceUrl(tokenElementInfo, systemId);
			return url.getUri().toString();
		} catch (SolmeRioException e) {
			// The SolmeRioException is wrapped so this method throws only the service's own error
			// type.
			throw new InternalServiceException(e);
		}
	}

	private TokenElementInfo getTokenElementInfo(String uniformPath, HistoryAccessOption historyAccessOption)
			throws StorageException {
		TokenElementIndex contentIndex = openContentIndex(uniformPath, historyAccessOption);
		// The lookup uses the request's history access option, so the link is built from that view
		// of the file's content.
		return contentIndex.getValue(uniformPath);
	}

	private SAPSystemOption getSAPSystemOption() throws StorageException, AssertionError {
		// Unlike the content lookup, the option index is opened with a null history access option
		// instead of the request's.
		ProjectOptionIndex projectOptionIndex = openProjectIndex(ProjectOptionIndex.class, null);
		SAPSystemOption option = ProjectOptionRegistry.getInstance()
				.getOption(ProjectOptionIndex.PROJECT_OPTION_CATEGORY, "sap.system", null,
						SAPSystemOption.class, projectOptionIndex);
		// The assertion makes a missing option fail here as an AssertionError, before
		// getLinkForAbap reads sapSystemId from it.
		CCSMAssert.isNotNull(option);
		return option;
	}
}
