package org.solmerio.engine.index.run;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.tuple;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Optional;
import java.util.OptionalInt;

import org.apache.logging.log4j.LogManager;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;
import org.solmerio.engine.commons.util.JsonUtils;
import org.solmerio.engine.core.driver.specification.SpecificationLoader;
import org.solmerio.engine.index.configuration.ProjectCreator;
import org.solmerio.engine.index.configuration.instance.AnalysisGroup;
import org.solmerio.engine.index.configuration.instance.AnalysisProfile;
import org.solmerio.engine.index.configuration.instance.ConnectorConfiguration;
import org.solmerio.engine.index.configuration.instance.ProjectConfiguration;
import org.solmerio.engine.index.configuration.instance.QualityIndicator;
import org.solmerio.engine.index.configuration.model.ConfigurationInitializationContext.EInitializationReason;
import org.solmerio.engine.index.configuration.model.EAnalysisTool;
import org.solmerio.engine.index.core.CommitDescriptorIndex;
import org.solmerio.engine.index.core.DeltaIndex;
import org.solmerio.engine.index.core.JobDescriptor;
import org.solmerio.engine.index.core.JobDescriptor.EJobState;
import org.solmerio.engine.index.core.KeyDelta;
import org.solmerio.engine.index.core.LogIndexBase.EIndexLogLevel;
import org.solmerio.engine.index.core.ProjectWorkerLogIndex;
import org.solmerio.engine.index.core.TriggerIndex;
import org.solmerio.engine.index.core.trigger.ETriggerType;
import org.solmerio.engine.index.dependencies.TypeIndex;
import org.solmerio.engine.index.resource.TokenElementIndex;
import org.solmerio.engine.index.resource.metrics.MetricsIndex;
import org.solmerio.engine.index.run.progress.EAnalysisState;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.EMetricProperty;
import org.solmerio.engine.index.shared.EMetricValueType;
import org.solmerio.engine.index.shared.MetricDirectorySchemaEntry;
import org.solmerio.engine.index.shared.MetricDirectorySchemaEntry.EAggregation;
import org.solmerio.engine.index.shared.ParentedCommitDescriptor;
import org.solmerio.engine.index.shared.ShortWorkerLog;
import org.solmerio.engine.index.shared.TokenElementInfo;
import org.solmerio.engine.index.util.IndexUtils;
import org.solmerio.engine.persistence.distribution.IMessageBroker;
import org.solmerio.engine.persistence.distribution.LocalLockProvider;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.IStorageSystemProvider;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.service.authentication.OutdatedSessionCleanupTrigger;
import org.solmerio.engine.service.authentication.SessionIndex;
import org.solmerio.engine.service.shared.data.MetricSchemaChangeEntry;

import com.melnevo.index.LoadedBundles;
import com.melnevo.index.audit.analysis.xclones.ExternalXCloneClass;
import com.melnevo.index.audit.analysis.xclones.ExternalXCloneClass.ExternalXClone;
import com.melnevo.index.audit.analysis.xclones.ExternalXCloneIndex;
import com.melnevo.index.audit.analysis.xclones.ExternalXCloneStatus;
import com.melnevo.index.audit.analysis.xclones.ExternalXCloneTrigger;
import com.melnevo.index.audit.analysis.xclones.ExternalXClonesParameter;
import com.melnevo.index.configuration.AnalysisProfileUtils;
import com.melnevo.index.notifications.NotificationTrigger;
import com.melnevo.index.project.ExternalMetricsDescriptionIndex;

import eu.galriro.check.framework.scanner.ELanguage;

/**
 * The engine as {@code MelnevoStarter} sets it up (bundles loaded by the runner, in-memory storage with the global
 * schema, one Worker), a project on a directory of files created as the project-creation service creates it, the
 * Scheduler compiling and assigning its triggers, and the Worker running a block trigger and privileged triggers (a
 * maintenance trigger, the external X-clone detection).
 * There is no licence: the Scheduler's assignment loop waits for one, and the file-system connector includes no file
 * of an unlicensed language, so the jobs that need files start behind those checks, with the content the connector
 * would have stored.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class SchedulerWorkerTest {

	/** Directory holding the project's files. */
	@TempDir
	static Path directory;

	/** The storage of the engine. */
	private static IStorageSystemProvider storage;

	/** The message broker of the engine. */
	private static IMessageBroker broker;

	/** The specification loader of the engine. */
	private static SpecificationLoader specLoader;

	/** The worker index. */
	private static WorkerIndex workerIndex;

	/** Id of the started worker. */
	private static String workerId;

	/** Sequence number of the jobs handed to the worker by the tests, after those the Scheduler assigned. */
	private static long sequenceNumber = 1000;

	/** Sets up storage, project and worker as the server start and the project-creation service do. */
	@BeforeAll
	static void startEngine() throws Exception {
		// The file is written before project creation, and the connector's input directory points
		// here.
		Files.writeString(directory.resolve("Shop.java"), "class Shop {\n\tint price() {\n\t\treturn 1;\n\t}\n}\n");

		storage = LoadedBundles.createStorage();
		broker = LoadedBundles.MESSAGE_BROKER;
		specLoader = new SpecificationLoader();
		// The project below names the "Melnevo Default" profile, so the default profiles must
		// exist first.
		AnalysisProfileUtils.createDefaultAnalysisProfiles(IndexUtils.getGlobalPartition(storage), LogManager.getLogger());

		ProjectConfiguration configuration = new ProjectConfiguration("Shop", "shop", "Melnevo Default");
		ConnectorConfiguration connector = new ConnectorConfiguration("File System");
		connector.setOptionValue("Repository identifier", "shop");
		connector.setOptionValue("Input directory", directory.toString());
		connector.setOptionValue("Included file names", "**.java");
		configuration.addConnector(connector);
		new ProjectCreator(storage, broker, specLoader, Optional.of("admin"), EInitializationReason.PROJECT_CREATION)
				.createProject(configuration);

		new Worker(new InstanceConfiguration(OptionalInt.empty(), OptionalInt.empty(), "test", ""))
				.runEmbedded(specLoader, storage, new LocalLockProvider(), broker);
		workerIndex = IndexUtils.getGlobalPartition(storage).openGlobalIndex(WorkerIndex.class, null);
		// The worker registers asynchronously, and this waits, without a limit, until it appears.
		while (workerIndex.getWorkerStatusAccess().listWorkers().isEmpty()) {
			Thread.sleep(50);
		}
		// Only one worker is started, so the first listed is it.
		workerId = workerIndex.getWorkerStatusAccess().listWorkers().getFirst(0);
	}

	/**
	 * The project creation wrote the connector's and the core analyses' triggers (the engine's and Melnevo's, which
	 * the creation compiled against the project's stores) into the project's TriggerIndex.
	 */
	@Test
	@Order(1)
	void projectCreationWritesTriggers() throws Exception {
		// The tests run in the given order and share the project. Test 3 inserts commit
		// default@1000, and test 6 stores its content at that timestamp.
		TriggerIndex triggers = project().openProjectIndex(TriggerIndex.class, null);
		assertThat(triggers.getAllKeys()).contains("shop-FileSystemChangeRetriever", "shop-FileSystemContentUpdater",
				"TypeIndexSynchronizer", "FindingsTracker", "FindingBlacklistChangeRetriever",
				"FindingBlacklistChangePersister", "FindingsBlacklistMerger", "ExternalAnalysisResultsChangeRetriever",
				"ExternalAnalysisResultsPersister", "ExternalAnalysisResultsUpdater", "ParseLogSynchronizer",
				"CodeSearchSynchronizer");
		// Trigger values carry the connector's options, here the input directory.
		assertThat(triggers.getValue("shop-FileSystemChangeRetriever")).contains("input.dir=" + directory);
		assertThat(triggers.getPostRevisionAnalysisTriggers(EAnalysisState.LIVE_ANALYSIS))
				.contains(NotificationTrigger.class);
	}

	/**
	 * The Scheduler compiles the TriggerIndex, queues the periodic change retrievers (the connector's, the finding
	 * blacklist's and the external results') and, in its assignment step (the one after the licence check), hands them
	 * to the free worker, which runs them.
	 */
	@Test
	@Order(2)
	void schedulerAssignsCompiledTriggers() throws Exception {
		// These fields must be set before the triggers are loaded, which uses them.
		Scheduler scheduler = new Scheduler();
		scheduler.lockProvider = new LocalLockProvider();
		scheduler.messageBroker = broker;
		scheduler.specLoader = specLoader;
		scheduler.setRootStorageSystem(storage);
		scheduler.updateLiveProjectsAndLoadTriggers();
		// The retriever is already queued before any assignment.
		assertThat(scheduler.state.getJobQueue(Scheduler.determineLiveProjects(scheduler.projectIndex)))
				.extracting(JobDescriptor::getTriggerName).contains("shop-FileSystemChangeRetriever");

		// The inner object is bound to this Scheduler's state. Calling performScheduling directly
		// runs only the assignment step, without the licence wait that comes before it.
		Scheduler.WorkAssignmentThread assignment = scheduler.new WorkAssignmentThread();
		// The do-while schedules at least once. It stops when no job is schedulable and no worker
		// is busy, or after 30 seconds, and the log assertion then reports what ran.
		long deadline = System.currentTimeMillis() + 30_000;
		do {
			assignment.performScheduling();
			Thread.sleep(50);
		} while ((scheduler.state.hasSchedulableJobs() || !scheduler.state.getBusyWorkers().isEmpty())
				&& System.currentTimeMillis() < deadline);

		List<ShortWorkerLog> logs = project().openProjectIndex(ProjectWorkerLogIndex.class, null)
				.getEntries(EIndexLogLevel.INFO, 0, Long.MAX_VALUE);
		assertThat(logs).extracting(ShortWorkerLog::getTriggerName).contains("shop-FileSystemChangeRetriever",
				"FindingBlacklistChangeRetriever", "ExternalAnalysisResultsChangeRetriever");
	}

	/**
	 * The Worker runs the project's TypeIndexSynchronizer on a commit whose content the connector stored: the type
	 * index then maps the file to its class.
	 */
	@Test
	@Order(3)
	void workerRunsBlockTrigger() throws Exception {
		CommitDescriptor commit = new CommitDescriptor("default", 1000);
		SchemaAwareStorageSystem project = project();
		project.openProjectIndex(CommitDescriptorIndex.class, null).insertCommit(new ParentedCommitDescriptor(commit));
		String source = Files.readString(directory.resolve("Shop.java"));
		// The content is written at branch default, timestamp 1000, the commit inserted above, so
		// the job on that commit reads it. The connector stores no file of an unlicensed language.
		project.openProjectIndex(TokenElementIndex.class, "content", HistoryAccessOption.readHeadWriteTimestamp("default",
				1000)).setValue("Shop.java", TokenElementInfo.createWithLocalPreprocessing("Shop.java", ELanguage.JAVA,
						source));
		// The job's input "content" names this globally stored delta, with Shop.java in its first
		// list and the second list empty.
		IndexUtils.getGlobalPartition(storage).openGlobalIndex(DeltaIndex.class, null).setValue("content-delta",
				KeyDelta.fromStrings(List.of("Shop.java"), List.of()));
		JobDescriptor job = new JobDescriptor("shop", ETriggerType.BLOCK, "TypeIndexSynchronizer", commit, true,
				"content changed");
		job.addInputDeltaName("content", "content-delta");

		JobDescriptor result = runOnWorker(job);
		assertThat(result.getState()).isEqualTo(EJobState.COMPLETED_SUCCESSFULLY);
		// "types" is the job's single output delta.
		assertThat(result.getOutputDeltaNames().extractFirstList()).containsExactly("types");
		TypeIndex types = project.openProjectIndex(TypeIndex.class, HistoryAccessOption.readTimestamp("default", 1000));
		// Shop.java declares one class, Shop.
		assertThat(types.getTypeNamesForFiles(List.of("Shop.java"))).containsExactly(List.of("Shop"));
	}

	/**
	 * The Worker runs the hourly maintenance job that the service bundle registered, which removes the expired
	 * session and keeps the valid one.
	 */
	@Test
	@Order(4)
	void workerRunsMaintenanceTrigger() throws Exception {
		SessionIndex sessions = IndexUtils.getGlobalPartition(storage).openGlobalIndex(SessionIndex.class, null);
		// 1 lies before any current clock and Long.MAX_VALUE after it, so one session is expired
		// and the other never is.
		sessions.setValue("expired", 1L);
		sessions.setValue("valid", Long.MAX_VALUE);
		// 3,600,000 ms × 24 × 365 + 3,600,000 = 31,539,600,000 ms, which is exactly 8,761 hours,
		// so the time falls on a full hour. The test expects the session cleanup among the jobs
		// due at that time.
		List<JobDescriptor> hourlyJobs = new ArrayList<>(
				PeriodicMaintenanceJobRegistry.getInstance().getScheduledJobs(3_600_000L * 24 * 365 + 3_600_000L));
		// Only the session cleanup is kept, and the size check then requires exactly one such job
		// to be due.
		hourlyJobs.removeIf(job -> !job.getTriggerName().equals(OutdatedSessionCleanupTrigger.class.getName()));
		assertThat(hourlyJobs).hasSize(1);

		assertThat(runOnWorker(hourlyJobs.get(0)).getState()).isEqualTo(EJobState.COMPLETED_SUCCESSFULLY);
		// containsExactly holds only because no other session was stored, since nothing in this
		// class logs in.
		assertThat(sessions.getAllKeys()).containsExactly("valid");
	}

	/**
	 * A project whose profile names the custom external metrics tool and enables a globally defined custom metric
	 * gets the metric in its metric schema and the ExternalMetricsSynchronizer, which gives a changed file without a
	 * value the metric's default.
	 */
	@Test
	@Order(5)
	void customExternalMetricGetsSynchronizer() throws Exception {
		// This defines a global numeric metric, summed over directories, with no properties.
		IndexUtils.getGlobalPartition(storage).openGlobalIndex(ExternalMetricsDescriptionIndex.class, null)
				.putMetrics(List.of(new MetricSchemaChangeEntry("reviews", "Reviews", new MetricDirectorySchemaEntry(
						"reviews", "Reviews done", EAggregation.SUM, EMetricValueType.NUMERIC,
						EnumSet.noneOf(EMetricProperty.class)))));
		AnalysisGroup group = new AnalysisGroup("Reviews");
		// This enables the global metric for projects using this profile.
		group.setOptionValue("reviews", "true");
		QualityIndicator indicator = new QualityIndicator("Code Anomalies");
		indicator.addGroup(group);
		AnalysisProfile profile = new AnalysisProfile("Reviewed", "", EnumSet.of(ELanguage.JAVA),
				EnumSet.of(EAnalysisTool.CUSTOM_METRICS));
		profile.addQualityIndicator(indicator);
		// No profile name is given because the embedded profile is used.
		ProjectConfiguration configuration = new ProjectConfiguration("Reviewed", "reviewed", null);
		configuration.setEmbeddedProfile(profile);
		new ProjectCreator(storage, broker, specLoader, Optional.of("admin"), EInitializationReason.PROJECT_CREATION)
				.createProject(configuration);

		SchemaAwareStorageSystem project = IndexUtils.openProjectStorageSystem(storage, "reviewed");
		assertThat(project.openProjectIndex(TriggerIndex.class, null).getAllKeys()).contains("ExternalMetricsSynchronizer");
		CommitDescriptor commit = new CommitDescriptor("default", 1000);
		project.openProjectIndex(CommitDescriptorIndex.class, null).insertCommit(new ParentedCommitDescriptor(commit));
		// The reviewed project stores no content, and only the delta names Shop.java as changed,
		// so the synchronizer finds no value for it.
		IndexUtils.getGlobalPartition(storage).openGlobalIndex(DeltaIndex.class, null).setValue("reviewed-delta",
				KeyDelta.fromStrings(List.of("Shop.java"), List.of()));
		JobDescriptor job = new JobDescriptor("reviewed", ETriggerType.BLOCK, "ExternalMetricsSynchronizer", commit,
				true, "content changed");
		job.addInputDeltaName("content", "reviewed-delta");
		assertThat(runOnWorker(job).getState()).isEqualTo(EJobState.COMPLETED_SUCCESSFULLY);
		// The metric's default for a file without a value is 0.0.
		assertThat(project.openProjectIndex(MetricsIndex.class, "metrics", HistoryAccessOption.readTimestamp("default",
				1000)).getValue("reviews", "Shop.java")).isEqualTo(0.0);
	}

	/**
	 * The Worker runs the external X-clone detection as the external-x-clones service schedules it (after its audit
	 * licence check): a method the project's file shares with a local file outside the project forms one clone class
	 * across both, and the status ends completed with the request's token.
	 */
	@Test
	@Order(6)
	void workerRunsExternalXCloneDetection(@TempDir Path otherCode) throws Exception {
		// Both files share these eight lines, and their other lines differ, so exactly one clone
		// class forms.
		String method = "\tint sum() {\n\t\tint total = 0;\n\t\ttotal += 1;\n\t\ttotal += 2;\n\t\ttotal += 3;\n"
				+ "\t\ttotal += 4;\n\t\treturn total;\n\t}\n";
		project().openProjectIndex(TokenElementIndex.class, "content", HistoryAccessOption.readHeadWriteTimestamp(
				"default", 1000)).setValue("Cart.java", TokenElementInfo.createWithLocalPreprocessing("Cart.java",
						ELanguage.JAVA, "class Cart {\n" + method + "\tint count;\n}\n"));
		Path basket = otherCode.resolve("Basket.java");
		Files.writeString(basket, "// other code\nclass Basket {\n\tint size;\n\n" + method
				+ "\tString name() {\n\t\treturn null;\n\t}\n}\n");
		// The status reports this token once detection ends.
		String parameter = JsonUtils.serializeToJSON(new ExternalXClonesParameter(List.of(otherCode.toString()), 5,
				"token-1"));

		assertThat(runOnWorker(new JobDescriptor("shop", ExternalXCloneTrigger.class, null, parameter, "test"))
				.getState()).isEqualTo(EJobState.COMPLETED_SUCCESSFULLY);
		ExternalXCloneIndex index = project().openProjectIndex(ExternalXCloneIndex.class, null);
		List<ExternalXCloneClass> cloneClasses = index.getAllCloneClasses();
		assertThat(cloneClasses).hasSize(1);
		// A file outside the project is listed under LOCAL_FILES_PROJECT with its path as given to
		// the job.
		assertThat(cloneClasses.get(0).getClones()).extracting(ExternalXClone::getProject, ExternalXClone::getUniformPath,
				ExternalXClone::getStartLine, ExternalXClone::getEndLine).containsExactlyInAnyOrder(
						tuple("shop", "Cart.java", 2, 9),
						tuple(ExternalXCloneTrigger.LOCAL_FILES_PROJECT, basket.toString(), 5, 12));
		ExternalXCloneStatus status = index.getStatus();
		assertThat(status.isCompleted()).isTrue();
		assertThat(status.getMessage()).isEqualTo("Detection completed");
		assertThat(status.getTriggerToken()).isEqualTo("token-1");
	}

	/** Assigns the job to the worker as the Scheduler does and returns the completed job. */
	private static JobDescriptor runOnWorker(JobDescriptor job) throws Exception {
		// Numbering starts at 1000 so these jobs follow those the Scheduler assigned, and each job
		// gets its own number.
		job.setSequenceNumber(sequenceNumber++);
		workerIndex.getJobAssignmentAccess().assignJob(workerId, job);
		// This wakes the waiting worker so it reads the assignment at once.
		broker.sendMessage(Worker.WAITING_WORKER_INTERRUPT_MESSAGE, workerId);
		long deadline = System.currentTimeMillis() + 30_000;
		while (System.currentTimeMillis() < deadline) {
			// The list has one entry per given worker id, which stays null while the job runs.
			// Removing the completed job keeps it from being returned again for the next job.
			JobDescriptor result = workerIndex.getJobAssignmentAccess().removeCompletedJobs(List.of(workerId)).get(0);
			if (result != null) {
				return result;
			}
			Thread.sleep(50);
		}
		// The test fails after 30 seconds rather than waiting forever.
		throw new AssertionError("Job not completed: " + job);
	}

	/** Opens the project's storage system. */
	private static SchemaAwareStorageSystem project() throws Exception {
		// The project's storage is opened anew on each call.
		return IndexUtils.openProjectStorageSystem(storage, "shop");
	}
}
