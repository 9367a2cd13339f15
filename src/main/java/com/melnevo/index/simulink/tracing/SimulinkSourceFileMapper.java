package com.melnevo.index.simulink.tracing;

import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntityTraversalUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.solmerio.engine.commons.findings.location.ElementLocation;
import org.solmerio.engine.commons.findings.location.QualifiedNameLocation;
import org.solmerio.engine.index.resource.SimulinkModelInfoIndex;
import org.solmerio.engine.index.shared.TokenElementInfo;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.resource.util.UniformPathUtils;
import org.solmerio.engine.text.comments.utils.CommentUtils;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.logging.ILogger;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Maps lines in a generated source file to locations in the Simulink model.
 */
public class SimulinkSourceFileMapper {

	/**
	 * Regex pattern for allowed elements, separated by a '/'.
	 */
	private static final String CODE_LINK_ELEMENT_REGEX = "[ A-Za-z0-9_-]+";

	/**
	 * Pattern to extract simplified paths from comments from source code elements.
	 */
	public static final Pattern CODE_LINK_PATTERN = Pattern.compile("'((<" + CODE_LINK_ELEMENT_REGEX + ">|"
			+ CODE_LINK_ELEMENT_REGEX + ")([/:]" + CODE_LINK_ELEMENT_REGEX + ")+)'");

	private static final Set<String> IF_SUBTYPES = CollectionUtils.asHashSet("if", "else", "else if");

	private final List<TracingBeacon> beacons = new ArrayList<>();

	/**
	 * @param modelNameAndPath
	 *            The model name and the uniform path of the model.
	 */
	public SimulinkSourceFileMapper(TokenElementInfo sourceElement, Pair<String, String> modelNameAndPath,
			SimulinkModelInfoIndex modelInfoIndex, TracelinkAbbreviationIndex tracelinkAbbreviationIndex,
			ILogger logger) throws StorageException {
		String uniformPath = modelNameAndPath.getSecond();
		ElementLocation baseLocation = new ElementLocation(uniformPath, uniformPath);
		// This base beacon has start line 0 and is inserted first, so it is the fallback for every
		// line and keeps the list from ever being empty.
		beacons.add(new TracingBeacon(0, Integer.MAX_VALUE, Collections.singletonList(baseLocation)));
		List<ShallowEntity> entities = sourceElement.getShallowEntitiesWithoutPreprocessorTokens();

		for (IToken comment : CommentUtils.getCommentTokens(sourceElement.getTokens())) {
			List<String> targetIds = extractTargetIds(comment.getText(), modelNameAndPath.getFirst(),
					tracelinkAbbreviationIndex, logger);
			if (targetIds.isEmpty()) {
				continue;
			}

			// Each ID resolves to at least the base location, so this list is never shorter than
			// the list of IDs.
			List<ElementLocation> targetLocations = CollectionUtils.mapWithException(targetIds,
					targetId -> resolveElementLocation(targetId, baseLocation, modelInfoIndex));

			// The beacon starts on the line after the comment, so the comment line itself maps to
			// the enclosing beacon.
			int startLine = comment.getLineNumber() + 1;
			int endLine = Integer.MAX_VALUE;

			// Without an entity on the next line the beacon runs to the end of the file.
			Optional<ShallowEntity> scopeEntity = ShallowEntityTraversalUtils
					.findEntityForLine(comment.getLineNumber() + 1, entities);
			if (scopeEntity.isPresent()) {
				endLine = scopeEntity.get().getEndLine();
				if (isFirstCommentInIfStatement(comment, scopeEntity.get())) {
					// special case for if statements: when the first comment in an if
					// statement maps to a code element, the beacon is active for the entire
					// if/else if/else block.
					startLine = scopeEntity.get().getStartLine();
				}
			}

			// Comments are visited in token order, so beacons are added with ascending start
			// lines, which the binary search in resolveLocationsForLine relies on.
			beacons.add(new TracingBeacon(startLine, endLine, targetLocations));
		}

	}

	/**
	 * Returns <code>true</code> when the comment is the first comment directly
	 * inside the first block of an if statement.
	 */
	private static boolean isFirstCommentInIfStatement(IToken comment, ShallowEntity entity) {
		if (entity.getType() != EShallowEntityType.STATEMENT || !IF_SUBTYPES.contains(entity.getSubtype())) {
			return false;
		}

		// With children, the comment must sit on the line right after the if header, which is the
		// first line of the block.
		if (entity.hasChildren()) {
			List<IToken> ownStartTokens = entity.ownStartTokens();
			return !ownStartTokens.isEmpty()
					&& CollectionUtils.getLast(ownStartTokens).getLineNumber() + 1 == comment.getLineNumber();
		}

		// Without children, the comment must end on the line just before the entity's last line,
		// so it is the only content of the block.
		return comment.getLineNumber() + StringUtils.countLines(comment.getText()) == entity.getEndLine() - 1;
	}

	/**
	 * Resolves the location of the target element ID in the provided model info
	 * index. For the ID and its parent paths a unique match is searched; if none is
	 * found, the first segment is removed from the ID and the search is repeated.
	 * If matching is not possible, the base location (the location of the file
	 * containing the tracing comment) is returned.
	 */
	public static ElementLocation resolveElementLocation(String targetElementId, ElementLocation baseLocation,
			SimulinkModelInfoIndex modelInfoIndex) throws StorageException {
		// A single-segment ID is never looked up; the loop drops one leading segment per round
		// until a unique match is found or only one segment is left.
		while (targetElementId.contains(UniformPathUtils.SEPARATOR)) {
			QualifiedNameLocation elementQualifiedNameLocation = getQualifiedNameLocation(targetElementId, baseLocation,
					modelInfoIndex);
			if (elementQualifiedNameLocation != null) {
				return elementQualifiedNameLocation;
			}
			targetElementId = UniformPathUtils.removeFirstSegments(targetElementId, 1);
		}
		return baseLocation;
	}

	private static QualifiedNameLocation getQualifiedNameLocation(String targetElementId, ElementLocation baseLocation,
			SimulinkModelInfoIndex modelInfoIndex) throws StorageException {
		// This loop shortens from the end instead: "a/b/c" tries "a/b/c" and then "a/b", each also
		// with the "LIB_" prefix.
		while (targetElementId.contains(UniformPathUtils.SEPARATOR)) {
			for (String alternativeId : SimulinkGeneratorTracingUtils.createAlternativeModelNames(targetElementId)) {
				List<String> foundUniformPath = modelInfoIndex.getUniformPathsForBlockId(alternativeId);
				// Zero hits or several hits are both treated as no match; only a unique block ID
				// is accepted.
				if (foundUniformPath.size() == 1) {
					return new QualifiedNameLocation(alternativeId, foundUniformPath.get(0),
							baseLocation.getUniformPath());
				}
			}
			targetElementId = UniformPathUtils.getParentPath(targetElementId);
		}
		return null;
	}

	private static List<String> extractTargetIds(String commentText, String modelName,
			TracelinkAbbreviationIndex tracelinkAbbreviationIndex, ILogger logger) throws StorageException {
		List<String> resolvedLinks = new ArrayList<>();
		Matcher matcher = CODE_LINK_PATTERN.matcher(commentText);
		while (matcher.find()) {
			Optional<String> codeLink = resolveCodeLink(matcher.group(1), modelName, tracelinkAbbreviationIndex);
			if (codeLink.isPresent()) {
				resolvedLinks.add(codeLink.get());
			} else {
				// An unresolvable link is logged and skipped, so the other links in the same
				// comment are still used.
				logger.warn("Encountered abbreviated path " + matcher.group(1) + " for model " + modelName
						+ ", which can not be resolved using the abbreviation index.");
			}
		}
		return resolvedLinks;
	}

	/**
	 * Resolves the provided link using the Tracelink abbreviation map. If the link
	 * does not contain an abbreviated first segment, this method returns the link
	 * as is. Returns an empty optional instead if the abbreviation can not be
	 * resolved using the abbreviation index. This happens when the tracing link is
	 * incorrect.
	 */
	public static Optional<String> resolveCodeLink(String codeLink, String modelName,
			TracelinkAbbreviationIndex tracelinkAbbreviationIndex) throws StorageException {
		// This runs before the first segment is read, so a link such as "<A>:x" becomes "<A>/x"
		// and has a first segment to inspect.
		codeLink = replaceLastColonWithSlash(codeLink);

		String firstPart = UniformPathUtils.extractProject(codeLink);
		if (!firstPart.startsWith("<")) {
			return Optional.of(codeLink);
		}

		// The pattern only allows a leading "<" when it is followed by a matching ">", so
		// stripping the first and last character leaves the bare abbreviation.
		String abbreviation = firstPart.substring(1, firstPart.length() - 1);
		return tracelinkAbbreviationIndex.replaceAbbreviation(codeLink, modelName, abbreviation);
	}

	/**
	 * Replaces the last colon in the provided link with a slash (/). Returns the
	 * link as is when there are no colons or if there is a slash after the last
	 * colon.
	 */
	private static String replaceLastColonWithSlash(String codeLink) {
		int colonIndex = codeLink.lastIndexOf(':');

		int slashIndex = codeLink.lastIndexOf('/');
		// When there is no colon, colonIndex is -1 and this test always holds, so the link is
		// returned unchanged.
		if (slashIndex >= colonIndex) {
			return codeLink;
		}
		return codeLink.substring(0, colonIndex) + "/" + codeLink.substring(colonIndex + 1);
	}

	public List<ElementLocation> resolveLocationsForLine(int line) {
		CCSMAssert.isFalse(beacons.isEmpty(), "Beacons may not be empty at this point.");
		// Only the start line is compared, so the probe's end line and targets do not matter.
		int index = Collections.binarySearch(beacons, new TracingBeacon(line, 0, null));
		if (index < 0) {
			index = -index - 1;
			// On a miss, the insertion point minus one is the last beacon that starts before the
			// line; this is 0 when the line precedes every start.
			index = Math.max(0, index - 1);
		}

		// Nested beacons can start before the line and end before it too, so the search walks
		// back; the base beacon at index 0 covers every line from 0 up, so the loop stops there
		// for any line that is not negative.
		while (!beacons.get(index).containsLine(line)) {
			// we start at an approximate location and need to determine the right index
			index--;
		}
		return beacons.get(index).targetLocations;
	}

	/** Represents a portion of the source file, that maps to one or multiple locations in the model. */
	private static class TracingBeacon implements Comparable<TracingBeacon> {

		private final int startLine;
		private final int endLine;

		private final List<ElementLocation> targetLocations;

		public TracingBeacon(int startLine, int endLine, List<ElementLocation> targetLocations) {
			this.startLine = startLine;
			this.endLine = endLine;
			this.targetLocations = targetLocations;
		}

		@Override
		public int compareTo(TracingBeacon other) {
			return Integer.compare(startLine, other.startLine);
		}

		public boolean containsLine(int line) {
			return startLine <= line && line <= endLine;
		}
	}

}
