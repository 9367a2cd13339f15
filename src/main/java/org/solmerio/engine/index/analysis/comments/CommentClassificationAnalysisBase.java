package org.solmerio.engine.index.analysis.comments;

import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.ETokenType.ETokenClass;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.ShallowParserFactory;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntityTraversalUtils;

import java.util.Collection;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import org.solmerio.engine.commons.findings.location.TextRegionLocation;
import org.solmerio.engine.index.shared.IndexFinding;
import org.solmerio.engine.index.shared.TokenElementInfo;
import org.solmerio.engine.resource.text.filter.util.StringOffsetTransformer;
import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.logging.ILogger;
import org.solmerio.lib.commons.string.LineOffsetConverter;

/**
 * Base class of analyses that classify the comments of elements (see {@link ECommentCategory}) and create findings
 * for them. Comments before the first code token are copyright or header comments; comments with a task tag are
 * task comments; documentation comments are interface comments (a Python doc-string documents the entity it
 * stands in); comments whose lines mostly look like code are
 * commented-out code; other comments directly before a type, method or attribute are interface comments; comments
 * made mostly of separator characters are section comments; all others are inline comments.
 */
public abstract class CommentClassificationAnalysisBase {

	/** The category of findings about comments. */
	public static final String FINDINGS_CATEGORY = "Comments";

	/** The default pattern of task tags. */
	public static final Pattern DEFAULT_TASK_TAG_PATTERN = Pattern.compile("(?i)(^|(?<=\\W))(TODO|FIXME|HACK)(\\b|\\W).*");

	/** The entity types interface comments document. */
	private static final EnumSet<EShallowEntityType> DOCUMENTED_ENTITY_TYPES = EnumSet.of(EShallowEntityType.TYPE,
			EShallowEntityType.METHOD, EShallowEntityType.ATTRIBUTE);

	/** Characters that make up section comments. */
	private static final String SECTION_CHARACTERS = "-=*#/_~+<>";

	/**
	 * Pattern of comment lines that look like code: ending with a semicolon or brace, starting like a control
	 * statement, or being a call.
	 */
	private static final Pattern CODE_LINE_PATTERN = Pattern.compile(".*[;{}]\\s*|\\s*(if|for|while|switch|catch)\\s*\\(.*"
			+ "|\\s*(else|try|do)\\s*\\{?\\s*|\\s*[A-Za-z_][\\w.]*\\s*\\(.*\\)\\s*;?\\s*");

	/** The logger. */
	protected final ILogger logger;

	/** The findings by uniform path. */
	private final ListMap<String, IndexFinding> findings = new ListMap<>();

	/** The pattern of task tags. */
	private Pattern taskTagPattern = DEFAULT_TASK_TAG_PATTERN;

	/** Constructor. */
	protected CommentClassificationAnalysisBase(ILogger logger) {
		this.logger = logger;
	}

	/** Returns whether comments of the language can be classified (it needs a shallow parser). */
	public static boolean isSupportedLanguage(ELanguage language) {
		return language != null && ShallowParserFactory.supportsLanguage(language);
	}

	/** Sets the pattern of task tags. */
	public void setTaskTagPattern(Pattern taskTagPattern) {
		this.taskTagPattern = taskTagPattern;
	}

	/** Classifies the comments of the elements. */
	public void performAnalysis(Collection<TokenElementInfo> elements) {
		for (TokenElementInfo element : elements) {
			analyzeElement(element);
		}
	}

	/** Returns the findings created, by uniform path. */
	public ListMap<String, IndexFinding> getFindings() {
		return findings;
	}

	/** Classifies the comments of the element. */
	private void analyzeElement(TokenElementInfo element) {
		Map<Integer, ShallowEntity> entitiesByStartOffset = new HashMap<>();
		Map<Integer, ShallowEntity> entitiesByDocStringOffset = new HashMap<>();
		List<IToken> tokens = element.getTokens();
		List<ShallowEntity> entities = element.getShallowEntitiesWithoutPreprocessorTokens();
		Set<Integer> annotationOffsets = Set.of();
		if (entities != null) {
			annotationOffsets = CommentCompletenessAnalyzerBase.getAnnotationTokenOffsets(entities);
			for (ShallowEntity entity : ShallowEntityTraversalUtils.listEntitiesOfTypes(entities,
					DOCUMENTED_ENTITY_TYPES)) {
				if (!entity.includedTokens().isEmpty()) {
					entitiesByStartOffset.putIfAbsent(entity.includedTokens().get(0).getOffset(), entity);
				}
				IToken docString = CommentCompletenessAnalyzerBase.getDocString(entity, tokens, element.getLanguage());
				if (docString != null) {
					entitiesByDocStringOffset.put(docString.getOffset(), entity);
				}
			}
		}

		boolean codeSeen = false;
		for (int i = 0; i < tokens.size(); i++) {
			IToken token = tokens.get(i);
			ETokenClass tokenClass = token.getType().getTokenClass();
			if (tokenClass != ETokenClass.COMMENT) {
				codeSeen |= tokenClass != ETokenClass.WHITESPACE && tokenClass != ETokenClass.SYNTHETIC;
				continue;
			}
			// a Python doc-string documents the entity it stands in
			ShallowEntity documentedEntity = element.getLanguage() == ELanguage.PYTHON
					&& token.getType() == ETokenType.DOCUMENTATION_COMMENT ? entitiesByDocStringOffset.get(token.getOffset())
							: findFollowingEntity(tokens, i, entitiesByStartOffset, annotationOffsets);
			String content = getContent(token, element.getLanguage());
			analyzeComment(token, classify(token, content, codeSeen, documentedEntity), content, documentedEntity,
					element);
		}
	}

	/**
	 * Returns the entity starting with the first code token after the comment at the index (skipping the tokens of
	 * annotations, at the given offsets), or null.
	 */
	private static ShallowEntity findFollowingEntity(List<IToken> tokens, int commentIndex,
			Map<Integer, ShallowEntity> entitiesByStartOffset, Set<Integer> annotationOffsets) {
		for (int i = commentIndex + 1; i < tokens.size(); i++) {
			ETokenClass tokenClass = tokens.get(i).getType().getTokenClass();
			if (tokenClass != ETokenClass.COMMENT && tokenClass != ETokenClass.WHITESPACE
					&& !annotationOffsets.contains(tokens.get(i).getOffset())) {
				return entitiesByStartOffset.get(tokens.get(i).getOffset());
			}
		}
		return null;
	}

	/** Returns the category of the comment. */
	private ECommentCategory classify(IToken comment, String content, boolean codeSeen,
			ShallowEntity documentedEntity) {
		if (taskTagPattern.matcher(content).find()) {
			return ECommentCategory.TASK;
		}
		if (!codeSeen) {
			String lowerCaseContent = content.toLowerCase(Locale.ROOT);
			if (lowerCaseContent.contains("copyright") || lowerCaseContent.contains("license")
					|| lowerCaseContent.contains("(c)")) {
				return ECommentCategory.COPYRIGHT;
			}
			return ECommentCategory.HEADER;
		}
		if (comment.getType() == ETokenType.DOCUMENTATION_COMMENT) {
			return ECommentCategory.INTERFACE;
		}
		if (looksLikeCode(content)) {
			return ECommentCategory.COMMENTED_OUT_CODE;
		}
		if (documentedEntity != null) {
			return ECommentCategory.INTERFACE;
		}
		if (isSection(content)) {
			return ECommentCategory.SECTION;
		}
		return ECommentCategory.INLINE;
	}

	/** Returns whether most non-empty lines of the comment content look like code. */
	private static boolean looksLikeCode(String content) {
		int lines = 0;
		int codeLines = 0;
		for (String line : content.split("\\r\\n|\\r|\\n")) {
			if (line.isBlank()) {
				continue;
			}
			lines++;
			if (CODE_LINE_PATTERN.matcher(line).matches()) {
				codeLines++;
			}
		}
		return lines > 0 && 2 * codeLines > lines;
	}

	/** Returns whether the comment content consists mostly of separator characters. */
	private static boolean isSection(String content) {
		String stripped = content.replaceAll("\\s", "");
		if (stripped.length() < 3) {
			return false;
		}
		long separators = stripped.chars().filter(c -> SECTION_CHARACTERS.indexOf(c) >= 0).count();
		return separators * 5 >= stripped.length() * 4;
	}

	/** Returns the text of the comment without comment delimiters, trimmed. */
	protected static String getContent(IToken comment, ELanguage language) {
		if (language == null) {
			return comment.getText().trim();
		}
		return language.getCommentContent(comment.getText()).trim();
	}

	/**
	 * Called for each comment of an element.
	 *
	 * @param content
	 *            the text of the comment without comment delimiters.
	 * @param documentedEntity
	 *            the type, method or attribute directly following the comment, or {@code null}.
	 */
	protected abstract void analyzeComment(IToken comment, ECommentCategory category, String content,
			ShallowEntity documentedEntity, TokenElementInfo element);

	/** Adds a finding (in category {@link #FINDINGS_CATEGORY}) at the comment. */
	protected void addFinding(TokenElementInfo element, IToken comment, String group, String message) {
		findings.add(element.getUniformPath(), new IndexFinding(group, FINDINGS_CATEGORY, message,
				createLocation(element, comment, comment)));
	}

	/** Returns the location in the raw text of the tokens (of the filtered text) from first to last. */
	/* package */ static TextRegionLocation createLocation(TokenElementInfo element, IToken first, IToken last) {
		StringOffsetTransformer offsetTransformer = new StringOffsetTransformer(element.getFilterDeletions());
		LineOffsetConverter lineOffsetConverter = new LineOffsetConverter(element.getText());
		int rawStartOffset = offsetTransformer.getUnfilteredOffset(first.getOffset());
		int rawEndOffset = offsetTransformer.getUnfilteredOffset(last.getEndOffset());
		return new TextRegionLocation(element.getUniformPath(), element.getUniformPath(), rawStartOffset,
				rawEndOffset, lineOffsetConverter.getLine(rawStartOffset), lineOffsetConverter.getLine(rawEndOffset));
	}
}
