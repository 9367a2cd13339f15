package com.melnevo.index.simulink.tracing;

import java.util.Optional;

import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.StringIndex;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.resource.util.UniformPathUtils;

/**
 * Index for mappings of Tracelink abbreviations to the expanded paths of
 * Simulink model elements.
 */
@Index(name = TracelinkAbbreviationIndex.INDEX_NAME, options = { EStorageOption.BRANCHED })
public class TracelinkAbbreviationIndex extends StringIndex implements IProjectIndex {

	/** The basic name for this index. */
	public static final String INDEX_NAME = "simulink-tracelink-abbr";

	public TracelinkAbbreviationIndex(IStore store) {
		super(store);
	}

	/**
	 * Replaces a Simulink abbreviation in a tracelink of a given model with an
	 * expanded path.
	 * 
	 * @param tracelink    tracelink text containing an abbreviation.
	 * @param modelName    Simulink model name. Tracelink abbreviations are looked
	 *                     up per model.
	 * @param abbreviation tracelink abbreviation, that we want to replace.
	 * @return Returns the expanded tracelink text, or an empty optional if the
	 *         abbreviation is unknown.
	 */
	public Optional<String> replaceAbbreviation(String tracelink, String modelName, String abbreviation)
			throws StorageException {
		// Abbreviations are stored per model under the key "modelName/abbreviation", so the same
		// abbreviation may expand differently in different models.
		String abbreviationPath = UniformPathUtils.concatenate(modelName, abbreviation);
		String abbreviationResolved = getValue(abbreviationPath);
		if (abbreviationResolved == null) {
			return Optional.empty();
		}
		// Every occurrence of the tag in the link is replaced, not only the first one.
		return Optional.of(tracelink.replace(generateAbbreviationTag(abbreviation), abbreviationResolved));
	}

	/**
	 * Generates a tag to extract an abbreviation name in Tracelink comments.
	 */
	private static String generateAbbreviationTag(String abbreviation) {
		// This must match the angle-bracket form that CODE_LINK_PATTERN accepts in comments.
		return "<" + abbreviation + ">";
	}
}
