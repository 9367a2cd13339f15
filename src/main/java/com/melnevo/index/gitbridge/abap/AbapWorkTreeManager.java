package com.melnevo.index.gitbridge.abap;

import com.melnevo.index.gitbridge.GitBridgeException;
import com.melnevo.index.gitbridge.ZipToGitImporter;
import com.melnevo.index.gitbridge.abap.code_inspector.CodeInspectorGitUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipFile;

import org.solmerio.engine.abap.AbapUtils;
import org.solmerio.engine.abap.EAbapObjectType;
import org.solmerio.engine.abap.UniqueAbapElementName;
import org.solmerio.engine.resource.util.UniformPathUtils;
import org.solmerio.lib.commons.logging.ILogger;

/**
 * Strategy object. Manages work tree for ABAP artifacts while writing to
 * melnevo git. Will maintain a map to be able to delete
 * from or move inside gitWorkTree.
 * 
 * 
 */
public class AbapWorkTreeManager {

	/**
	 * Map name to file for resolving relative paths and later use
	 * work tree output for code inspector tool
	 */
	private final Map<UniqueAbapElementName, String> workTreeMap = new HashMap<>();

	/** Strategy object, aka zip importer */
	private final ZipToGitImporter zipImporter;

	/** Logger for warnings and errors during work tree operations */
	private ILogger logger;

	/**
	 * Will create the elementMap by scanning the file system
	 * 
	 * @throws GitBridgeException
	 *             if map cannot be built from scanning the tree
	 */
	public AbapWorkTreeManager(ZipToGitImporter zipImporter, ILogger logger) throws GitBridgeException {
		this.zipImporter = zipImporter;
		this.logger = logger;
		// Builds the full map at construction, so a work tree holding one element in two places
		// fails here.
		updateWorkTreeMap(null);
	}

	/**
	 * Update work tree map by traversing the file tree. If subPath is null,
	 * all abap objects are collected. If subPath is specified, only elements
	 * contained by subPath are updated in map.
	 */
	private void updateWorkTreeMap(String subPath) throws GitBridgeException {
		String pattern = "**.abap";

		if (subPath == null) {
			workTreeMap.clear();
		} else {
			// Restricting the glob to subPath refreshes only moved entries; entries outside it are
			// kept, and stale keys under it are overwritten, not removed.
			pattern = UniformPathUtils.cleanPath(UniformPathUtils.concatenate(subPath, pattern));
		}

		for (String path : zipImporter.findPathsInWorkTree(pattern)) {
			UniqueAbapElementName name = AbapUtils.createElementNameFromPath(path);

			// Duplicates are fatal only on a full scan; on a partial scan an element may
			// legitimately already map to its old location and is replaced.
			if (subPath == null && workTreeMap.containsKey(name)) {
				throw new GitBridgeException("Multiple locations in work tree for " + name + ": " + path + " , "
						+ workTreeMap.get(name));
			}

			workTreeMap.put(name, path);
		}
	}

	/** Extract ZipFile to Worktree and update workTreeMap accordingly */
	public List<String> extractZipAndUpdateWorkTreeMap(ZipFile zip) throws GitBridgeException {
		List<String> pathsOfModifiedElements = zipImporter.extractZipToWorkTree(zip, AbapGitImporterUtils.ABAP_SOURCES_PREFIX);
		List<String> movedFilesToDelte = new ArrayList<>();

		for (String path : pathsOfModifiedElements) {
			UniqueAbapElementName element = AbapUtils.createElementNameFromPath(path);

			String oldPath = workTreeMap.get(element);
			// A changed path for an element already in the map means the zip relocated it without
			// a recorded move, so the old file is deleted to keep one location per element.
			if (oldPath != null && !oldPath.equals(path)) {
				movedFilesToDelte.add(oldPath);
				logger.warn("Moved " + element + " from '" + oldPath + "' to new location at '" + path
						+ ", but no move was recored in moved.xml.");
			}

			workTreeMap.put(element, path);
		}
		delete(movedFilesToDelte, "move");
		return pathsOfModifiedElements;
	}

	/**
	 * Get work tree pathes for changed elements. Used for the reduced input
	 * variant of code inspector tool
	 */
	public List<String> getWorkTreePaths(List<UniqueAbapElementName> elements) {
		List<String> paths = new ArrayList<>();

		for (UniqueAbapElementName element : elements) {
			String path = workTreeMap.get(element);

			if (path == null) {
				logger.warn("ABAP element " + element + " not found in worktree, ignored.");
			} else {
				paths.add(path);
			}
		}

		return paths;
	}

	/** Delete given elementsToDelete from work tree */
	public boolean removeElementsFromWorkTree(List<UniqueAbapElementName> elementsToDelete) throws GitBridgeException {
		List<String> filesToDelete = new ArrayList<>();

		for (UniqueAbapElementName elementToDelete : elementsToDelete) {
			// A deletion reported as TABL may exist in the work tree as STRU; the STRU name is
			// tried only when no TABL entry is present.
			if (elementToDelete.getObjectType() == EAbapObjectType.TABL && !workTreeMap.containsKey(elementToDelete)) {
				elementToDelete = new UniqueAbapElementName(elementToDelete.getObjectName(), EAbapObjectType.STRU);
			}

			String file = workTreeMap.remove(elementToDelete);
			if (file != null) {
				filesToDelete.add(file);
			} else {
				logger.warn("Element " + elementToDelete
						+ ", which should be deleted, was not found in the work tree. Melnevo repository may be out of sync with ABAP repository. Synchronize by performing a full export.");
			}
		}
		return delete(filesToDelete, "delete");
	}

	/**
	 * Moves one element's file and its Code Inspector file; elements absent from the map,
	 * including the STRU fallback, are silently ignored.
	 */
	public void moveElement(ElementMove move, UniqueAbapElementName element) throws GitBridgeException {
		String sourcePath = workTreeMap.get(element);

		if (element.getObjectType() == EAbapObjectType.TABL && sourcePath == null) {
			sourcePath = workTreeMap.get(new UniqueAbapElementName(element.getObjectName(), EAbapObjectType.STRU));
		}
		if (sourcePath == null) {
			// Elements not present in the work tree are skipped.
			return;
		}
		String destinationPath = move.buildDestinationPath(sourcePath);

		move(sourcePath, destinationPath);

		// The map is keyed by the requested element even when the file was found under the STRU
		// name, so the STRU key keeps pointing at the old path.
		workTreeMap.put(element, destinationPath);
	}

	/** Move Path from {@code sourcePath} to {@code destinationPath} and fill work tree map. */
	public void movePath(String sourcePath, String destinationPath) throws GitBridgeException {
		// A single file moves together with its Code Inspector file; a directory is moved as a
		// whole, then its subtree is rescanned into the map.
		if (zipImporter.isFile(sourcePath)) {
			move(sourcePath, destinationPath);
		} else {
			zipImporter.move(sourcePath, destinationPath, false);
		}
		updateWorkTreeMap(destinationPath);
	}

	/**
	 * Discards the map and rebuilds it from a full work tree scan, e.g. after the tree was changed
	 * outside this manager.
	 */
	public void reset() throws GitBridgeException {
		updateWorkTreeMap(null);
	}

	/** @return all elements from work tree that are included according to the given filter. */
	public Set<UniqueAbapElementName> getElementsFromWorkTree(IWorkTreeFilter filter) throws GitBridgeException {
		Set<UniqueAbapElementName> includes = new HashSet<>();
		for (Map.Entry<UniqueAbapElementName, String> workTreeEntry : workTreeMap.entrySet()) {
			UniqueAbapElementName element = workTreeEntry.getKey();
			String path = workTreeEntry.getValue();
			if (filter.isIncluded(element, path)) {
				includes.add(element);
			}
		}
		return includes;
	}

	/**
	 * @return true, if at least one file was deleted
	 */
	private boolean delete(List<String> abapFileNames, String operationForLogMessage) throws GitBridgeException {
		// we don't recurse on this, paths are complete
		List<String> undeletedAbapFiles = zipImporter.delete(abapFileNames, false);
		if (!undeletedAbapFiles.isEmpty()) {
			logger.error("Could not delete file " + undeletedAbapFiles + " during " + operationForLogMessage
					+ " operation");
		}

		List<String> sciFilesToDelete = new ArrayList<>();
		for (String abapFileName : abapFileNames) {
			sciFilesToDelete.add(CodeInspectorGitUtils.buildCodeInspectorFileName(abapFileName));
		}

		try {
			List<String> undeleteSciFiles = zipImporter.delete(sciFilesToDelete, true);
			if (!undeleteSciFiles.isEmpty()) {
				logger.warn("Code Inspector Files " + undeleteSciFiles
						+ " could not be deleted, as no such files exist.");
			}
		} catch (GitBridgeException e) {
			logger.error("Error when deleting Code Inspector files", e);
		}

		// Counts deleted files as requested minus undeleted; an empty list yields false.
		return abapFileNames.size() > undeletedAbapFiles.size();
	}

	private void move(String sourceAbapFileName, String targetAbapFileName) throws GitBridgeException {
		zipImporter.move(sourceAbapFileName, targetAbapFileName, false);
		String sourceSciFileName = CodeInspectorGitUtils.buildCodeInspectorFileName(sourceAbapFileName);
		String targetSciFileName = CodeInspectorGitUtils.buildCodeInspectorFileName(targetAbapFileName);
		try {
			zipImporter.move(sourceSciFileName, targetSciFileName, true);
		} catch (GitBridgeException e) {
			// .sci artifact could have been missing, since it is only generated by the code inspector tool
			// So the error is only logged
			logger.error("Error when move Code Inspector file " + sourceSciFileName + " to " + targetSciFileName, e);
		}
	}
}
