package eu.galriro.clang;

/** libclang's {@code CXChildVisitResult}: how a visit goes on after an {@link IClangCursorVisitor} visited a cursor. */
public enum CXChildVisitResult {

	/** Stops the visit. */
	CXChildVisit_Break(0),

	/** Goes on with the next sibling, without visiting the children. */
	CXChildVisit_Continue(1),

	/** Goes on with the children. */
	CXChildVisit_Recurse(2);

	/** The value in libclang. */
	private final int swigValue;

	CXChildVisitResult(int swigValue) {
		this.swigValue = swigValue;
	}

	/** Returns the value in libclang. */
	public int swigValue() {
		return swigValue;
	}
}
