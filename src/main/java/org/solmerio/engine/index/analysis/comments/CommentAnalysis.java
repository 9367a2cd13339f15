package org.solmerio.engine.index.analysis.comments;

import eu.galriro.check.framework.scanner.ETokenType.ETokenClass;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.solmerio.engine.commons.CommonUtils;
import org.solmerio.engine.core.core.ASolmeRioFieldParameter;
import org.solmerio.engine.core.core.ASolmeRioProcessor;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.findings.FindingsIndex;
import org.solmerio.engine.index.findings.FindingsSchemaIndex;
import org.solmerio.engine.index.resource.ContentIndexInputProcessorBase;
import org.solmerio.engine.index.resource.metrics.MetricsIndex;
import org.solmerio.engine.index.resource.metrics.MetricsIndexSynchronizer;
import org.solmerio.engine.index.shared.IndexFinding;
import org.solmerio.engine.index.shared.TokenElementInfo;
import org.solmerio.lib.commons.assessment.Assessment;
import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Analyzes the comments of the changed elements. Each part can be switched on and off: the comment metrics (the
 * characters of code and of each comment category), the interface comment completeness (assessments per entity
 * kind and findings for missing comments), the task tag search and the classification findings (empty, trivial and
 * unrelated interface comments, short and long inline comments, comments with exclamation or question marks).
 */
@ASolmeRioProcessor(description = "Analyzes comments: comment metrics, interface comment completeness, task tags and comment quality.")
public class CommentAnalysis extends ContentIndexInputProcessorBase {

	/** The partition of the findings. */
	private static final String FINDINGS_PARTITION = "comments";

	/** Inline comments with fewer words are short. */
	private static final int SHORT_INLINE_COMMENT_WORDS = 2;

	/** Inline comments with more words are long. */
	private static final int LONG_INLINE_COMMENT_WORDS = 30;

	/** Words that carry no meaning when comparing comments with identifiers. */
	private static final Set<String> STOP_WORDS = new HashSet<>(Arrays.asList("a", "an", "the", "of", "to", "for",
			"is", "it", "this", "that", "and", "or", "in", "on", "by", "with", "be", "as", "returns", "return", "gets",
			"get", "sets", "set", "creates", "create", "constructor", "param", "value", "new"));

	/** The metric partitions of the comment categories. */
	private static final Map<ECommentCategory, String> CATEGORY_METRICS = new EnumMap<>(ECommentCategory.class);

	static {
		CATEGORY_METRICS.put(ECommentCategory.COPYRIGHT, "comment-copyright-chars");
		CATEGORY_METRICS.put(ECommentCategory.HEADER, "comment-header-chars");
		CATEGORY_METRICS.put(ECommentCategory.INTERFACE, "comment-interface-chars");
		CATEGORY_METRICS.put(ECommentCategory.INLINE, "comment-inline-chars");
		CATEGORY_METRICS.put(ECommentCategory.SECTION, "comment-section-chars");
		CATEGORY_METRICS.put(ECommentCategory.TASK, "comment-task-chars");
		CATEGORY_METRICS.put(ECommentCategory.COMMENTED_OUT_CODE, "commented-code-chars");
	}

	/** The selector of the entities that need an interface comment. */
	@ASolmeRioFieldParameter(parameter = "comment-completeness", attribute = "selector", description = "Selector expression of the entities that need an interface comment.")
	public String completenessSelector;

	/** Whether interface comments must be documentation comments. */
	@ASolmeRioFieldParameter(parameter = "comment-completeness", attribute = "doc-comment", description = "Whether interface comments must be documentation comments.")
	public boolean docCommentRequired;

	/** Whether a comment inside an entity counts as its interface comment. */
	@ASolmeRioFieldParameter(parameter = "comment-inside", attribute = "allow", description = "Whether a comment inside an entity counts as its interface comment.")
	public boolean commentInsideAllowed;

	/** The pattern of task tags. */
	@ASolmeRioFieldParameter(parameter = "task-tag", attribute = "pattern", optional = true, description = "Regular expression of task tags.")
	public String taskTagPattern;

	/** Whether task tags are reported. */
	@ASolmeRioFieldParameter(parameter = "task-search", attribute = "enabled", description = "Whether task tags are reported.")
	public boolean taskSearchEnabled;

	/** Whether the comment metrics are computed. */
	@ASolmeRioFieldParameter(parameter = "comment-metrics", attribute = "enabled", description = "Whether the comment metrics are computed.")
	public boolean commentMetricsEnabled;

	/** Whether the comment completeness is analyzed. */
	@ASolmeRioFieldParameter(parameter = "comment-completeness-analysis", attribute = "enabled", description = "Whether the interface comment completeness is analyzed.")
	public boolean completenessEnabled;

	/** Whether the comment classification findings are created. */
	@ASolmeRioFieldParameter(parameter = "comment-classification", attribute = "enabled", description = "Whether the comment quality findings are created.")
	public boolean classificationEnabled;

	/** The findings index. */
	@ASolmeRioFieldParameter(parameter = "findings", attribute = "rw-index", description = "The index to synchronize the findings to.")
	public FindingsIndex findingsIndex;

	/** The findings schema index. */
	@ASolmeRioFieldParameter(parameter = "findings-schema", attribute = "r-index", description = "The index to read the schema from.")
	public FindingsSchemaIndex schemaIndex;

	/** The metrics index. */
	@ASolmeRioFieldParameter(parameter = "metrics", attribute = "rw-index", description = "The metrics index to synchronize.")
	public MetricsIndex metricsIndex;

	/** The findings by uniform path. */
	private final ListMap<String, IndexFinding> findings = new ListMap<>();

	/** {@inheritDoc} */
	@Override
	public Void process() throws SolmeRioException {
		List<String> changedPaths = contentDelta.getAddedOrChangedKeysAsStrings();
		List<TokenElementInfo> elements = contentIndex.getValues(changedPaths);
		MetricsIndexSynchronizer metricsSynchronizer = new MetricsIndexSynchronizer(metricsIndex, contentDelta);

		List<TokenElementInfo> classifiable = elements.stream()
				.filter(element -> CommentClassificationAnalysisBase.isSupportedLanguage(element.getLanguage()))
				.collect(Collectors.toList());
		Map<String, Map<String, Double>> characterCounts = new HashMap<>();
		if (commentMetricsEnabled || taskSearchEnabled || classificationEnabled) {
			CommentClassifier classifier = new CommentClassifier(characterCounts);
			if (!StringUtils.isEmpty(taskTagPattern)) {
				classifier.setTaskTagPattern(CommonUtils.compilePattern(taskTagPattern));
			}
			classifier.performAnalysis(classifiable);
			findings.addAll(classifier.getFindings());
		}
		if (commentMetricsEnabled) {
			addCharacterMetrics(metricsSynchronizer, elements, characterCounts, changedPaths);
		}
		if (completenessEnabled) {
			analyzeCompleteness(metricsSynchronizer, elements, changedPaths);
		}

		metricsSynchronizer.synchronize();
		synchronizeFindings(changedPaths);
		return null;
	}

	/** Adds the partitions of the character counts of code and of the comment categories. */
	private void addCharacterMetrics(MetricsIndexSynchronizer metricsSynchronizer, List<TokenElementInfo> elements,
			Map<String, Map<String, Double>> characterCounts, List<String> changedPaths) {
		for (TokenElementInfo element : elements) {
			Map<String, Double> counts = characterCounts.computeIfAbsent(element.getUniformPath(),
					path -> new HashMap<>());
			double codeCharacters = 0;
			for (IToken token : element.getTokens()) {
				ETokenClass tokenClass = token.getType().getTokenClass();
				if (tokenClass != ETokenClass.COMMENT && tokenClass != ETokenClass.WHITESPACE
						&& tokenClass != ETokenClass.SYNTHETIC) {
					codeCharacters += token.getText().length();
				}
			}
			counts.put("code-chars", codeCharacters);
		}
		List<String> partitions = new ArrayList<>(CATEGORY_METRICS.values());
		partitions.add("comment-chars");
		partitions.add("code-chars");
		for (String partition : partitions) {
			PairList<String, Serializable> values = new PairList<>();
			for (String path : changedPaths) {
				values.add(path, characterCounts.getOrDefault(path, Map.of()).getOrDefault(partition, 0.0));
			}
			metricsSynchronizer.addPartition(partition, values);
		}
	}

	/** Adds the completeness assessments and the findings for missing interface comments. */
	private void analyzeCompleteness(MetricsIndexSynchronizer metricsSynchronizer, List<TokenElementInfo> elements,
			List<String> changedPaths) throws SolmeRioException {
		CommentCompletenessAssessor assessor = new CommentCompletenessAssessor(docCommentRequired,
				completenessSelector, commentInsideAllowed);
		CommentCompletenessAnalyzerBase missingCommentFinder = new CommentCompletenessAnalyzerBase(
				docCommentRequired, completenessSelector, commentInsideAllowed) {
			@Override
			protected void analyzeSelectedEntity(ShallowEntity entity, TokenElementInfo element,
					boolean allHeaderCommentsExisting) {
				List<IToken> tokens = entity.includedTokens();
				if (!allHeaderCommentsExisting && !tokens.isEmpty()) {
					findings.add(element.getUniformPath(), new IndexFinding("Missing Interface Comment",
							CommentClassificationAnalysisBase.FINDINGS_CATEGORY,
							"Interface comment missing for " + entity.getName(),
							CommentClassificationAnalysisBase.createLocation(element, tokens.get(0), tokens.get(0))));
				}
			}
		};
		for (TokenElementInfo element : elements) {
			assessor.analyze(element);
			missingCommentFinder.analyze(element);
		}
		for (Map.Entry<String, Map<String, Assessment>> partition : assessor.getAssessments().entrySet()) {
			PairList<String, Serializable> values = new PairList<>();
			for (String path : changedPaths) {
				values.add(path, partition.getValue().getOrDefault(path, new Assessment()));
			}
			metricsSynchronizer.addPartition(partition.getKey(), values);
		}
	}

	/** Replaces the findings of the changed elements and removes those of the deleted ones. */
	private void synchronizeFindings(List<String> changedPaths) throws SolmeRioException {
		findingsIndex.removeFindings(FINDINGS_PARTITION, contentDelta.getDeletedKeysAsStrings());
		PairList<String, ArrayList<IndexFinding>> values = new PairList<>();
		for (String path : changedPaths) {
			values.add(path, new ArrayList<>(findings.getCollectionOrEmpty(path)));
		}
		findingsIndex.setFindings(FINDINGS_PARTITION, values, schemaIndex.getFindingsSchema());
	}

	/** Returns the lower case words of the text, splitting also identifiers at case changes and underscores. */
	private static Set<String> getWords(String text) {
		Set<String> words = new HashSet<>();
		for (String word : text.replaceAll("([a-z0-9])([A-Z])", "$1 $2").split("[^A-Za-z0-9]+")) {
			String lowerCaseWord = word.toLowerCase(Locale.ROOT);
			if (!lowerCaseWord.isEmpty() && !STOP_WORDS.contains(lowerCaseWord)) {
				words.add(stem(lowerCaseWord));
			}
		}
		return words;
	}

	/** Returns the word without a plural or third person "s". */
	private static String stem(String word) {
		if (word.length() > 3 && word.endsWith("s") && !word.endsWith("ss")) {
			return word.substring(0, word.length() - 1);
		}
		return word;
	}

	/** Classifies the comments, counts their characters and creates the enabled findings. */
	private class CommentClassifier extends CommentClassificationAnalysisBase {

		/** The character counts by uniform path and metric partition. */
		private final Map<String, Map<String, Double>> characterCounts;

		/** The first comment of the interface comment not classified yet (whose further lines may follow), or null. */
		private IToken pendingComment;

		/** The content of the lines of the pending interface comment. */
		private String pendingContent;

		/** The entity the pending interface comment documents. */
		private ShallowEntity pendingEntity;

		/** The element of the pending interface comment. */
		private TokenElementInfo pendingElement;

		/** Constructor. */
		private CommentClassifier(Map<String, Map<String, Double>> characterCounts) {
			super(getLogger());
			this.characterCounts = characterCounts;
		}

		/** {@inheritDoc} */
		@Override
		protected void analyzeComment(IToken comment, ECommentCategory category, String content,
				ShallowEntity documentedEntity, TokenElementInfo element) {
			Map<String, Double> counts = characterCounts.computeIfAbsent(element.getUniformPath(),
					path -> new HashMap<>());
			counts.merge("comment-chars", (double) comment.getText().length(), Double::sum);
			counts.merge(CATEGORY_METRICS.get(category), (double) comment.getText().length(), Double::sum);

			if (category == ECommentCategory.TASK && taskSearchEnabled) {
				addFinding(element, comment, "Task Tags", "Task tag: " + StringUtils.getFirstLine(content));
			}
			if (!classificationEnabled) {
				return;
			}
			if (category == ECommentCategory.INTERFACE) {
				joinInterfaceComment(comment, content, documentedEntity, element);
			} else if (category == ECommentCategory.INLINE) {
				int words = content.isBlank() ? 0 : content.trim().split("\\s+").length;
				if (words < SHORT_INLINE_COMMENT_WORDS) {
					addFinding(element, comment, "Short Inline Comment", "Short inline comment");
				} else if (words > LONG_INLINE_COMMENT_WORDS) {
					addFinding(element, comment, "Long Inline Comment", "Long inline comment (" + words + " words)");
				}
			}
			if ((category == ECommentCategory.INTERFACE || category == ECommentCategory.INLINE)
					&& (content.contains("!") || content.contains("?"))) {
				addFinding(element, comment, "Exclamation or Question Mark in Comment",
						"Comment contains an exclamation or question mark");
			}
		}

		/** {@inheritDoc} Classifies the last interface comment at the end. */
		@Override
		public void performAnalysis(Collection<TokenElementInfo> elements) {
			super.performAnalysis(elements);
			classifyPendingInterfaceComment();
		}

		/**
		 * Joins the interface comment to the pending one if it is a further line of it (e.g. of a C# {@code ///}
		 * comment, whose lines are comments of their own), else classifies the pending one and keeps this one pending.
		 */
		private void joinInterfaceComment(IToken comment, String content, ShallowEntity documentedEntity,
				TokenElementInfo element) {
			if (documentedEntity != null && documentedEntity == pendingEntity) {
				pendingContent += "\n" + content;
				return;
			}
			classifyPendingInterfaceComment();
			pendingComment = comment;
			pendingContent = content;
			pendingEntity = documentedEntity;
			pendingElement = element;
		}

		/** Classifies the pending interface comment, if any. */
		private void classifyPendingInterfaceComment() {
			if (pendingComment != null) {
				classifyInterfaceComment(pendingComment, pendingContent, pendingEntity, pendingElement);
				pendingComment = null;
			}
		}

		/** Creates the findings for an empty, trivial or unrelated interface comment. */
		private void classifyInterfaceComment(IToken comment, String content, ShallowEntity documentedEntity,
				TokenElementInfo element) {
			// documentation tags (e.g. @param, or the XML tags of C# such as <summary>) are not part of the description
			String description = content.replaceAll("(?m)^\\s*@.*$", "").replaceAll("<[^>]*>", " ").trim();
			if (description.isEmpty()) {
				addFinding(element, comment, "Empty Interface Comment", "Empty interface comment");
				return;
			}
			if (documentedEntity == null || StringUtils.isEmpty(documentedEntity.getName())) {
				return;
			}
			Set<String> commentWords = getWords(description);
			Set<String> nameWords = getWords(documentedEntity.getName());
			if (commentWords.isEmpty() || nameWords.isEmpty()) {
				return;
			}
			if (nameWords.containsAll(commentWords)) {
				addFinding(element, comment, "Trivial Member Comment",
						"Comment of " + documentedEntity.getName() + " only repeats its name");
			} else if (commentWords.stream().noneMatch(nameWords::contains)) {
				addFinding(element, comment, "Unrelated Member Comment",
						"Comment of " + documentedEntity.getName() + " shares no word with its name");
			}
		}
	}
}
