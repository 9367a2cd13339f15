package org.solmerio.lib.simulink.builder;

/** Settings for {@link SimulinkModelBuilder#buildModel(ModelBuildingParameters)}. */
public class ModelBuildingParameters {

	/**
	 * Whether the encoding of a text (.mdl) model is taken from its "SavedCharacterEncoding"
	 * (falling back to UTF-8, or windows-1252 for bytes that are no UTF-8) instead of reading it
	 * as UTF-8.
	 */
	private boolean guessMdlEncoding = false;

	/** Whether lines lacking a source or a destination block are kept in the model. */
	private boolean preserveUnconnectedLines = false;

	/** @see #guessMdlEncoding */
	public boolean isGuessMdlEncoding() {
		return guessMdlEncoding;
	}

	/** @see #guessMdlEncoding */
	public ModelBuildingParameters setGuessMdlEncoding(boolean guessMdlEncoding) {
		this.guessMdlEncoding = guessMdlEncoding;
		return this;
	}

	/** @see #preserveUnconnectedLines */
	public boolean isPreserveUnconnectedLines() {
		return preserveUnconnectedLines;
	}

	/** @see #preserveUnconnectedLines */
	public ModelBuildingParameters setPreserveUnconnectedLines(boolean preserveUnconnectedLines) {
		this.preserveUnconnectedLines = preserveUnconnectedLines;
		return this;
	}
}
