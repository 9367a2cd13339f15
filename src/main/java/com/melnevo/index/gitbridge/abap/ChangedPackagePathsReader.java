package com.melnevo.index.gitbridge.abap;

import com.melnevo.index.gitbridge.GitBridgeException;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Reads the packages whose path changed (renamed or moved packages) from changed_packages.xml: one record per package
 * with its old and new path. Paths are returned as work tree paths (below the sources folder).
 */
public class ChangedPackagePathsReader
		extends AbapExportXmlTableReaderBase<ChangedPackagePathsReader.EChangedPackageFields> {

	/** The old and new paths. */
	private final List<Pair<String, String>> fromToPaths = new ArrayList<>();

	/** Reads the XML. */
	public ChangedPackagePathsReader(String changedPackagesXml) throws GitBridgeException {
		super(changedPackagesXml, EChangedPackageFields.class);
		readRecords();
	}

	/** Returns the old and new work tree paths of the packages; a path may be empty if it is not given. */
	public List<Pair<String, String>> getFromToPathsList() {
		return fromToPaths;
	}

	/** Returns whether any package change is listed. */
	public boolean hasChanges() {
		return !fromToPaths.isEmpty();
	}

	/** {@inheritDoc} */
	@Override
	protected EChangedPackageFields getRecordElement() {
		return EChangedPackageFields.item;
	}

	/** {@inheritDoc} */
	@Override
	protected void processRecord() {
		fromToPaths.add(new Pair<>(toWorkTreePath(getChildText(EChangedPackageFields.OLD_PATH)),
				toWorkTreePath(getChildText(EChangedPackageFields.NEW_PATH))));
	}

	/** Returns the work tree path of the package path (empty for none). */
	private static String toWorkTreePath(String packagePath) {
		if (StringUtils.isEmpty(packagePath)) {
			return "";
		}
		String path = StringUtils.stripSuffix(packagePath.replace('\\', '/'), "/");
		if (path.startsWith(AbapGitImporterUtils.ABAP_SOURCES_PREFIX)) {
			return path;
		}
		return AbapGitImporterUtils.ABAP_SOURCES_PREFIX + StringUtils.stripPrefix(path, "/");
	}

	/** The fields of changed_packages.xml. */
	public enum EChangedPackageFields {
		/** The record element. */
		item,
		/** The path of the package before the change. */
		OLD_PATH,
		/** The path of the package after the change. */
		NEW_PATH
	}
}
