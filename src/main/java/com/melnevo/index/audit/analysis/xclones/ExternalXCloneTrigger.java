/*
 * Runs one external clone detection job. It reads the project's token elements and the code files
 * found under the parameter's local paths, detects clones over both sets together, and stores in
 * the ExternalXCloneIndex only the clone classes that have clones in both sets. execute drives the
 * steps in order: readLocalFiles feeds detectClones, and each resulting class is converted by
 * toExternalCloneClass with its list position as ID. One status object is shared by all steps and
 * rewritten after each phase. A finally block marks it completed and writes it on success and on
 * failure alike.
 */
package com.melnevo.index.audit.analysis.xclones;

import com.melnevo.index.audit.analysis.xclones.ExternalXCloneClass.ExternalXClone;

import eu.galriro.check.framework.scanner.ELanguage;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.solmerio.engine.commons.util.JsonUtils;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.core.logging.ISolmeRioLogger;
import org.solmerio.engine.index.code_clones.CloneChunkByHashIndex;
import org.solmerio.engine.index.code_clones.CloneChunkByPathIndex;
import org.solmerio.engine.index.code_clones.UnitAwareCloneClassFilter;
import org.solmerio.engine.index.code_clones.align.CloneAstAligner;
import org.solmerio.engine.index.code_clones.constraint.ConstraintList;
import org.solmerio.engine.index.code_clones.constraint.NonOverlappingConstraint;
import org.solmerio.engine.index.code_clones.constraint.SimilarityConstraint;
import org.solmerio.engine.index.code_clones.core.Clone;
import org.solmerio.engine.index.code_clones.core.CloneClass;
import org.solmerio.engine.index.code_clones.detection.CloneChunk;
import org.solmerio.engine.index.code_clones.detection.CloneChunkList;
import org.solmerio.engine.index.code_clones.detection.CloneDetectionResult;
import org.solmerio.engine.index.code_clones.detection.CloneDetector;
import org.solmerio.engine.index.code_clones.report.CollectingCloneClassReporter;
import org.solmerio.engine.index.core.trigger.PrivilegedTriggerBase;
import org.solmerio.engine.index.resource.TokenElementIndex;
import org.solmerio.engine.index.shared.TokenElementInfo;
import org.solmerio.engine.index.util.IndexUtils;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.persistence.store.mem.InMemoryStore;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.digest.MD5Digest;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;

/**
 * Detects clones between the project's code (its content at the head of the default branch) and the code in the
 * local files named by the {@link ExternalXClonesParameter} (the job parameter, as JSON), with the engine's clone
 * detection (chunk indexes, {@link CloneDetector}, unit-aware filtering and alignment as the
 * {@link org.solmerio.engine.index.code_clones.CloneSynchronizer} does it). Only clone classes with clones on both
 * sides are kept. Progress, the final status and the clone classes are written to the {@link ExternalXCloneIndex}.
 */
public class ExternalXCloneTrigger extends PrivilegedTriggerBase {

	/**
	 * The project name given to clones in local files; it is the marker under which the element comparison service
	 * reads local files.
	 */
	public static final String LOCAL_FILES_PROJECT = "_local_";

	/** The chunk length of the clone chunk indexes (as used by the clone detection without gaps). */
	private static final int CHUNK_LENGTH = 5;

	/** {@inheritDoc} */
	@Override
	public void execute() throws SolmeRioException {
		SchemaAwareStorageSystem projectStorageSystem = IndexUtils.openProjectStorageSystem(rootStorageSystemProvider,
				jobDescriptor.getProjectName());
		ExternalXCloneIndex index = projectStorageSystem.openProjectIndex(ExternalXCloneIndex.class, null);
		ExternalXClonesParameter parameter = JsonUtils.deserializeFromJson(jobDescriptor.getParameter(),
				ExternalXClonesParameter.class);
		// The status is written before the try block so that readers see the job has started. The
		// same object is then changed and written again, so the trigger token stays attached to
		// every update.
		ExternalXCloneStatus status = new ExternalXCloneStatus("Reading files");
		status.setTriggerToken(parameter.getTriggerToken());
		index.updateStatus(status);

		try {
			TokenElementIndex contentIndex = IndexUtils.openTokenElementIndex(projectStorageSystem,
					HistoryAccessOption.readHead(getDefaultBranchName()));
			List<TokenElementInfo> projectElements = new ArrayList<>(
					contentIndex.getValues(contentIndex.getAllKeys()));
			// Null entries are removed because later steps call getUniformPath on every element.
			projectElements.removeIf(element -> element == null);
			List<TokenElementInfo> externalElements = readLocalFiles(parameter.getPaths());

			status.setMessage("Detecting clones");
			status.setDetails(projectElements.size() + " project files", externalElements.size() + " other files");
			index.updateStatus(status);
			List<CloneClass> cloneClasses = detectClones(projectElements, externalElements,
					parameter.getMinCloneLength());

			// Earlier results are cleared first so that classes from this run never mix with those
			// of a previous run. IDs are list positions: three classes get IDs 0, 1 and 2.
			index.clearClones();
			for (int i = 0; i < cloneClasses.size(); i++) {
				index.addCloneClass(toExternalCloneClass(i, cloneClasses.get(i), projectElements));
			}
			status.setMessage("Detection completed");
			status.setDetails(cloneClasses.size() + " clone classes found");
		} catch (SolmeRioException | IOException | RuntimeException e) {
			status.setMessage("Detection failed");
			status.setDetails(String.valueOf(e.getMessage()));
			throw new SolmeRioException("External clone detection failed: " + e.getMessage(), e);
		} finally {
			// This runs after both the try and the catch branch, so the stored status always ends
			// completed and carries the message set by whichever branch ran.
			status.setCompleted();
			index.updateStatus(status);
		}
	}

	/** Reads the code files (those of a known language) in the given files or directories. */
	private static List<TokenElementInfo> readLocalFiles(List<String> paths) throws IOException {
		List<TokenElementInfo> elements = new ArrayList<>();
		for (String path : paths) {
			List<Path> files;
			// Files.walk on a regular file yields just that file, so each path may name a single
			// file or a directory. The stream is closed to release directory handles, and sorting
			// gives a stable element order.
			try (Stream<Path> walk = Files.walk(Paths.get(path))) {
				files = walk.filter(Files::isRegularFile).sorted().collect(Collectors.toList());
			}
			for (Path file : files) {
				String filePath = file.toString();
				// Files whose language fromPath does not recognize give null and are skipped, so
				// non-code files under a directory are ignored.
				ELanguage language = ELanguage.fromPath(filePath);
				if (language != null) {
					elements.add(TokenElementInfo.createWithLocalPreprocessing(filePath, language,
							FileSystemUtils.readFileUTF8(file.toFile())));
				}
			}
		}
		return elements;
	}

	/**
	 * Detects the clone classes (of at least the given length) that have clones in both the project's and the other
	 * elements.
	 */
	private List<CloneClass> detectClones(List<TokenElementInfo> projectElements,
			List<TokenElementInfo> externalElements, int minLength) throws SolmeRioException {
		// Project and local elements share one in-memory chunk index so that chunks of local files
		// can match project chunks. Insertion uses the same CHUNK_LENGTH that the index is set to.
		List<TokenElementInfo> allElements = new ArrayList<>(projectElements);
		allElements.addAll(externalElements);
		CloneChunkByPathIndex byPathIndex = new CloneChunkByPathIndex(new InMemoryStore());
		byPathIndex.setChunkLength(CHUNK_LENGTH);
		byPathIndex.insertFiles(allElements, CHUNK_LENGTH);
		CloneChunkByHashIndex byHashIndex = new CloneChunkByHashIndex(new InMemoryStore());
		// The hash index is filled by grouping every chunk of every element by its hash. Keys and
		// chunk lists are passed as two parallel lists in the same order: hashes [h1, h2] go with
		// [chunks of h1, chunks of h2].
		Map<MD5Digest, List<CloneChunk>> chunksByHash = byPathIndex.getChunksForElements(paths(allElements)).stream()
				.flatMap(CloneChunkList::stream).collect(Collectors.groupingBy(CloneChunk::getChunkHash));
		List<MD5Digest> hashes = new ArrayList<>(chunksByHash.keySet());
		byHashIndex.insertChunksByHash(hashes, hashes.stream().map(chunksByHash::get).collect(Collectors.toList()));

		CollectingCloneClassReporter collector = new CollectingCloneClassReporter();
		List<String> projectPaths = paths(projectElements);
		// Only project paths are passed as the starting points of detection.
		new CloneDetector(byPathIndex, byHashIndex).reportClones(projectPaths, collector, minLength, false);

		// The filter loads elements through this in-memory index, keyed by uniform path. It holds
		// local elements as well as project elements, since local files are not in the project's
		// content index.
		TokenElementIndex elementIndex = new TokenElementIndex(new InMemoryStore());
		PairList<String, TokenElementInfo> entries = new PairList<>();
		allElements.forEach(element -> entries.add(element.getUniformPath(), element));
		elementIndex.setValues(entries);
		Set<String> projectPathSet = new HashSet<>(projectPaths);
		ConstraintList constraints = new ConstraintList();
		constraints.add(new NonOverlappingConstraint());
		constraints.add(new SimilarityConstraint());
		// Each clone is mapped to whether its path is a project path, and a class passes only if
		// both values occur. For example, clones in project, local, local give {true, false}, a
		// count of 2, and the class is kept; clones only in project files give a count of 1, and
		// the class is dropped.
		constraints.add(cloneClass -> cloneClass.getClones().stream().map(Clone::getUniformPath)
				.map(projectPathSet::contains).distinct().count() == 2);
		CloneDetectionResult result = new CloneDetectionResult();
		UnitAwareCloneClassFilter filter = new UnitAwareCloneClassFilter(minLength, constraints, elementIndex,
				(ISolmeRioLogger) getLogger(), result);
		// Filtering must come before insertElements, because the inserted elements are the ones
		// the filter loaded. Alignment then runs on the result with those elements present.
		result.replaceClones(filter.filterCloneClasses(collector.getCloneClasses(), projectPaths));
		result.insertElements(filter.getLoadedElements());
		new CloneAstAligner(minLength).performAlignment(result);
		return result.getCloneClasses();
	}

	/** Returns the uniform paths of the elements. */
	private static List<String> paths(Collection<TokenElementInfo> elements) {
		return elements.stream().map(TokenElementInfo::getUniformPath).collect(Collectors.toList());
	}

	/** Converts a detected clone class into the stored form. */
	private ExternalXCloneClass toExternalCloneClass(int id, CloneClass cloneClass,
			List<TokenElementInfo> projectElements) {
		// A clone is attributed to the job's project if its path is a project path, and to
		// LOCAL_FILES_PROJECT otherwise.
		Set<String> projectPaths = new HashSet<>(paths(projectElements));
		List<ExternalXClone> clones = new ArrayList<>();
		for (Clone clone : cloneClass.getClones()) {
			String project = LOCAL_FILES_PROJECT;
			if (projectPaths.contains(clone.getUniformPath())) {
				project = jobDescriptor.getProjectName();
			}
			clones.add(new ExternalXClone(project, clone.getUniformPath(), clone.getLocation().getRawStartLine(),
					clone.getLocation().getRawEndLine()));
		}
		return new ExternalXCloneClass(id, clones);
	}

	/** {@inheritDoc} */
	@Override
	public Set<String> getReadStores() {
		// Only the content index is declared as read; the local files are read straight from disk
		// and are not a store.
		return Set.of(TokenElementIndex.INDEX_NAME);
	}

	/** {@inheritDoc} */
	@Override
	public Set<String> getWriteStores() {
		// Both the status updates and the clone classes go to this single index.
		return Set.of(ExternalXCloneIndex.INDEX_NAME);
	}
}
