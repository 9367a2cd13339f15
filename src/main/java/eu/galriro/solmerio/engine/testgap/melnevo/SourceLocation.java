package eu.galriro.solmerio.engine.testgap.melnevo;

import java.io.Serializable;

import org.solmerio.lib.commons.region.LineBasedRegion;

/** Represents an approximate location of a method inside a source file */
public class SourceLocation implements Serializable {
	/**
	 * Instances are Serializable, so the region stored below must be serializable as well.
	 */
	private static final long serialVersionUID = 1L;
	private final LineBasedRegion region;
	private final String uniformPath;

	/** Constructor */
	public SourceLocation(LineBasedRegion region, String sourceFile) {
		this.region = region;
		// The given source file is stored unchanged as the uniform path.
		this.uniformPath = sourceFile;
	}

	/** Returns the textual region of the location */
	public LineBasedRegion getRegion() {
		return region;
	}

	/** Returns the uniform path of the source file */
	public String getUniformPath() {
		return uniformPath;
	}
}
