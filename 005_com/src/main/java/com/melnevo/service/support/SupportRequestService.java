/*
 * Builds a downloadable support bundle in two HTTP steps. A PUT stores the caller's problem
 * description under their username in the support request index. A later GET reads it back and
 * streams request text, license, system and job details, thread dumps, several stored logs,
 * performance aggregates and the log4j log files into one ZIP held in memory. The stored request
 * is then deleted. A GET is only valid after a PUT by the same user; otherwise bundle generation
 * fails.
 */
package com.melnevo.service.support;

import com.melnevo.core.options.InstanceIdOption;
import com.melnevo.core.support.SupportRequestIndex;
import com.melnevo.service.system.performance.PerformanceAggregateDownloadService;
import com.melnevo.service.system.performance.PerformanceDataDownloadServiceBase;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.core.Appender;
import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.appender.FileAppender;
import org.apache.logging.log4j.core.appender.RollingFileAppender;
import org.solmerio.engine.core.logging.ELogLevel;
import org.solmerio.engine.index.core.JobDescriptor;
import org.solmerio.engine.index.core.ProjectIndex;
import org.solmerio.engine.index.license.License;
import org.solmerio.engine.index.license.LicenseManager;
import org.solmerio.engine.index.option.ServerOptionIndex;
import org.solmerio.engine.index.run.WorkerIndex;
import org.solmerio.engine.index.run.WorkerStatus;
import org.solmerio.engine.index.system_info.SystemInfoEntry;
import org.solmerio.engine.index.system_info.SystemInfoFragmentBase;
import org.solmerio.engine.index.system_info.SystemInfoIndex;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.admin.CriticalEventLogDownloadService;
import org.solmerio.engine.service.admin.JavaScriptErrorLogDownloadService;
import org.solmerio.engine.service.admin.LogDownloadServiceBase;
import org.solmerio.engine.service.admin.ServiceLogDownloadService;
import org.solmerio.engine.service.admin.WorkerLogDownloadService;
import org.solmerio.engine.service.base.SolmeRioServiceBase;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDocs;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.doc.ESolmeRioServiceType;
import org.solmerio.engine.service.error.InternalServiceException;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.shared.EHttpMethod;
import org.solmerio.engine.service.shared.EMimeType;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.date.DateUtils;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Request service to generate a support request.
 */
@ASolmeRioService(id = "support-request", scopes = { ESolmeRioServiceScope.GLOBAL }, type = ESolmeRioServiceType.WEB_UI)
@ASolmeRioServiceDoc(description = "Allows generating and downloading a support request. This service is intended to be used in two steps. "
		+ "First, the request generation is initiated with a put request uploading additional request information from the "
		+ "browser. After receiving the success callback, the service can be called with a GET request for downloading the "
		+ "generated support request as a ZIP file.")
@ASolmeRioServiceMethodDocs({
		// Each user has a single stored request, so a second PUT before the GET replaces the first
		// request's data.
		@ASolmeRioServiceMethodDoc(method = EHttpMethod.PUT, returnValue = "SUCCESS", description = "Creates a support request. This service expects an object of type SupportRequestIndex.RequestData as payload"),
		@ASolmeRioServiceMethodDoc(method = EHttpMethod.GET, returnValue = "A file download", description = "Downloads the support request previously created with PUT") })
public class SupportRequestService extends SolmeRioServiceBase {

	/** Logger. */
	private static final Logger LOGGER = LogManager.getLogger();

	/** Maximum number of log entries to include (per log). */
	private static final int MAX_LOG_ENTRIES = 5000;

	/** Chunk size for writing log files */
	private static final int LOG_CHAR_CHUNK_SIZE  = 1048576;
	
	/** Maximum log size to include (per log). */
	private static final int MAX_LOG_CHARS = 10 * 1048576;

	/** {@inheritDoc} */
	@Override
	public HttpResult process(HttpQuery query) throws ServiceException {
		try {
			// The index is opened for every call, including unsupported methods, which then fail
			// with an InternalServiceException after the index is opened.
			SupportRequestIndex requestIndex = openRequestIndex();
			switch (query.getMethod()) {
			case PUT:
				return processPutQuery(query, requestIndex);
			case GET:
				return processGetQuery(requestIndex);
			default:
				throw new InternalServiceException("Unsupported method: " + query.getMethod());
			}
		} catch (StorageException e) {
			// Storage failures from either step reach the client as an internal service error
			// instead of a raw StorageException.
			throw new InternalServiceException(e);
		}
	}

	private SupportRequestIndex openRequestIndex() throws StorageException {
		return openGlobalIndex(SupportRequestIndex.class, null);
	}

	private HttpResult processPutQuery(HttpQuery query, SupportRequestIndex requestIndex)
			throws ServiceException, StorageException {
		SupportRequestIndex.RequestData requestData = parseObjectFromHttp(query, SupportRequestIndex.RequestData.class);
		CCSMAssert.isNotNull(requestData, "SupportRequestData could not be deserialized.");
		// Keyed by username, so concurrent requests from different users do not overwrite each
		// other, while repeated PUTs by one user do.
		requestIndex.setValue(getUser().getUsername(), requestData);
		return createSuccessResult();
	}

	private HttpResult processGetQuery(SupportRequestIndex requestIndex)
			throws StorageException, InternalServiceException {

		// The whole ZIP is built in memory before any byte is returned, so its size is bounded
		// only by the per-log limits and the size of the log files.
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		try {
			writeRequestZip(bos, requestIndex);
		} catch (IOException e) {
			throw new InternalServiceException(e);
		}

		// Removal happens only after the ZIP was built without an exception, so a failed GET
		// leaves the stored request in place and can be retried.
		requestIndex.removeValue(getUser().getUsername());

		return new HttpResult(EMimeType.ZIP, true, bos.toByteArray(),
				HttpResult.getFileDownloadHeader("melnevo-support-request", "zip"));
	}

	private void writeRequestZip(OutputStream out, SupportRequestIndex requestIndex) throws IOException, StorageException, InternalServiceException {
		// Closing the ZipOutputStream writes the central directory; the byte array is only a
		// complete archive after this block ends. request.txt is written first because it also
		// verifies that a stored request exists before any log is read.
		try (ZipOutputStream zos = new ZipOutputStream(out)) {
			writeRequestContent(requestIndex, zos);
			writeWorkerLog(zos);
			writeServiceLog(zos);
			writeEventLog(zos);
			writeJavaScriptErrorLog(zos);
			writePerformanceAggregates(zos);
			writeMelnevoLogFiles(zos);
		}
	}

	// Unlike the other writers, an unreadable log file is logged and skipped here, so one bad file
	// does not abort the whole bundle.
	private static void writeMelnevoLogFiles(ZipOutputStream zos) {
		for (String fileAppender : getLogFileNames()) {
			for (File logFile : getLogFiles(fileAppender)) {
				try {
					writeZipEntry(zos, logFile.getName(), FileSystemUtils.readFileUTF8(logFile));
				} catch (IOException e) {
					LOGGER.error(e);
				}
			}
		}
	}

	private static List<String> getLogFileNames() {
		List<String> logFileNames = new ArrayList<>();
		// Asks for the current context without creating one. The cast assumes log4j-core backs the
		// API, which the core appender imports already require.
		LoggerContext context = (LoggerContext) LogManager.getContext(false);
		Collection<Appender> appenders = context.getConfiguration().getAppenders().values();
		for (Appender appender : appenders) {
			// Each appender type is checked separately and contributes its configured active file
			// path.
			if (appender instanceof FileAppender) {
				logFileNames.add(((FileAppender) appender).getFileName());
			}
			if (appender instanceof RollingFileAppender) {
				logFileNames.add(((RollingFileAppender) appender).getFileName());
			}
		}

		return logFileNames;
	}

	private static List<File> getLogFiles(String fileName) {
		File mainLogFile = new File(fileName);
		File logDir = mainLogFile.getParentFile();
		// A bare file name without a directory part has no parent, and no files are collected for
		// it.
		if (logDir == null) {
			return CollectionUtils.emptyList();
		}

		// Prefix match on the active file's name collects its rolled siblings too. For "app.log",
		// the files "app.log", "app.log.1" and "app.log.2024" all match. Each file becomes a ZIP
		// entry named after the file alone, without its directory.
		File[] allLogFiles = logDir.listFiles((dir, name) -> name.startsWith(mainLogFile.getName()));
		// listFiles returns null when the directory does not exist or cannot be read, so this
		// yields an empty list instead of failing.
		if (allLogFiles == null) {
			return CollectionUtils.emptyList();
		}

		return Arrays.asList(allLogFiles);
	}

	private void writeWorkerLog(ZipOutputStream zos) throws StorageException, IOException {
		// Worker and service logs keep WARN and above, the event log keeps INFO and above, and the
		// JavaScript log keeps ERROR only.
		writeLogZipEntry(zos, "worker-log.txt", new WorkerLogDownloadService(), ELogLevel.WARN);
	}

	private void writeServiceLog(ZipOutputStream zos) throws StorageException, IOException {
		writeLogZipEntry(zos, "service-log.txt", new ServiceLogDownloadService(), ELogLevel.WARN);
	}

	private void writeEventLog(ZipOutputStream zos) throws StorageException, IOException {
		writeLogZipEntry(zos, "event-log.txt", new CriticalEventLogDownloadService(), ELogLevel.INFO);
	}

	private void writeJavaScriptErrorLog(ZipOutputStream zos) throws StorageException, IOException {
		writeLogZipEntry(zos, "javascript-error-log.txt", new JavaScriptErrorLogDownloadService(),
				ELogLevel.ERROR);
	}

	private void writePerformanceAggregates(ZipOutputStream zos) throws StorageException, IOException {
		// The aggregates are rendered fully to a string before writing, unlike the log entries,
		// which are capped by entry and character limits.
		String content = PerformanceAggregateDownloadService.createCsvContent(
				PerformanceDataDownloadServiceBase.openPerformanceIndexes(getServiceInfo().getRootStorageSystemProvider()));
		writeZipEntry(zos, "performance-aggregates.csv", content);
	}

	private void writeLogZipEntry(ZipOutputStream zos, String entryName,
								  LogDownloadServiceBase<?, ?> logDownloadService, ELogLevel minLogLevel)
			throws StorageException, IOException {
		// The download service is created fresh by each caller and must be initialised with this
		// service's info before it can read entries.
		logDownloadService.init(getServiceInfo());
		// At most MAX_LOG_ENTRIES (5000) entries and MAX_LOG_CHARS (10 × 1048576 = 10485760)
		// characters are taken per log.
		String logContent = logDownloadService.getEntriesAsString(minLogLevel, null, MAX_LOG_ENTRIES, MAX_LOG_CHARS, 0,
				Long.MAX_VALUE, true, null, true);
		writeZipEntry(zos, entryName, logContent);
	}

	private static void writeZipEntry(ZipOutputStream zos, String entryName, CharSequence content) throws IOException {
		// An entry is created even for empty content; the loop then runs zero times and the entry
		// has length 0.
		zos.putNextEntry(new ZipEntry(entryName));
		int endOfContent = content.length();
		// Content is encoded in slices of LOG_CHAR_CHUNK_SIZE characters, which avoids one large
		// byte copy of the whole text. For 2,500,000 chars the slices are [0,1048576),
		// [1048576,2097152) and [2097152,2500000).
		for (int beginningOfChunk = 0; beginningOfChunk < endOfContent;) {
			int endOfChunk = Math.min(beginningOfChunk + LOG_CHAR_CHUNK_SIZE, endOfContent);
			CharBuffer contentChunk = CharBuffer.wrap(content, beginningOfChunk, endOfChunk);
			ByteBuffer encodedChunk = StandardCharsets.UTF_8.encode(contentChunk);
			zos.write(encodedChunk.array(), encodedChunk.position(), encodedChunk.limit());
			beginningOfChunk = endOfChunk;
		}
		zos.closeEntry();
	}

	private void writeRequestContent(SupportRequestIndex requestIndex, ZipOutputStream zos)
			throws StorageException, IOException, InternalServiceException {
		String user = getUser().getUsername();
		SupportRequestIndex.RequestData requestData = requestIndex.getValue(user);
		// A GET without a prior PUT, or a second GET after the first removed the data, ends here.
		if (requestData == null) {
			throw new InternalServiceException(
					"No support request found for " + user);
		}

		StringWriter out = new StringWriter();
		PrintWriter writer = new PrintWriter(out);
		
		// Sections appear in request.txt in this call order, and each section after the request
		// data is introduced by appendSection.
		appendRequestData(requestData, writer);
		appendLicenseInfo(writer);
		appendSystemInfo(writer);
		appendExecutionStatus(writer);

		writeZipEntry(zos, "request.txt", out.toString());
	}

	private static void appendRequestData(SupportRequestIndex.RequestData requestData, PrintWriter writer) {
		// The problem description and user agent are printed as sent by the browser; a missing
		// field prints as "null".
		writer.println("Melnevo Support Request, generated " + DateUtils.getNow());
		appendSection("Problem Description", writer);
		writer.println(requestData.problemDescription);
		writer.println();
		writer.println("User Agent: " + requestData.userAgent);
		writer.println();
	}

	private static void appendSection(String sectionName, PrintWriter writer) {
		writer.println();
		// Produces a blank line followed by a header such as "### Job Queue ###".
		writer.println("### " + sectionName + " ###");
	}

	/** Appends license information to the given writer. */
	private void appendLicenseInfo(PrintWriter writer) throws StorageException {
		LicenseManager licenseManager = LicenseManager.getInstance();
		License license = licenseManager.getLicense();
		appendSection("License information", writer);

		// Without a valid license, the license manager's errors are listed one per line instead of
		// the license info.
		if (license != null) {
			writer.println(license.getInfoString());
		} else {
			writer.println("No valid license found");
			writer.println(StringUtils.concat(licenseManager.getErrors(), StringUtils.LINE_SEPARATOR));
		}
		writer.println();

		writer.println(
				"Instance id: " + InstanceIdOption.getId(openGlobalIndex(ServerOptionIndex.class, null)));
		writer.println();
	}

	/** Appends CCSM system Information */
	private void appendSystemInfo(PrintWriter writer) throws StorageException {
		SystemInfoIndex index = openGlobalIndex(SystemInfoIndex.class, null);

		// groupingBy makes no ordering promise, so processes may appear in any order. The
		// fragments within one process are sorted by fragment order and then by caption.
		Map<String, List<SystemInfoFragmentBase>> byProcessId = index.getAllValidFragments().stream()
				.collect(Collectors.groupingBy(SystemInfoFragmentBase::getProcessId));
		for (String processId : byProcessId.keySet()) {
			appendSection("System Information for Process " + processId, writer);
			for (SystemInfoFragmentBase fragment : CollectionUtils.sort(byProcessId.get(processId),
					Comparator.comparing(SystemInfoFragmentBase::getFragmentOrder)
							.thenComparing((Function<SystemInfoFragmentBase, String>) SystemInfoFragmentBase::getFragmentCaption))) {
				writer.println(fragment.getFragmentCaption() + ":");
				// Each fragment is printed as its caption line followed by one "name: value" line
				// per entry.
				for (SystemInfoEntry entry : fragment.convertToKeyValuePairs()) {
					writer.println(entry.getName() + ": " + entry.getValue());
				}
			}
		}
	}

	/**
	 * Appends information about the current job execution status to the given
	 * writer.
	 */
	private void appendExecutionStatus(PrintWriter writer) throws StorageException {
		WorkerIndex workerIndex = openGlobalIndex(WorkerIndex.class, null);
		ProjectIndex projectIndex = openGlobalIndex(ProjectIndex.class, null);

		appendSection("Job Queue", writer);
		// Each queued job is printed on its own line via its string form; an empty queue is shown
		// as "<empty>" so the section is never blank.
		List<JobDescriptor<?>> jobs = workerIndex.getSchedulerInformationAccess().retrieveJobQueue(projectIndex);
		if (jobs.isEmpty()) {
			writer.println("<empty>");
		} else {
			writer.println(StringUtils.concat(jobs, StringUtils.LINE_SEPARATOR));
		}

		appendSection("Worker Status", writer);
		// Only the second list of the returned pair, the worker statuses, is used here.
		List<WorkerStatus> workerStatusList = workerIndex.getWorkerStatusAccess().listWorkers().extractSecondList();
		for (WorkerStatus workerStatus : workerStatusList) {

			writer.print(workerStatus.getWorkerId() + ": ");
			// The job name and comma are printed even for idle workers. The running time is added
			// only when a job name is present.
			writer.print(workerStatus.getJobName() + ", ");
			if (!StringUtils.isEmpty(workerStatus.getJobName())) {
				// Elapsed time uses integer division, so it is truncated to whole seconds. A job
				// started 1999 ms ago shows "running for 1s".
				writer.println("running for "
						+ (System.currentTimeMillis() - workerStatus.getStartTimestamp()) / 1000 + "s");
			} else {
				writer.println();
			}
		}

		// Thread dumps end request.txt so that stuck jobs listed above can be matched to their
		// threads.
		appendStackTracesOfAllThreads(writer);
	}

	/**
	 * Appends information about the current stack trace of all threads to the
	 * given writer.
	 */
	public static void appendStackTracesOfAllThreads(PrintWriter writer) {
		// The predicate accepts every thread.
		appendStackTracesOfThreads(writer, it -> true);
	}

	/**
	 * Append stack traces of all threads that satisfy the provided {@code predicate} to the provided {@code writer}.
	 */
	public static void appendStackTracesOfThreads(PrintWriter writer, Predicate<Thread> predicate) {
		appendSection("Threads", writer);
		// Thread.getAllStackTraces takes a snapshot, so threads started or ended while writing do
		// not affect this loop.
		Map<Thread, StackTraceElement[]> stackTraces = Thread.getAllStackTraces();
		for (Map.Entry<Thread, StackTraceElement[]> stackTraceEntry : stackTraces.entrySet()) {
			if (!predicate.test(stackTraceEntry.getKey())) {
				continue;
			}
			// Each thread is printed by its toString, followed by its frames indented two spaces
			// and a blank line.
			writer.println(stackTraceEntry.getKey());
			for (StackTraceElement stackTraceElement : stackTraceEntry.getValue()) {
				writer.print("  ");
				writer.println(stackTraceElement);
			}
			writer.println();
		}
	}
}
