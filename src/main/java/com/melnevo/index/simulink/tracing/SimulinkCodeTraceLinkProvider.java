package com.melnevo.index.simulink.tracing;

import java.util.Optional;
import java.util.regex.Matcher;

import org.solmerio.engine.commons.findings.location.ElementLocation;
import org.solmerio.engine.index.resource.FormattedTokenElementInfo;
import org.solmerio.engine.index.resource.FormattedTokenElementInfo.CommentPartLink;
import org.solmerio.engine.index.resource.SimulinkModelInfoIndex;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.service.resource.TokenElementService;
import org.solmerio.lib.commons.logging.ILogger;

/**
 * Links the trace comments of code generated from a Simulink model (e.g.
 * <code>'&lt;S2&gt;/Gain'</code>) to the model elements they name. The model of a file is found
 * from its name or comments (see {@link SimulinkGeneratorTracingUtils}); abbreviated paths are
 * expanded with the {@link TracelinkAbbreviationIndex} and looked up in the
 * {@link SimulinkModelInfoIndex}. A trace that names no known element links to the model.
 */
public class SimulinkCodeTraceLinkProvider implements TokenElementService.ICodeLinkProvider {

	/** {@inheritDoc} */
	@Override
	public void registerLinks(FormattedTokenElementInfo info, ILogger logger,
			SchemaAwareStorageSystem projectStorageSystem, HistoryAccessOption historyAccessOption)
			throws StorageException {
		if (!projectStorageSystem.hasIndex(SimulinkModelInfoIndex.INDEX_NAME)
				|| !projectStorageSystem.hasIndex(TracelinkAbbreviationIndex.INDEX_NAME)) {
			return;
		}
		Optional<String> extractedModelName = SimulinkGeneratorTracingUtils.extractModelName(info);
		if (!extractedModelName.isPresent()) {
			return;
		}

		SimulinkModelInfoIndex modelInfoIndex = projectStorageSystem.openProjectIndex(SimulinkModelInfoIndex.class,
				historyAccessOption);
		TracelinkAbbreviationIndex abbreviationIndex = projectStorageSystem
				.openProjectIndex(TracelinkAbbreviationIndex.class, historyAccessOption);

		String modelName = null;
		Optional<String> modelPath = Optional.empty();
		for (String candidate : SimulinkGeneratorTracingUtils.createAlternativeModelNames(extractedModelName.get())) {
			modelPath = modelInfoIndex.getUniqueUniformPathForModelName(candidate, logger);
			if (modelPath.isPresent()) {
				modelName = candidate;
				break;
			}
		}
		if (!modelPath.isPresent()) {
			return;
		}

		String tracedModelName = modelName;
		ElementLocation modelLocation = new ElementLocation(modelPath.get(), modelPath.get());
		info.mapCommentParts(commentText -> {
			Matcher matcher = SimulinkSourceFileMapper.CODE_LINK_PATTERN.matcher(commentText);
			if (!matcher.find()) {
				return Optional.empty();
			}
			Optional<String> targetId = SimulinkSourceFileMapper.resolveCodeLink(matcher.group(1), tracedModelName,
					abbreviationIndex);
			ElementLocation target = modelLocation;
			if (targetId.isPresent()) {
				target = SimulinkSourceFileMapper.resolveElementLocation(targetId.get(), modelLocation, modelInfoIndex);
			}
			return Optional.of(new CommentPartLink(matcher.start(1), matcher.end(1), target));
		});
	}
}
