package com.melnevo.index.simulink.tracing;

import eu.galriro.check.framework.scanner.IToken;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.solmerio.engine.commons.SolmeRioProcessorBase;
import org.solmerio.engine.core.core.ASolmeRioAttribute;
import org.solmerio.engine.core.core.ASolmeRioFieldParameter;
import org.solmerio.engine.core.core.ASolmeRioParameter;
import org.solmerio.engine.core.core.ASolmeRioProcessor;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.core.KeyDelta;
import org.solmerio.engine.index.resource.TokenElementIndex;
import org.solmerio.engine.index.shared.TokenElementInfo;
import org.solmerio.engine.resource.util.UniformPathUtils;
import org.solmerio.engine.text.comments.utils.CommentUtils;
import org.solmerio.lib.commons.collections.PairList;

/**
 * Fills the {@link TracelinkAbbreviationIndex} from the system hierarchy that code generated from a Simulink model
 * lists in its comments (e.g. <code>'&lt;S2&gt;' : 'demo/Sub'</code>, <code>'&lt;Root&gt;' : 'demo'</code>): each
 * abbreviation is stored under the model's name (the first segment of its expanded path) with its expanded path.
 */
@ASolmeRioProcessor(description = "Updates the Tracelink abbreviations from the system hierarchy comments of generated code.")
public class TracelinkAbbreviationSynchronizer extends SolmeRioProcessorBase {

	/** Pattern of a system hierarchy entry: the abbreviation and its expanded path. */
	private static final Pattern HIERARCHY_ENTRY_PATTERN = Pattern.compile("'<([ A-Za-z0-9_-]+)>'\\s*:\\s*'([^']+)'");

	/** The index to write to. */
	@ASolmeRioFieldParameter(parameter = TracelinkAbbreviationIndex.INDEX_NAME, attribute = "rw-index", description = "Index containing the Tracelink abbreviations.")
	public TracelinkAbbreviationIndex abbreviationIndex;

	/** Content index. */
	private TokenElementIndex contentIndex;

	/** Delta for the content store. */
	private KeyDelta contentDelta;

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
		PairList<String, String> abbreviations = new PairList<>();
		for (TokenElementInfo element : contentIndex.getValues(contentDelta.getAddedOrChangedKeysAsStrings())) {
			if (element == null) {
				continue;
			}
			for (IToken comment : CommentUtils.getCommentTokens(element.getTokens())) {
				Matcher matcher = HIERARCHY_ENTRY_PATTERN.matcher(comment.getText());
				while (matcher.find()) {
					String expandedPath = matcher.group(2);
					abbreviations.add(UniformPathUtils.concatenate(UniformPathUtils.extractProject(expandedPath),
							matcher.group(1)), expandedPath);
				}
			}
		}
		abbreviationIndex.setValues(abbreviations);
		return null;
	}
}
