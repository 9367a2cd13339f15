package com.melnevo.index.search;

import com.melnevo.index.issues.IssueIndex;
import com.melnevo.index.utils.ExternalUploadUtils;

import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntityTraversalUtils;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.solmerio.engine.core.core.ASolmeRioAttribute;
import org.solmerio.engine.core.core.ASolmeRioFieldParameter;
import org.solmerio.engine.core.core.ASolmeRioParameter;
import org.solmerio.engine.core.core.ASolmeRioProcessor;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.base.CommitAssociationIndexBase;
import org.solmerio.engine.index.core.CommitDescriptorIndex;
import org.solmerio.engine.index.core.KeyDelta;
import org.solmerio.engine.index.repository.PreCommitUtils;
import org.solmerio.engine.index.repository.RepositoryLogIndex;
import org.solmerio.engine.index.resource.ContentIndexInputProcessorBase;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.RepositoryLogEntry;
import org.solmerio.engine.index.shared.MelnevoIssue;
import org.solmerio.engine.index.shared.TokenElementInfo;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.resource.util.UniformPathUtils;
import org.solmerio.engine.text.identifier.EStopWords;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Generates search tokens for code, issues and commits and adds them to the code
 * search index.
 */
@ASolmeRioProcessor
public class CodeSearchSynchronizer extends ContentIndexInputProcessorBase {

	/** Tokens of this length or longer are truncated to one character less. */
	private static final int MAX_TOKEN_SIZE = 10_000;

	/** Pattern for tokenization */
	public static final Pattern TOKENIZATION_PATTERN = Pattern.compile("[a-zA-Z_][-_a-zA-Z0-9]+");

	/** The commit of the revision currently processed . */
	@ASolmeRioFieldParameter(parameter = "commit", attribute = "value", description = "The commit of the revision "
			+ "currently processed.")
	public CommitDescriptor commit;

	/** Commit descriptor index */
	@ASolmeRioFieldParameter(parameter = "commit-descriptors", attribute = "r-index", description = "The commit "
			+ "descriptor index.")
	public CommitDescriptorIndex commitDescriptorIndex;

	/** Code search index */
	@ASolmeRioFieldParameter(parameter = "code-search-base", attribute = "rw-index", description = "The code search "
			+ "index.")
	public CodeSearchIndex codeSearchIndex;

	/** The repository log index. */
	private RepositoryLogIndex repositoryLogIndex;

	/** Delta of the repository log index. */
	private KeyDelta logDelta;

	/** Delta of the issue index */
	private KeyDelta issueDelta;

	/** The issue index. */
	private IssueIndex issueIndex;

	/** Sets the commit log index. */
	@ASolmeRioParameter(name = "repository-log", minOccurrences = 1, maxOccurrences = 1, description = "The repository"
			+ " log index and delta.")
	public void setSourceIndex(
			@ASolmeRioAttribute(name = "r-index", description = "The index.") RepositoryLogIndex index,
			@ASolmeRioAttribute(name = "delta", description = "The delta.") KeyDelta delta) {
		repositoryLogIndex = index;
		logDelta = delta;
	}

	/** Sets the content index. */
	@ASolmeRioParameter(name = "issues", minOccurrences = 1, maxOccurrences = 1, description = "The index and delta "
			+ "providing the issue information of this scope.")
	public void setContentIndex(
			@ASolmeRioAttribute(name = "r-index", description = "The index.") IssueIndex index,
			@ASolmeRioAttribute(name = "delta", description = "The delta.") KeyDelta delta) {
		issueDelta = delta;
		issueIndex = index;
	}

	/** List to collect search tokens generated in this run*/
	private final List<SearchToken> tokens = new ArrayList<>();

	@Override
	public Void process() throws SolmeRioException {
		// Pre-commit branches produce no search tokens at all, not even for commit messages or
		// issues.
		if (PreCommitUtils.isPrecommitBranch(commit.getBranchName())) {
			return null;
		}
		processLogDelta();

		// Code and path tokens are only built for the default branch, while commit and issue
		// tokens are built on every branch that is not a pre-commit branch.
		if (isDefaultBranch(commit)) {
			processContentDelta();
		}

		processIssueDelta();
		// All three delta passes append to the shared token list, which is written in one call at
		// the end, and only if at least one token was produced.
		if (!tokens.isEmpty()) {
			codeSearchIndex.storeTokens(tokens);
		}
		return null;
	}

	/** Check if the given commit belongs to the default branch or not */
	private boolean isDefaultBranch(CommitDescriptor commit) throws StorageException {
		// Branch names must match exactly, since this is a case-sensitive comparison.
		return commit.getBranchName().equals(commitDescriptorIndex.getDefaultBranchName());
	}

	/**
	 * Creates commit tokens for the code search index for commits that are
	 * touching interesting repositories only.
	 */
	private void processLogDelta() throws SolmeRioException {
		// get changed commits of this scope
		List<CommitDescriptor> commits = CommitAssociationIndexBase.deltaToCommits(
				logDelta);
		if (commits.isEmpty()) {
			return;
		}
		// get log entries of these commits which reference code repositories only
		List<RepositoryLogEntry> entries = CollectionUtils.filter(repositoryLogIndex.getEntries(commits),
				log -> ExternalUploadUtils.isCodeRepository(log.getRepositoryIdentifier()));

		// Only log entries whose repository identifier counts as a code repository are tokenized,
		// so a delta whose commits touch only other repositories ends here.
		if (entries.isEmpty()) {
			return;
		}

		for (RepositoryLogEntry logEntry : entries) {
			CommitDescriptor commit = logEntry.getCommit();
			// Entries without a message are skipped because tokenize would find nothing in them.
			if (StringUtils.isEmpty(logEntry.getMessage())) {
				continue;
			}

			// if the commit has a commit message, split its text
			tokenize(ESearchTokenSourceType.COMMIT, commit.toJson(), (byte) 5, logEntry.getMessage(), 0);
		}
	}

	/**
	 * Creates issue tokens for the code search index. All tokens of a created or
	 * updated issue must be removed until this point.
	 */
	private void processIssueDelta() throws StorageException {
		// Hidden issues are filtered out first, so they never receive search tokens.
		List<String> changedKeys = issueIndex.removeHidden(issueDelta.getAddedOrChangedKeysAsStrings());
		if (changedKeys.isEmpty()) {
			return;
		}
		List<MelnevoIssue> changedIssues = issueIndex.getValues(new ArrayList<>(changedKeys));
		for (MelnevoIssue issue : changedIssues) {
			// The issue id itself is stored as a token at offset 0 with the highest significance,
			// 10, above the subject (5) and the description (1).
			tokens.add(new SearchToken(issue.getId(), ESearchTokenSourceType.ISSUE, issue.getId(), 0, (byte) 10));
			tokenize(ESearchTokenSourceType.ISSUE, issue.getId(), (byte) 5, issue.getSubject(), 0);
			tokenize(ESearchTokenSourceType.ISSUE, issue.getId(), (byte) 1, issue.getDescription(), 0);
		}
	}

	/**
	 * Creates file tokens for the code search index. All tokens of a modified or
	 * deleted file must be removed until this point.
	 */
	private void processContentDelta() throws StorageException {
		// Deleted files lose both their CODE and their PATH tokens. Tokens of changed files are
		// not removed here.
		if (!contentDelta.getDeletedKeys().isEmpty()) {
			codeSearchIndex.removeSources(ESearchTokenSourceType.CODE, contentDelta.getDeletedKeysAsStrings());
			codeSearchIndex.removeSources(ESearchTokenSourceType.PATH, contentDelta.getDeletedKeysAsStrings());
		}
		if (contentDelta.getAddedOrChangedKeys().isEmpty()) {
			return;
		}
		for (TokenElementInfo elementInfo : contentIndex.getValues(contentDelta.getAddedOrChangedKeysAsStrings())) {

			String uniformPath = elementInfo.getUniformPath();
			// Only the last path segment is tokenized as PATH, so "src/main/Foo.java" yields "Foo"
			// and "java", each at offset 0 relative to the file name.
			tokenize(ESearchTokenSourceType.PATH, uniformPath, (byte) 10, UniformPathUtils.getElementName(uniformPath),
					0);
			extractSearchTokensFromCommentsAndLiterals(elementInfo);
			// Files without shallow entities still get comment, literal and path tokens, but they
			// get no type or method name tokens.
			if (elementInfo.getShallowEntitiesWithoutPreprocessorTokens() != null) {
				extractSearchTokensFromTypeAndMethodNames(elementInfo, uniformPath);
			}
		}
	}

	/**
	 * String literals and all comment-class tokens are tokenized, keeping each piece of text's
	 * offset so the hits point into the file.
	 */
	private void extractSearchTokensFromCommentsAndLiterals(TokenElementInfo element) {
		for (IToken token : element.getTokens()) {
			if (token.getType() == ETokenType.STRING_LITERAL
					|| token.getType().getTokenClass() == ETokenType.ETokenClass.COMMENT) {
				tokenize(ESearchTokenSourceType.CODE, element.getUniformPath(), (byte) 5, token.getText(),
						token.getOffset());
			}
		}
	}

	private void extractSearchTokensFromTypeAndMethodNames(TokenElementInfo element, String uniformPath) {
		for (ShallowEntity entity : ShallowEntityTraversalUtils
				.listEntitiesOfTypes(
						element.getShallowEntitiesWithoutPreprocessorTokens(),
						EnumSet.of(EShallowEntityType.TYPE, EShallowEntityType.METHOD))) {

			// Only the last identifier-like run of a qualified name is kept, so "a.b.Foo" is
			// stored as "Foo".
			String entityName = extractLastToken(entity.getName());
			if (entityName == null || entity.isEmpty() || !entity.hasValidStartToken()) {
				continue;
			}

			// Falls back to the start of the entity. If one of its own start tokens opens the
			// name, the offset of that token is used instead, so the hit points at the name rather
			// than at modifiers.
			int offset = entity.getStartOffset();
			for (IToken token : entity.ownStartTokens()) {
				if (entityName.startsWith(token.getText())) {
					offset = token.getOffset();
					break;
				}
			}

			// Type and method names bypass tokenize, so they skip the stop-word and length checks
			// and carry significance 10.
			tokens.add(new SearchToken(entityName, ESearchTokenSourceType.CODE, uniformPath, offset,
					(byte) 10));
		}
	}

	/**
	 * Returns null when the name is null or has no match for the pattern of at least two
	 * characters. Callers skip such entities.
	 */
	private static String extractLastToken(String name) {
		if (name == null) {
			return null;
		}
		String previous = null;
		Matcher matcher = TOKENIZATION_PATTERN.matcher(name);
		while (matcher.find()) {
			previous = matcher.group();
		}
		return previous;
	}

	/**
	 * Generates tokens for code search.
	 *
	 * @param tokenType   The token type, i.e. where the token comes from.
	 * @param source      The source file, commit or issue.
	 * @param significance The significance of the token.
	 * @param data        The content, e.g. a comment or commit message.
	 * @param baseOffset  The offset indicating where tokens start in the
	 *                    document/comment/etc.
	 */
	private void tokenize(ESearchTokenSourceType tokenType, String source, byte significance, String data,
			int baseOffset) {
		// A null data value would throw here. Callers pass message, subject and description values
		// straight through; only commit messages are checked for emptiness beforehand.
		if (data.isEmpty()) {
			return;
		}

		Matcher matcher = TOKENIZATION_PATTERN.matcher(data);
		while (matcher.find()) {
			String tokenText = matcher.group();
			// The pattern already demands at least two characters, so only the stop-word check
			// removes matches at this point.
			if (tokenText.length() > 1 && !EStopWords.isAnyStopWord(tokenText)) {
				// Very long words are truncated.
				if (tokenText.length() >= MAX_TOKEN_SIZE) {
					// A token of exactly 10,000 characters is cut to 9,999, so every stored token
					// stays below MAX_TOKEN_SIZE.
					tokenText = tokenText.substring(0, MAX_TOKEN_SIZE - 1);
				}
				// The offset is relative to the document. For example, a match at position 4
				// inside a comment that starts at offset 120 is stored at 124.
				tokens.add(new SearchToken(tokenText, tokenType, source, baseOffset + matcher.start(),
						significance));
			}
		}
	}
}
