package com.melnevo.index.findings;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.index.resource.BasicTokenElementIndex;
import org.solmerio.engine.index.resource.FileIncludeLookup;
import org.solmerio.engine.index.resource.TokenElementIndex;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.TokenElementInfo;
import org.solmerio.engine.persistence.store.StorageException;

/** Clang-Tidy and Cppcheck share code, this abstract class provides it. */
public abstract class ClangTidyAndCppcheckRunnerBase {

	/** Logger available to subclasses. */
	protected static final Logger LOGGER = LogManager.getLogger();

	/** The token element index used for reading the files to analyze. */
	public final TokenElementIndex tokenElementIndex;
	public final BasicTokenElementIndex basicTokenElementIndex;

	/** The commit the findings from this run should be persisted */
	protected final CommitDescriptor commit;
	/**
	 * Built from the same indexes given to the constructor, so include files are read from the
	 * same data as the main files.
	 */
	private final CppIncludeHandler includeHandler;

	/** Creates a ClangTidyAndCppcheckRunnerBase */
	protected ClangTidyAndCppcheckRunnerBase(BasicTokenElementIndex basicTokenElementIndex,
			FileIncludeLookup fileIncludeLookup, TokenElementIndex tokenElementIndex, CommitDescriptor commit) {
		this.includeHandler = new CppIncludeHandler(tokenElementIndex, basicTokenElementIndex, fileIncludeLookup);
		this.tokenElementIndex = tokenElementIndex;
		this.basicTokenElementIndex = basicTokenElementIndex;
		this.commit = commit;
	}

	/**
	 * Writes the main code files to a dedicated directory. The include files that are necessary by the codefiles are
	 * written as well.
	 */
	protected void writeFiles(List<TokenElementInfo> filesToAnalyze, File codeDirectory,
			HashMap<String, Set<CppIncludeHandler.IncludeFile>> relevantIncludeFilesMap,
			HashMap<String, String> mainFilesMap) throws IOException, StorageException {
		Set<String> addedUniformPaths = new HashSet<>();

		// A uniform path already written, either as a main file or as an include of an earlier
		// file, is not saved again; its map entry then points to the OS specific form of the path
		// and no include files are recorded for it.
		for (TokenElementInfo element : filesToAnalyze) {
			// When there are two codefiles with the same uniformPath,
			// the path of the first one is just used again.
			if (addedUniformPaths.contains(element.getUniformPath())) {
				mainFilesMap.put(element.getUniformPath(), CppFileUtils.makeOsSpecificPath(element.getUniformPath()));
				continue;
			}
			// In all other cases, we need to save the file.
			mainFilesMap.put(element.getUniformPath(), CppFileUtils.saveFile(element, codeDirectory));
			addedUniformPaths.add(element.getUniformPath());
			// The shared set of written paths is passed on so include files written here are
			// skipped by later files, and later main files with the same path reuse them.
			relevantIncludeFilesMap.put(element.getUniformPath(),
					// adding include files:
					includeHandler.writeIncludeFiles(element, codeDirectory, addedUniformPaths, new HashSet<>(),
							CppIncludeHandler.getIncludePaths(element)));
		}
	}

	/**
	 * Runs all jobs over the provided {@link ExecutorService} and watches for jobs that did not finish. This should only
	 * happen in weird edge cases. See the JavaDoc of {@link ExecutorService#invokeAll}.
	 *
	 * @param jobs
	 *            The jobs to execute.
	 * @param jobExecutor
	 *            The {@link ExecutorService} to use for executing the jobs.
	 * @param runnerName
	 *            The name of the executed runner. Is used in the log messages.
	 */
	protected static void executeJobsInParallel(List<Callable<Void>> jobs, ExecutorService jobExecutor,
			String runnerName) {
		// Interruption is only logged and not rethrown, so callers continue with possibly
		// incomplete results and the thread's interrupt flag is not restored.
		try {
			List<Future<Void>> futures = jobExecutor.invokeAll(jobs);
			// invokeAll should return only completed futures; an unfinished one is logged but not
			// waited for or cancelled. Job exceptions stay inside the futures and are not reported
			// here.
			if (futures.stream().anyMatch(future -> !future.isDone())) {
				LOGGER.error("Some " + runnerName
						+ " job was not completed (future was not done). ExecutorService.invokeAll violated it's contract.");
			}
		} catch (InterruptedException e) {
			LOGGER.error("Thread interrupted while running " + runnerName + ". Results might be incomplete.", e);
		}
	}

}
