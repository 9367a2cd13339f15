/*
 * Serves a CSV download of per-method execution counts for methods under the query's target path,
 * measured between a baseline and an end commit. process resolves both commits from the query,
 * gets the usage entries from the base class, and passes a writer callback to CsvServiceUtils. The
 * callback writes the header, sorts the entries and emits one row per method.
 */
package com.melnevo.service.usage;

import com.melnevo.index.testgap.MethodInfoBase;
import com.melnevo.index.testgap.abap.UsageInfo;
import com.melnevo.index.utils.CsvServiceUtils;

import java.io.IOException;
import java.util.Comparator;
import java.util.List;

import org.solmerio.engine.index.core.CommitDescriptorIndex;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDoc;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.doc.ESolmeRioServiceType;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.resource.TimeIntervalBasedServiceUtils;
import org.solmerio.engine.service.shared.EHttpMethod;
import org.solmerio.lib.commons.factory.IFactory;
import org.supercsv.io.CsvListWriter;

/**
 * Service returning a CSV file containing code usage data.
 */
@ASolmeRioService(id = UsageCsvDownloadService.SERVICE_NAME, scopes = ESolmeRioServiceScope.PROJECT, type = ESolmeRioServiceType.WEB_UI)
@ASolmeRioServiceDoc(description = "Service that returns code usage information"
		+ " in a CSV file with the format 'Uniform Path;Method Name;Method Region;Execution Count'.")
@ASolmeRioServiceMethodDoc(method = EHttpMethod.GET, returnValue = "String", description = "Returns a CSV file with code usage information.")
public class UsageCsvDownloadService extends UsageServiceBase {

	/** Service name. */
	public static final String SERVICE_NAME = "usage-csv";

	/** Header name for the "execution count" column. */
	private static final String CSV_HEADER_EXECUTION_COUNT = "Execution Count";

	/** Header name for the "method name" column. */
	private static final String CSV_HEADER_METHOD_NAME = "Method Name";

	/** Header name for the "method region" column. */
	private static final String CSV_HEADER_METHOD_REGION = "Method Region";

	/** Header name for the "uniform path" column. */
	private static final String CSV_HEADER_UNIFORM_PATH = "Uniform Path";

	/** {@inheritDoc} */
	@Override
	public HttpResult process(HttpQuery query) throws ServiceException, StorageException {
		// Both commit lookups get a factory for the commit descriptor index rather than an opened
		// index.
		IFactory<CommitDescriptorIndex, StorageException> commitDescriptorIndexFactory = () -> openProjectIndex(
				CommitDescriptorIndex.class, null);
		CommitDescriptor baselineCommit = TimeIntervalBasedServiceUtils.getBaselineCommit(query,
				commitDescriptorIndexFactory);
		CommitDescriptor endCommit = TimeIntervalBasedServiceUtils.getEndCommit(query, commitDescriptorIndexFactory);
		// The target acts as a uniform path prefix; createRelevantUsageInfos rejects architecture
		// artifact paths with an InternalServiceException.
		String pathPrefix = query.getTarget();

		// Each count is the end count minus the baseline count, so baseline 3 and end 10 give 7.
		// If the difference is negative, as with baseline 10 and end 4, the end count 4 is used
		// instead, never below zero.
		List<UsageInfo> usageInfos = createRelevantUsageInfos(pathPrefix, baselineCommit, endCommit);
		String filename = "codeusage";

		return CsvServiceUtils.createCsvHttpResult(filename, csvListWriter -> createUsageCsvWriter(usageInfos, csvListWriter));
	}

	/**
	 * Callback handed to createCsvHttpResult; an IOException from the writer propagates out of it.
	 */
	private static void createUsageCsvWriter(List<UsageInfo> usageInfos, CsvListWriter csvListWriter) throws IOException {
		csvListWriter
				.writeHeader(CSV_HEADER_UNIFORM_PATH, CSV_HEADER_METHOD_NAME, CSV_HEADER_METHOD_REGION, CSV_HEADER_EXECUTION_COUNT);

		// The caller's list is sorted in place, so rows are ordered by uniform path and then by
		// method name. This needs a mutable list, which createRelevantUsageInfos returns as an
		// ArrayList.
		usageInfos.sort(Comparator.comparing(MethodInfoBase::getUniformPath)
				.thenComparing(Comparator.comparing(info -> info.getMethodInfo().getMethodName())));

		for (UsageInfo entry : usageInfos) {
			// Column order matches the header; the region is written through its toString form.
			csvListWriter.write(entry.getUniformPath(), entry.getMethodInfo().getMethodName(),
					entry.getAssociatedRegion().toString(), entry.getExecutionCount());
		}
	}
}
