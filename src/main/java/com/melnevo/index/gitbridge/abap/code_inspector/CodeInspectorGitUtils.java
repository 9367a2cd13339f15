package com.melnevo.index.gitbridge.abap.code_inspector;

import org.solmerio.engine.abap.AbapUtils;
import org.solmerio.lib.commons.string.StringUtils;

/** Utility methods for the Code Inspector result files stored next to the ABAP sources in Git. */
public final class CodeInspectorGitUtils {

	/** File name extension of the Code Inspector result files. */
	public static final String CODE_INSPECTOR_FILE_EXTENSION = ".sci";

	/** Utility class. */
	private CodeInspectorGitUtils() {
	}

	/**
	 * Returns the path of the Code Inspector result file of the ABAP source file at the given path: the same path with
	 * the extension ".sci" instead of ".abap".
	 */
	public static String buildCodeInspectorFileName(String abapFilePath) {
		return StringUtils.stripSuffix(abapFilePath, AbapUtils.ABAP_SOURCE_FILE_SUFFIX) + CODE_INSPECTOR_FILE_EXTENSION;
	}
}
