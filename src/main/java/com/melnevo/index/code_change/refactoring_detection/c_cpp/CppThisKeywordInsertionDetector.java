/*
 * Adapts the this-keyword insertion detector to C/C++ by giving <POINTERTO> as the token pattern
 * appended after this.
 */
package com.melnevo.index.code_change.refactoring_detection.c_cpp;

import com.melnevo.index.code_change.refactoring_detection.java.ThisKeywordInsertionDetector;

/**
 * {@link ThisKeywordInsertionDetector} for C/C++.
 */
public class CppThisKeywordInsertionDetector extends ThisKeywordInsertionDetector {

	@Override
	protected String getThisAppendix() {
		return "<POINTERTO>";
	}

}
