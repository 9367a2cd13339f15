package com.melnevo.service.findings.refactoring;

/** Thrown if a range of statements cannot be analyzed as extract-method candidate. */
public class RefactoringAnalysisException extends Exception {

	/** Version for serialization. */
	private static final long serialVersionUID = 1L;

	/** Constructor. */
	public RefactoringAnalysisException(String message) {
		super(message);
	}
}
