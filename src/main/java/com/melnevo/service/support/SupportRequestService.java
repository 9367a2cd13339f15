/*
 * Builds a support-request ZIP for the calling user in two HTTP steps. PUT parses the request data
 * from the browser and stores it in a global index under the username. GET reads that entry back
 * and writes into one in-memory archive a request.txt report (problem text, license, system info,
 * job queue, worker status, thread dumps), the filtered worker, service, event and JavaScript
 * logs, a performance CSV and the Log4j files. GET removes the stored entry only after the archive
 * is complete, so a GET without an earlier PUT fails and stores nothing.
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
import java.util.function.Predicate;
import java.util.stream.Collectors;

import javax.ws.rs.core.StreamingOutput;

import org.apache.commons.compress.archivers.zip.Zip64Mode;
import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipArchiveOutputStream;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.core.Appender;
import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.appender.FileAppender;
import org.apache.logging.log4j.core.appender.RollingFileAppender;
import org.solmerio.engine.core.logging.ELogLevel;
import org.solmerio.engine.index.core.DetailedLogEntryBase;
import org.solmerio.engine.index.core.JobDescriptor;
import org.solmerio.engine.index.core.ProjectIndex;
import org.solmerio.engine.index.license.License;
import org.solmerio.engine.index.license.LicenseManager;
import org.solmerio.engine.index.option.ServerOptionIndex;
import org.solmerio.engine.index.run.WorkerIndex;
import org.solmerio.engine.index.run.WorkerStatus;
import org.solmerio.engine.index.shared.ShortLogEntryBase;
import org.solmerio.engine.index.system_info.SystemInfoEntry;
import org.solmerio.engine.index.system_info.SystemInfoFragmentBase;
import org.solmerio.engine.index.system_info.SystemInfoIndex;
import org.solmerio.engine.persistence.store.StorageException;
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
import org.solmerio.engine.service.logs.CriticalEventsGlobalLogService;
import org.solmerio.engine.service.logs.JavascriptErrorsGlobalLogService;
import org.solmerio.engine.service.logs.LogFilteringParams;
import org.solmerio.engine.service.logs.LogServiceUtils;
import org.solmerio.engine.service.logs.ServiceLogGlobalLogService;
import org.solmerio.engine.service.logs.WorkerLogGlobalLogService;
import org.solmerio.engine.service.shared.EHttpMethod;
import org.solmerio.engine.service.shared.EMimeType;
import org.solmerio.engine.service.timestamped.LogIndexesWrapper;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.date.DateUtils;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Service for generating and downloading a support request.
 * <p>
 * The service contains two steps: generating the support request using PUT which stores information in the index until it is downloaded and then a second step allowing to download the ZIP file via GET.
 */
@ASolmeRioService(id = "support-request", scopes = ESolmeRioServiceScope.GLOBAL, type = ESolmeRioServiceType.WEB_UI)
@ASolmeRioServiceDoc(description = "Allows generating and downloading a support request. This service is intended to be used in two steps. First, the request generation is initiated with a put request uploading additional request information from the browser. After receiving the success callback, the service can be called with a GET request for downloading the generated support request as a ZIP file.")
@ASolmeRioServiceMethodDocs({
		@ASolmeRioServiceMethodDoc(method = EHttpMethod.PUT, description = "Creates a support request. This service expects an object of type " +
				"SupportRequestIndex.RequestData as payload", returnValue = "SUCCESS"),
		@ASolmeRioServiceMethodDoc(method = EHttpMethod.GET, description = "Downloads the support request previously created with PUT", returnValue = "A file download")
})
public class SupportRequestService extends SolmeRioServiceBase {

	// Used only to record log files that could not be read, which are then left out of the archive
	// instead of failing the download.
	private static final Logger LOGGER = LogManager.getLogger();

	// Passed as the first argument of the LogFilteringParams built for every log entry in the
	// archive.
	private static final int MAX_LOG_ENTRIES = 5000;
	// Number of chars encoded per step in writeZipEntry, so a large string never has to be encoded
	// into one byte array.
	private static final int LOG_CHAR_CHUNK_SIZE = 1024 * 1024;
	// Passed with the filter parameters to the streaming log helper for each log entry.
	private static final int MAX_LOG_CHARS = 10 * 1024 * 1024;

	@Override
	public HttpResult process(HttpQuery query) throws ServiceException {
		// The index is opened before the method is checked, so a storage failure is reported as an
		// internal error even for an unsupported method.
		try {
			SupportRequestIndex requestIndex = openRequestIndex();
			switch (query.getMethod()) {
				case PUT:
					return processPutQuery(query, requestIndex);
				case GET:
					return processGetQuery(requestIndex);
				default:
					// Only PUT and GET are handled; any other method ends here with an internal
					// error.
					throw new InternalServiceException("Unsupported method: " + query.getMethod());
			}
		} catch (StorageException e) {
			// Storage failures from opening the index or from either step reach the client as an
			// internal service error.
			throw new InternalServiceException(e);
		}
	}

	private SupportRequestIndex openRequestIndex() throws StorageException {
		return openGlobalIndex(SupportRequestIndex.class, null);
	}

	private HttpResult processPutQuery(HttpQuery query, SupportRequestIndex requestIndex) throws ServiceException, StorageException {
		// The payload must deserialize into RequestData; a null result fails the assertion before
		// anything is stored.
		SupportRequestIndex.RequestData requestData = parseObjectFromHttp(query, SupportRequestIndex.RequestData.class);
		CCSMAssert.isNotNull(requestData, "SupportRequestData could not be deserialized.");
		// The username is the key, so each user has one slot, and the GET by the same user reads
		// that slot.
		requestIndex.setValue(getUser().getUsername(), requestData);
		return createSuccessResult();
	}

	private HttpResult processGetQuery(SupportRequestIndex requestIndex) throws StorageException, InternalServiceException {
		// The whole archive is built in memory before the response is created, so the response is
		// never partly written.
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		try {
			writeRequestZip(bos, requestIndex);
		} catch (IOException e) {
			throw new InternalServiceException(e);
		}
		// Runs only after the ZIP was written without an exception; on failure the stored request
		// stays in the index and the GET can be repeated.
		requestIndex.removeValue(getUser().getUsername());
		return new HttpResult(EMimeType.ZIP, true, bos.toByteArray(),
				HttpResult.getFileDownloadHeader("melnevo-support-request", "zip"));
	}

	private void writeRequestZip(OutputStream out, SupportRequestIndex requestIndex) throws IOException, StorageException, InternalServiceException {
		// Entries are written in a fixed order: request.txt first, then the four indexed logs, the
		// performance CSV and finally the files on disk.
		ZipArchiveOutputStream zos = new ZipArchiveOutputStream(out);
		// Closing the archive stream at the end of the block writes the ZIP central directory;
		// without it the bytes in the buffer are not a valid archive.
		try (zos) {
			// Zip64 records are always written, so entries and archive sizes past the classic 4 GB
			// ZIP limits need no special case.
			zos.setUseZip64(Zip64Mode.Always);
			writeRequestContent(requestIndex, zos);
			writeWorkerLog(zos);
			writeServiceLog(zos);
			writeEventLog(zos);
			writeJavaScriptErrorLog(zos);
			writePerformanceAggregates(zos);
			writeMelnevoLogFiles(zos);
		}
	}

	private static void writeMelnevoLogFiles(ZipArchiveOutputStream zos) {
		// Every configured file name is expanded to that file and its rolled-over siblings, and
		// each one becomes an entry named after the file alone.
		for (String logFileName : getLogFileNames()) {
			for (File logFile : getLogFiles(logFileName)) {
				try {
					writeZipEntry(zos, logFile.getName(), FileSystemUtils.readFileUTF8(logFile));
				} catch (IOException e) {
					// A read failure drops only that file; the loop goes on and the archive is
					// still finished.
					LOGGER.error(e);
				}
			}
		}
	}

	private static List<String> getLogFileNames() {
		List<String> logFileNames = new ArrayList<>();

		// The cast needs the Log4j core implementation to be active, because the appender
		// configuration is read from it.
		LoggerContext context = (LoggerContext) LogManager.getContext(false);
		Collection<Appender> appenders = context.getConfiguration().getAppenders().values();

		// Appenders of any other type add no file name, so a setup with no file appenders adds no
		// log files.
		for (Appender appender : appenders) {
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
		// Every file in the log directory whose name starts with the main file's name is returned,
		// which picks up rolled-over files too, e.g. "melnevo.log" also matches
		// "melnevo.log.1".
		File mainLogFile = new File(fileName);
		// A bare file name with no parent directory has no folder to search, so nothing is
		// returned for it.
		File logDir = mainLogFile.getParentFile();
		if (logDir == null) {
			return CollectionUtils.emptyList();
		}
		// listFiles returns null when the directory cannot be read or does not exist, which is
		// handled below as no files.
		File[] allLogFiles = logDir.listFiles((dir, name) -> name.startsWith(mainLogFile.getName()));
		if (allLogFiles == null) {
			return CollectionUtils.emptyList();
		}
		return Arrays.asList(allLogFiles);
	}

	private void writeWorkerLog(ZipArchiveOutputStream zos) throws StorageException, IOException {
		WorkerLogGlobalLogService logService = new WorkerLogGlobalLogService();
		// The log service is set up with this service's info before its indexes are opened; the
		// same pattern is used for every log entry below.
		logService.init(getServiceInfo());
		// Worker and service logs are opened at WARN, while the event log uses INFO, so each entry
		// has its own level.
		writeLogZipEntry(zos, "worker-log.txt", logService.openWorkerLogIndexes(ELogLevel.WARN));
	}

	private void writeServiceLog(ZipArchiveOutputStream zos) throws StorageException, IOException {
		ServiceLogGlobalLogService logService = new ServiceLogGlobalLogService();
		logService.init(getServiceInfo());
		writeLogZipEntry(zos, "service-log.txt", logService.openServiceLogIndexes(ELogLevel.WARN));
	}

	private void writeEventLog(ZipArchiveOutputStream zos) throws StorageException, IOException {
		CriticalEventsGlobalLogService logService = new CriticalEventsGlobalLogService();
		logService.init(getServiceInfo());
		writeLogZipEntry(zos, "event-log.txt", logService.openEventLogIndexes(ELogLevel.INFO));
	}

	private void writeJavaScriptErrorLog(ZipArchiveOutputStream zos) throws StorageException, IOException {
		JavascriptErrorsGlobalLogService logService = new JavascriptErrorsGlobalLogService();
		logService.init(getServiceInfo());
		writeLogZipEntry(zos, "javascript-error-log.txt", logService.openJavascriptErrorLogIndexes());
	}

	private void writePerformanceAggregates(ZipArchiveOutputStream zos) throws StorageException, IOException {
		// The CSV is built as one string from the performance indexes of the root storage and then
		// written in chunks like the other text entries.
		String content = PerformanceAggregateDownloadService.createCsvContent(
				PerformanceDataDownloadServiceBase.openPerformanceIndexes(getServiceInfo().getRootStorageSystemProvider()));
		writeZipEntry(zos, "performance-aggregates.csv", content);
	}

	private void writeLogZipEntry(ZipArchiveOutputStream zos, String entryName, LogIndexesWrapper<? extends ShortLogEntryBase, ? extends DetailedLogEntryBase> index)
			throws StorageException, IOException {
		StreamingOutput streamingLogOutput = LogServiceUtils.getStreamingLogOutputFromIndex(
				new LogFilteringParams(MAX_LOG_ENTRIES, 0, Long.MAX_VALUE, null, true, false),
				MAX_LOG_CHARS, index);

		// The entry must be open before streaming so the log bytes land inside it, and it must be
		// closed before the next entry is put.
		zos.putArchiveEntry(new ZipArchiveEntry(entryName));
		streamingLogOutput.write(zos);
		zos.closeArchiveEntry();
	}

	private static void writeZipEntry(ZipArchiveOutputStream zos, String entryName, CharSequence content) throws IOException {
		ZipArchiveEntry zipEntry = new ZipArchiveEntry(entryName);
		zos.putArchiveEntry(zipEntry);

		int endOfContent = content.length();
		// Splits the text into ranges of at most LOG_CHAR_CHUNK_SIZE chars; e.g. 2,621,440 chars
		// give [0, 1048576), [1048576, 2097152) and [2097152, 2621440). Empty content writes no
		// bytes but still makes an empty entry.
		for (int beginningOfChunk = 0, endOfChunk; beginningOfChunk < endOfContent; beginningOfChunk = endOfChunk) {
			endOfChunk = Math.min(beginningOfChunk + LOG_CHAR_CHUNK_SIZE, endOfContent);
			CharBuffer contentChunk = CharBuffer.wrap(content, beginningOfChunk, endOfChunk);
			ByteBuffer encodedChunk = StandardCharsets.UTF_8.encode(contentChunk);
			// encode returns a buffer whose position is zero, so its limit is the encoded byte
			// count, and only that many bytes are written even when the backing array is larger.
			zos.write(encodedChunk.array(), encodedChunk.position(), encodedChunk.limit());
		}

		zos.closeArchiveEntry();
	}

	private void writeRequestContent(SupportRequestIndex requestIndex, ZipArchiveOutputStream zos) throws StorageException, IOException, InternalServiceException {
		String user = getUser().getUsername();
		SupportRequestIndex.RequestData requestData = requestIndex.getValue(user);
		// With no stored request for this user, the whole GET fails here before any entry is
		// written.
		if (requestData == null) {
			throw new InternalServiceException("No support request found for " + user);
		}
		StringWriter out = new StringWriter();
		PrintWriter writer = new PrintWriter(out);
		// All sections go to one in-memory writer and become the single request.txt entry at the
		// end, in the order written here.
		appendRequestData(requestData, writer);
		appendLicenseInfo(writer);
		appendSystemInfo(writer);
		appendExecutionStatus(writer);
		writeZipEntry(zos, "request.txt", out.toString());
	}

	private static void appendRequestData(SupportRequestIndex.RequestData requestData, PrintWriter writer) {
		// The heading carries the generation time from DateUtils, and the problem text and user
		// agent follow exactly as stored.
		writer.println("Melnevo Support Request, generated " + DateUtils.getNow());
		appendSection("Problem Description", writer);
		writer.println(requestData.problemDescription);
		writer.println();
		writer.println("User Agent: " + requestData.userAgent);
		writer.println();
	}

	private static void appendSection(String sectionName, PrintWriter writer) {
		// The blank line before each heading keeps sections apart even when the section before did
		// not end with an empty line.
		writer.println();
		writer.println("### " + sectionName + " ###");
	}

	private void appendLicenseInfo(PrintWriter writer) throws StorageException {
		LicenseManager licenseManager = LicenseManager.getInstance();
		License license = licenseManager.getLicense();
		appendSection("License information", writer);
		// A null license means no valid one, and the license manager's errors are listed one per
		// line instead.
		if (license != null) {
			writer.println(license.getInfoString());
		} else {
			writer.println("No valid license found");
			writer.println(StringUtils.concat(licenseManager.getErrors(), StringUtils.LINE_SEPARATOR));
		}
		writer.println();
		// The instance id is read from the server option index, so this section also needs storage
		// access.
		writer.println("Instance id: " + InstanceIdOption.getId(openGlobalIndex(ServerOptionIndex.class, null)));
		writer.println();
	}

	private void appendSystemInfo(PrintWriter writer) throws StorageException {
		SystemInfoIndex index = openGlobalIndex(SystemInfoIndex.class, null);
		// Fragments are grouped by process id in a map with no set order, so the order of the
		// process sections can differ between requests.
		Map<String, List<SystemInfoFragmentBase>> byProcessId = index.getAllValidFragments()
				.stream().collect(Collectors.groupingBy(SystemInfoFragmentBase::getProcessId));
		for (String processId : byProcessId.keySet()) {
			appendSection("System Information for Process " + processId, writer);
			// Within a process, fragments are sorted by fragment order and then by caption, so
			// ties in order are resolved alphabetically.
			for (SystemInfoFragmentBase fragment : CollectionUtils.sort(byProcessId.get(processId),
					Comparator.comparing(SystemInfoFragmentBase::getFragmentOrder)
							.thenComparing(SystemInfoFragmentBase::getFragmentCaption))) {
				writer.println(fragment.getFragmentCaption() + ":");
				for (SystemInfoEntry entry : fragment.convertToKeyValuePairs()) {
					writer.println(entry.getName() + ": " + entry.getValue());
				}
			}
		}
	}

	private void appendExecutionStatus(PrintWriter writer) throws StorageException {
		WorkerIndex workerIndex = openGlobalIndex(WorkerIndex.class, null);
		ProjectIndex projectIndex = openGlobalIndex(ProjectIndex.class, null);
		appendSection("Job Queue", writer);
		List<JobDescriptor> jobs = workerIndex.getSchedulerInformationAccess().retrieveJobQueue(projectIndex);
		// An empty queue prints "<empty>" so the section is never just a heading.
		if (jobs.isEmpty()) {
			writer.println("<empty>");
		} else {
			writer.println(StringUtils.concat(jobs, StringUtils.LINE_SEPARATOR));
		}
		appendSection("Worker Status", writer);
		// The second list of the worker listing holds the statuses printed below.
		List<WorkerStatus> workerStatusList = workerIndex.getWorkerStatusAccess().listWorkers().extractSecondList();
		for (WorkerStatus workerStatus : workerStatusList) {
			writer.print(workerStatus.getWorkerId() + ": ");
			writer.print(workerStatus.getJobName() + ", ");
			// A non-empty job name means the worker is busy; e.g. a start 90,500 ms ago prints
			// "running for 90s", since integer division drops the remainder.
			if (!StringUtils.isEmpty(workerStatus.getJobName())) {
				writer.println("running for " + ((System.currentTimeMillis() - workerStatus.getStartTimestamp()) / 1000) + "s");
			} else {
				writer.println();
			}
		}

		// Thread dumps close the report, after the job queue and worker status.
		appendStackTracesOfAllThreads(writer);
	}

	/** Adds a section containing the stack traces of all threads to the writer. */
	public static void appendStackTracesOfAllThreads(PrintWriter writer) {
		// A predicate that accepts every thread, so every live thread is dumped.
		appendStackTracesOfThreads(writer, thread -> true);
	}

	/** Adds a section containing the stack traces of all threads that match the given predicate to the writer. */
	public static void appendStackTracesOfThreads(PrintWriter writer, Predicate<Thread> predicate) {
		// The heading is written even when the predicate matches no thread.
		appendSection("Threads", writer);
		// A single snapshot of all live threads; threads started after this call are not included.
		Map<Thread, StackTraceElement[]> stackTraces = Thread.getAllStackTraces();
		for (Map.Entry<Thread, StackTraceElement[]> stackTraceEntry : stackTraces.entrySet()) {
			if (!predicate.test(stackTraceEntry.getKey())) {
				continue;
			}
			// The thread's own string form heads its block, followed by its frames indented two
			// spaces and a blank line.
			writer.println(stackTraceEntry.getKey());
			for (StackTraceElement stackTraceElement : stackTraceEntry.getValue()) {
				writer.print("  ");
				writer.println(stackTraceElement);
			}
			writer.println();
		}
	}

}
