package com.melnevo.index.testgap.javascript;

import eu.galriro.solmerio.engine.testgap.scope.traces.javascript.JavaScriptSourceMap;

import java.util.List;

import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.SerializationBasedValueIndexBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Keeps track of where {@link JavaScriptSourceMap}s of an App with an specific
 * version are.
 * 
 */
@Index(name = JavaScriptSourceMappingIndex.INDEX_NAME, options = { EStorageOption.BRANCHED, EStorageOption.BACKUP,
		EStorageOption.COMPRESSED, EStorageOption.NO_ROLLBACK })
public class JavaScriptSourceMappingIndex extends SerializationBasedValueIndexBase<JavaScriptSourceMap>
		implements IProjectIndex {

	/** Name of the index for discovery. */
	public static final String INDEX_NAME = "javascript-source-mappings";

	/** Constructor. */
	public JavaScriptSourceMappingIndex(IStore index) {
		super(index);
	}

	/**
	 * Gets the Map for the specified app version within a given generated js file.
	 */
	public JavaScriptSourceMap getSourceMap(String appVersion, String generatedFileName) throws StorageException {
		// Returns null if nothing is stored for this version and file pair.
		return getValue(createKey(appVersion, generatedFileName));
	}

	/**
	 * Gets the Maps for the specified app version for all generated js files
	 * provided as list align to the input.
	 */
	public List<JavaScriptSourceMap> getSourceMaps(String appVersion,
			List<String> generatedFileNames) throws StorageException {
		// The result list is aligned with generatedFileNames, one entry per name in the same
		// order.
		return getValues(CollectionUtils.map(generatedFileNames,
				generatedFileName -> createKey(appVersion, generatedFileName)));
	}

	private static String createKey(String appVersion, String generatedFileName) {
		// The app version is case-sensitive here, unlike the lower-cased assembly names in the
		// .NET index.
		return appVersion + "#!#" + generatedFileName;
	}

	/**
	 * {@link JavaScriptSourceMap} is mapped to the given appVersion in the index.
	 * <p>
	 * If a value already exists, the new one is used.
	 */
	public void putMapping(String appVersion, String generatedFileName, JavaScriptSourceMap sourceMap)
			throws StorageException {
		// Overwrites any existing map for this version and file without a warning.
		setValue(createKey(appVersion, generatedFileName), sourceMap);

	}

	/**
	 * Removes all Source Maps that contain the specified app version
	 * 
	 */
	public void clearApplicationVersionSourceMaps(String appVersion) throws StorageException {
		// The separator is part of the prefix, so version "1.0" does not also remove the maps of
		// "1.0.1".
		store.removeByPrefix(StringUtils.stringToBytes(appVersion + "#!#"));
	}

}
