package org.solmerio.engine.index.repository;

import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.scanner.ScannerUtils;
import eu.galriro.check.framework.shallowparser.ShallowParserFactory;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntityTraversalUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.solmerio.engine.commons.CommonUtils;
import org.solmerio.engine.commons.pattern.PatternList;
import org.solmerio.engine.core.core.ASolmeRioAttribute;
import org.solmerio.engine.core.core.ASolmeRioFieldParameter;
import org.solmerio.engine.core.core.ASolmeRioParameter;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.core.core.ISolmeRioParameterObject;
import org.solmerio.engine.core.logging.ISolmeRioLogger;
import org.solmerio.engine.index.resource.ExtendedResourceTypeIndex;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.resource.text.filter.base.Deletion;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.error.ExceptionUtils;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;

/**
 * Analyzes resource content during insert and compact calculates exclusions or
 * deletions.
 */
public class RepositoryContentUpdaterFilteringSupport implements ISolmeRioParameterObject {

	/** The name of the method where code is generated for c#. */
	private static final String CS_GENERATED_METHOD_NAME = "InitializeComponent";

	/** Name of the resource type index entry for excluded content pattern. */
	public static final String CONTENT_EXCLUDED_RESOURCE = "Content Excluded Resource";

	/** Content exclude patterns. */
	private final PatternList contentExcludePatterns = new PatternList();

	/** The text filter patterns. */
	private final PatternList filterPatterns = new PatternList();

	/**
	 * Resource type index to store relevant data on resources like
	 * "content excluded".
	 */
	@ASolmeRioFieldParameter(parameter = "ext-resource-type", attribute = "rw-index", description = "Index to store content-exclude information.")
	public ExtendedResourceTypeIndex resourceTypeIndex;

	/** The maximum size of files to scan; larger files are content excluded. */
	private Long maximumBytesPerFile = Long.MAX_VALUE;

	/** Adds a content exclude pattern. */
	@ASolmeRioParameter(name = "content-exclude", description = "Defines content exclude patterns.")
	public void addContentExcludePattern(
			@ASolmeRioAttribute(name = "pattern", description = "The pattern") String pattern)
			throws SolmeRioException {
		// Compiled patterns accumulate in configuration order, and any one of them matching the
		// content excludes the whole file.
		contentExcludePatterns.add(CommonUtils.compilePattern(pattern));
	}

	/** Sets the maximum size (in bytes) of files to scan. */
	@ASolmeRioParameter(name = "file-size-exclude", description = "Defines a maximum file size. Size can be given with a unit (B, KB, KiB, GB, GiB). A size without unit is interpreted as bytes.")
	public void setMaximumFileSize(
			@ASolmeRioAttribute(name = "file-size", description = "The file size") String fileSize) {
		// An empty size string keeps the default of Long.MAX_VALUE, so no file is excluded because
		// of its size.
		if (!fileSize.isEmpty()) {
			// A size without a unit is taken as bytes; with a unit, e.g. "2KB", it is converted to
			// a byte count.
			maximumBytesPerFile = FileSystemUtils.parseDataSize(fileSize);
		}
	}

	/** Adds a text filter pattern. */
	@ASolmeRioParameter(name = "textfilter", description = "Defines patterns for text filtering.")
	public void addFilterPattern(
			@ASolmeRioAttribute(name = "pattern", description = "The pattern") String pattern)
			throws SolmeRioException {
		filterPatterns.add(CommonUtils.compilePattern(pattern));
	}

	/** Creates and returns the compacted list of {@link Deletion}s. */
	public List<Deletion> determineDeletions(String uniformPath, String textContent,
			ELanguage language, ISolmeRioLogger logger) throws StorageException {

		List<Deletion> deletions = new ArrayList<>();
		PairList<String, String> contentExcludedPaths = new PairList<>();

		// A content-excluded file gets one deletion covering the whole text, and neither the C#
		// method filter nor the text filters run for it.
		if (isContentExcluded(textContent, uniformPath, logger)) {
			// For content excluded files, the whole content is deleted and the
			// path is marked as content excluded.
			deletions.add(new Deletion(0, textContent.length(), true));
			// Only content-excluded files produce an entry here, marked with
			// CONTENT_EXCLUDED_RESOURCE.
			contentExcludedPaths.add(uniformPath, CONTENT_EXCLUDED_RESOURCE);

		} else {

			if (language == ELanguage.CS) {
				// Generated C# methods are removed from the content.
				filterGeneratedCsMethods(uniformPath, textContent, deletions, logger);
			}

			deletions.addAll(calculateTextExclusions(uniformPath, textContent, logger));
		}

		// This is called on every invocation, with an empty list when the file is not content
		// excluded.
		resourceTypeIndex.setValues(contentExcludedPaths);

		// Pattern matches and generated-method ranges may overlap or arrive out of order, so the
		// list is compacted before it is returned.
		return Deletion.compactDeletions(deletions);
	}

	/**
	 * Determines text exclusions for given resource content.
	 */
	private List<Deletion> calculateTextExclusions(String uniformPath, String textContent,
			ISolmeRioLogger logger) {

		List<Deletion> deletions = new ArrayList<>();

		for (Pattern filterPattern : filterPatterns) {
			try {
				Matcher matcher = filterPattern.matcher(textContent);
				// Matcher end offsets are exclusive, so each deletion covers exactly the matched
				// text. A pattern that can match the empty string yields deletions whose start
				// equals their end.
				while (matcher.find()) {
					deletions.add(new Deletion(matcher.start(), matcher.end(), true));
				}
			} catch (StackOverflowError e) {
				ExceptionUtils.trimStackOverFlowTrace(e);
				logger.error("Stack overflow occurred while trying to match "
						+ filterPattern.pattern() + " against the content of " + uniformPath
						+ ". Try to simplify the text filter pattern or exclude the file from "
						+ "the analysis!", e);
			}
		}

		return deletions;
	}

	/**
	 * Detects generated methods, which should be filtered, and adds deletions
	 * for them.
	 */
	public static void filterGeneratedCsMethods(String uniformPath, String textContent,
			List<Deletion> deletions, ISolmeRioLogger logger) {

		List<IToken> tokens = ScannerUtils.getTokens(textContent, ELanguage.CS);
		List<ShallowEntity> entities;
		try {
			// On a parse failure the method logs and returns without adding deletions, so the
			// caller still applies the text filters.
			entities = ShallowParserFactory.createParser(ELanguage.CS).parseTopLevel(tokens);
		} catch (Exception e) {
			logger.error("Error parsing file for filtering generated methods: " + uniformPath, e);
			return;
		}
		// Only METHOD entities whose name is exactly "InitializeComponent" (case-sensitive) are
		// selected.
		List<ShallowEntity> methods = ShallowEntityTraversalUtils.selectEntities(entities,
				RepositoryContentUpdaterFilteringSupport::isCsGeneratedMethod);
		for (ShallowEntity method : methods) {
			int startOffset = method.getStartOffset();
			int endOffset = method.getEndOffset();

			// An entity whose end offset lies before its start produces no deletion.
			if (endOffset < startOffset) {
				continue;
			}

			// The +1 turns the inclusive end offset into the exclusive end used by deletions. For
			// example, a method spanning characters 10 to 25 becomes a deletion from 10 to 26.
			deletions.add(new Deletion(startOffset, endOffset + 1, true));
		}
	}

	/** Checks whether the entity is a generated method and therefore can be filtered. */
	private static boolean isCsGeneratedMethod(ShallowEntity entity) {
		if (entity.getType() != EShallowEntityType.METHOD) {
			return false;
		}

		return CS_GENERATED_METHOD_NAME.equals(entity.getName());
	}

	/**
	 * Returns if a resource should be excluded based on the file size and
	 * exclude patterns matching the file content.
	 */
	private boolean isContentExcluded(String content, String uniformPath, ISolmeRioLogger logger) {
		// The limit is compared with the character count of the decoded text. The comparison is
		// strict: with a limit of 1000, a text of 1000 characters is kept and one of 1001 is
		// excluded.
		if (content.length() > maximumBytesPerFile) {
			logger.warn("Excluding file because of file size. " + uniformPath + " size in bytes: "
					+ content.length() + " > " + maximumBytesPerFile);
			return true;
		}
		return contentExcludePatterns.findsAnyIn(content);
	}

}
