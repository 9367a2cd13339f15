package com.melnevo.index.testgap.abap;

import com.melnevo.index.testgap.MethodLocation;

import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.solmerio.engine.testgap.analysis.feature.abap.ScovIdFeature;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.solmerio.engine.abap.AbapUtils;
import org.solmerio.engine.abap.ParsedAbapElementPath;
import org.solmerio.engine.commons.SolmeRioProcessorBase;
import org.solmerio.engine.core.core.ASolmeRioAttribute;
import org.solmerio.engine.core.core.ASolmeRioFieldParameter;
import org.solmerio.engine.core.core.ASolmeRioParameter;
import org.solmerio.engine.core.core.ASolmeRioProcessor;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.core.logging.ISolmeRioLogger;
import org.solmerio.engine.index.core.KeyDelta;
import org.solmerio.engine.index.resource.TokenElementIndex;
import org.solmerio.engine.index.shared.TokenElementInfo;
import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.collections.SetMap;
import org.solmerio.lib.commons.region.OffsetBasedRegion;

/**
 * Maps the methods (methods, forms, function modules, modules and event blocks) of the ABAP code to the SCOV ids
 * that SAP coverage reports name them by, in the {@link AbapScovMethodMappingIndex}.
 *
 * A SCOV id names the ABAP object (the program, class or function group) in which a method runs; a method in an
 * include runs in each object that includes it, so it is mapped under the name of its own file and of each of its
 * (transitive) includers, as the {@link AbapIncludeIndex} holds them. The mappings of an object are replaced as a
 * whole whenever one of its files changes.
 */
@ASolmeRioProcessor(description = "Updates the mapping of SCOV ids to ABAP methods when source code has changed.")
public class AbapMethodMappingSynchronizer extends SolmeRioProcessorBase {

	/** Content index. */
	private TokenElementIndex contentIndex;

	/** Delta for the content store. */
	private KeyDelta contentDelta;

	/** The include relations between the ABAP files. */
	@ASolmeRioFieldParameter(parameter = AbapIncludeIndex.INDEX_NAME, attribute = "r-index", description = "Index containing include relations.")
	public AbapIncludeIndex includeIndex;

	/** The index to write to. */
	@ASolmeRioFieldParameter(parameter = AbapScovMethodMappingIndex.INDEX_NAME, attribute = "rw-index", description = "Index containing the SCOV id to method mappings.")
	public AbapScovMethodMappingIndex mappingIndex;

	/** Store the content store and delta store. */
	@ASolmeRioParameter(name = "content", minOccurrences = 1, maxOccurrences = 1, description = "Index containing element content.")
	public void setContentStoreAndDelta(
			@ASolmeRioAttribute(name = "r-index", description = "The current content index.") TokenElementIndex index,
			@ASolmeRioAttribute(name = "delta", description = "The delta.") KeyDelta delta) {
		this.contentIndex = index;
		this.contentDelta = delta;
	}

	/** {@inheritDoc} */
	@Override
	public Void process() throws SolmeRioException {
		// Deleted files count as well: the objects of their name lose their methods.
		Set<String> paths = new HashSet<>(contentDelta.getAddedOrChangedKeysAsStrings());
		paths.addAll(contentDelta.getDeletedKeysAsStrings());
		paths.removeIf(path -> !path.endsWith(AbapUtils.ABAP_SOURCE_FILE_SUFFIX));
		updateObjects(paths, contentIndex, includeIndex, mappingIndex, getLogger());
		return null;
	}

	/**
	 * Replaces the mappings of the objects that the given files belong to (their own and their includers' objects)
	 * with the mappings of the methods that these objects now contain.
	 */
	static void updateObjects(Collection<String> paths, TokenElementIndex contentIndex, AbapIncludeIndex includeIndex,
			AbapScovMethodMappingIndex mappingIndex, ISolmeRioLogger logger) throws SolmeRioException {
		Set<String> objectNames = new HashSet<>();
		for (String path : paths) {
			addObjectName(path, objectNames, logger);
			for (String includer : includeIndex.getInboundTransitive(path)) {
				addObjectName(includer, objectNames, logger);
			}
		}
		if (objectNames.isEmpty()) {
			return;
		}

		// An object consists of all files of its name (e.g. the includes of a class) and the files they include.
		ListMap<String, String> filesByObject = new ListMap<>();
		for (String path : contentIndex.getAllKeys()) {
			if (path.endsWith(AbapUtils.ABAP_SOURCE_FILE_SUFFIX)) {
				String objectName = getObjectName(path, logger);
				if (objectNames.contains(objectName)) {
					filesByObject.add(objectName, path);
				}
			}
		}

		for (String objectName : objectNames) {
			mappingIndex.removeMappingsByObjectName(objectName);
			SetMap<ScovIdFeature, MethodLocation> mappings = new SetMap<>();
			for (String root : filesByObject.getCollectionOrEmpty(objectName)) {
				Set<String> files = new HashSet<>(includeIndex.getOutboundTransitive(root));
				files.add(root);
				for (String file : files) {
					addMappings(objectName, contentIndex.getValue(file), mappings);
				}
			}
			mappingIndex.putMappings(mappings);
		}
	}

	/** Adds the SCOV ids of the methods of the given file (if it is ABAP) under the given object name. */
	private static void addMappings(String objectName, TokenElementInfo element,
			SetMap<ScovIdFeature, MethodLocation> mappings) throws SolmeRioException {
		if (element == null || element.getLanguage() != ELanguage.ABAP) {
			return;
		}
		// Method declarations (METHODS) have no body that a SCOV trace could cover.
		List<ShallowEntity> methods = new ArrayList<>();
		ShallowEntity.traverse(element.getRawShallowEntities(), entity -> {
			if (entity.getType() != EShallowEntityType.METHOD) {
				return true;
			}
			if (!entity.getSubtype().equals("method declaration")) {
				methods.add(entity);
			}
			return false;
		});
		for (ShallowEntity method : methods) {
			mappings.add(ScovIdFeature.createFrom(objectName, method), new MethodLocation(element.getUniformPath(),
					new OffsetBasedRegion(method.getStartOffset(), method.getEndOffset())));
		}
	}

	/** Adds the SCOV name of the object of the given file; files outside the ABAP object layout have none. */
	private static void addObjectName(String path, Set<String> objectNames, ISolmeRioLogger logger) {
		String objectName = getObjectName(path, logger);
		if (objectName != null) {
			objectNames.add(objectName);
		}
	}

	/**
	 * Returns the name of the object of the given file as SCOV names it (e.g. the function group of a function
	 * module), or <code>null</code> if the path is no ABAP element path.
	 */
	private static String getObjectName(String path, ISolmeRioLogger logger) {
		try {
			return AbapUtils.formatNameForSCOV(new ParsedAbapElementPath(path, false));
		} catch (SolmeRioException e) {
			logger.debug("No ABAP object for " + path + ": " + e.getMessage());
			return null;
		}
	}
}
