/*
 * Reports misused JavaDoc tags in documentation comments, such as tags whose arguments do not fit
 * the expected pattern, @param names that do not fit the pattern built for the commented entity,
 * nested inline tags and unterminated inline tags. processComment finds the syntax-tree entity
 * that follows each documentation comment and re-scans the comment body as JavaDoc tokens.
 * collectFindings walks those tokens, cuts out the argument tokens of each known tag with
 * computeEndIndex and checks them with createFindingMessage against the tag's parameter patterns,
 * built for that entity. All messages for one comment are joined into a single finding on the
 * whole comment token.
 */
package eu.galriro.check.java.comment;

import eu.galriro.check.base.CommentCheckBase;
import eu.galriro.check.framework.core.Check;
import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.core.ECheckParameter;
import eu.galriro.check.framework.core.EFindingEnablement;
import eu.galriro.check.framework.core.phase.ECodeViewOption;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.scanner.ScannerUtils;
import eu.galriro.check.framework.shallowparser.TokenStreamUtils;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.util.tokens.TokenPattern;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.solmerio.lib.commons.collections.SetMap;
import org.solmerio.lib.commons.string.StringUtils;

@Check(name = "Incorrect JavaDoc usage",
        groupName = "Bad practice",
        description = "Incorrect used JavaDoc tags clutter comments and make them less usable",
        languages = {ELanguage.JAVA},
        defaultEnablement = EFindingEnablement.YELLOW, parameters = {ECheckParameter.ABSTRACT_SYNTAX_TREE})
public class JavaDocTagCompletenessCheck extends CommentCheckBase {
    private static final Set<IJavaDocTag> BLOCK_TAGS = new HashSet<>();
    private static final Set<IJavaDocTag> INLINE_TAGS = new HashSet<>();
    // Inline tags are keyed with a leading brace so that the key equals the text of an inline-tag
    // token, which getByTagName looks up verbatim; block tags are keyed by their bare name.
    private static final Map<String, IJavaDocTag> ALL_TAGS_BY_NAME = new HashMap<>();

    static {
        for (IJavaDocTag blockTag : EJavaDocBlockTag.values()) {
            BLOCK_TAGS.add(blockTag);
            ALL_TAGS_BY_NAME.put(blockTag.getName(), blockTag);
        }

        for (IJavaDocTag inlineTag : EJavaDocInlineTag.values()) {
            INLINE_TAGS.add(inlineTag);
            ALL_TAGS_BY_NAME.put("{" + inlineTag.getName(), inlineTag);
        }
    }

    @Override
    protected void processComment(IToken completeComment, int startLine, int endLine) throws CheckException {
        // Only documentation comments are checked; line and block comments are ignored.
        if (completeComment.getType() != ETokenType.DOCUMENTATION_COMMENT) {
            return;
        }

        // Comments with no following entity are skipped, because parameter patterns need an entity
        // to be built against.
        Optional<ShallowEntity> commentedEntity = getCommentedEntity(completeComment,
                context.getTokens(ECodeViewOption.FILTERED_PREPROCESSED));
        if (!commentedEntity.isPresent()) {
            return;
        }

        List<IToken> commentTokens = ScannerUtils.getTokens(context.getLanguage().getCommentContent(completeComment.getText()),
                ELanguage.JAVADOC);
        // The copy is needed because collectFindings removes tokens from the front of the list and
        // takes sublists of it.
        checkComment(completeComment, new LinkedList<>(commentTokens), commentedEntity.get());
    }

    private void checkComment(IToken completeComment, List<IToken> commentTokens, ShallowEntity relatedEntity)
            throws CheckException {
        // Every message is keyed on the complete comment, so the loop below yields at most one
        // finding per comment, with its distinct messages joined by line breaks.
        SetMap<IToken, String> findingsByComment = collectFindings(completeComment, commentTokens, relatedEntity);

        for (Map.Entry<IToken, Set<String>> entry : findingsByComment) {
            IToken comment = entry.getKey();
            Set<String> findings = entry.getValue();

            createJavaDocFinding(StringUtils.concat(findings, "\n"), comment);
        }
    }

    private static SetMap<IToken, String> collectFindings(IToken completeComment,
                                                          List<IToken> commentTokens,
                                                          ShallowEntity relatedEntity) {
        SetMap<IToken, String> findingsByComment = new SetMap<>();

        while (!commentTokens.isEmpty()) {
            IToken token = commentTokens.remove(0);
            if (!isJavaDocTag(token)) {
                continue;
            }

            Optional<IJavaDocTag> optionalJavaDocTag = getByTagName(token);
            if (!optionalJavaDocTag.isPresent()) {
                continue;
            }

            IJavaDocTag javaDocTag = optionalJavaDocTag.get();
            // For example, if the tokens after a block tag are foo, bar, @return and x, the next
            // block tag is at index 2, so the tag's tokens are foo and bar and the scan resumes at
            // @return.
            int endIndex = computeEndIndex(token, commentTokens);

            // An inline tag without a matching closing token gets a message, and its arguments are
            // left in the list and scanned as ordinary tokens.
            if (endIndex == -1) {
                findingsByComment.add(completeComment, ("`" + javaDocTag.getName() + "` - Unterminated inline tag"));
                continue;
            }

            List<IToken> tagTokens = commentTokens.subList(0, endIndex);
            // Skipping past the tag's tokens means that inline tags inside a block tag's text, or
            // nested in another inline tag, are not checked as tags of their own.
            commentTokens = commentTokens.subList(tagTokens.size(), commentTokens.size());

            Optional<String> finding = createFindingMessage(token, tagTokens, relatedEntity);
            if (finding.isPresent()) {
                findingsByComment.add(completeComment, "`" + javaDocTag.getName() + "` - " + finding.get());
            }
        }
        return findingsByComment;
    }

    private void createJavaDocFinding(String findingMessage, IToken completeComment) throws CheckException {
        createFinding("Incorrect JavaDoc Tags: " + findingMessage, completeComment);
    }

    private Optional<ShallowEntity> getCommentedEntity(IToken commentToken, List<IToken> filteredPreprocessedTokens)
            throws CheckException {
        // The entity is found from the first filtered token after the comment; if the comment is
        // the last token, nothing follows it and nothing is checked.
        int index = filteredPreprocessedTokens.indexOf(commentToken) + 1;
        if (index == filteredPreprocessedTokens.size()) {
            return Optional.empty();
        }

        IToken nextToken = filteredPreprocessedTokens.get(index);
        return findEntity(nextToken, context.getAbstractSyntaxTree(ECodeViewOption.FILTERED_PREPROCESSED));
    }

    // Searches depth-first: an entity whose tokens contain the token only in a later position must
    // enclose it, so the search goes down into its children and does not go on to later siblings.
    private static Optional<ShallowEntity> findEntity(IToken nextToken, List<ShallowEntity> shallowEntities) {
        for (ShallowEntity entity : shallowEntities) {
            int index = entity.includedTokens().indexOf(nextToken);
            switch (index) {
                case -1:
                    // not in this entity
                    continue;
                case 0:
                    // A META entity that starts with the token is passed over, so the search moves
                    // on to the next sibling entity.
                    if (entity.getType() == EShallowEntityType.META) {
                        continue;
                    }

                    return Optional.of(entity);
                default:
                    // Must be within this entity
                    return findEntity(nextToken, entity.getChildren());
            }
        }

        return Optional.empty();
    }

    public static Optional<IJavaDocTag> getByTagName(IToken token) {
        return Optional.ofNullable(ALL_TAGS_BY_NAME.get(token.getText()));
    }

    // Both block tags and inline tags count; whether the text is a known tag is decided separately
    // by getByTagName.
    public static boolean isJavaDocTag(IToken token) {
        return EnumSet.of(ETokenType.JAVADOC_TAG, ETokenType.JAVADOC_INLINE_TAG).contains(token.getType());
    }

    /**
     * Calculates the end of a {@link EJavaDocParameter} processing phase.
     *
     * @param commentTokens comment tokens starting right after the tag token
     * @return the number of tokens to process starting from the beginning of the list
     */
    public static int computeEndIndex(IToken tagToken, List<IToken> commentTokens) {
        // A value of -1 means that no matching closing token was found, and the caller reports an
        // unterminated tag.
        if (tagToken.getType() == ETokenType.JAVADOC_INLINE_TAG) {
            // inline tags can be nested
            return TokenStreamUtils.findMatchingClosingToken(commentTokens, 0, EJavaDocParameter.OPENING_TOKEN_TYPES,
                    EJavaDocParameter.CLOSING_TOKEN_TYPES);
        }

        // A block tag's arguments run to the next block tag, or to the end of the comment if there
        // is none; inline tags do not end them.
        int index = TokenStreamUtils.firstTokenOfType(commentTokens, 0, ETokenType.JAVADOC_TAG);
        if (index == -1) {
            return commentTokens.size();
        }

        return index;
    }

    public static Optional<String> createFindingMessage(IToken token, List<IToken> commentTokens,
                                                        ShallowEntity relatedEntity) {
        // Callers must pass a token whose text is a known tag name; otherwise the Optional is
        // empty and get() throws.
        IJavaDocTag javaDocTag = getByTagName(token).get();
        if (token.getType() == ETokenType.JAVADOC_INLINE_TAG) {
            int nextInlineTag = TokenStreamUtils.firstTokenOfType(commentTokens, 0, ETokenType.JAVADOC_INLINE_TAG);
            if (nextInlineTag != -1) {
                return Optional.of("Nesting inline JavaDoc tags");
            }
        }

        if (conformsToExpectedPattern(javaDocTag, commentTokens, relatedEntity)) {
            return Optional.empty();
        }

        // Text that has the form "name description" but did not fit the pattern is reported as a
        // parameter name that is not declared, using the first word as the name.
        if (javaDocTag == EJavaDocBlockTag.PARAM && isValidParamSyntax(commentTokens)) {
            return Optional.of("Parameter " + commentTokens.get(0).getText() + " is not declared");
        }

        return Optional.of("Pattern expected but not observed: " + javaDocTag.toString());
    }

    // A tag without parameters must have no argument tokens, and a tag whose parameters are all
    // optional may have none.
    private static boolean conformsToExpectedPattern(IJavaDocTag tag, List<IToken> tagTokens,
                                                     ShallowEntity relatedEntity) {
        List<EJavaDocParameter> parameters = tag.getParameters();
        if (parameters.isEmpty()) {
            return tagTokens.isEmpty();
        }

        if (allOptional(parameters) && tagTokens.isEmpty()) {
            return true;
        }

        // The pattern is anchored at both ends, so the tokens must consist exactly of each
        // parameter's pattern in order, with any number of line breaks before and after each one.
        TokenPattern pattern = new TokenPattern().beginningOfStream();
        for (EJavaDocParameter parameter : parameters) {
            pattern.repeated(ETokenType.EOL).sequence(parameter.getPattern(relatedEntity)).repeated(ETokenType.EOL);
        }
        pattern.endOfStream();
        return pattern.matchesAnywhere(tagTokens);
    }

    private static boolean allOptional(List<EJavaDocParameter> parameters) {
        for (EJavaDocParameter parameter : parameters) {
            if (!parameter.isOptional()) {
                return false;
            }
        }

        return true;
    }

    // Accepts a first word followed by a second word, either directly or after one line break, as
    // in "count the number".
    private static boolean isValidParamSyntax(List<IToken> commentTokens) {
        return TokenStreamUtils.hasTokenTypeSequence(commentTokens, 0, ETokenType.WORD, ETokenType.WORD)
                || TokenStreamUtils.hasTokenTypeSequence(commentTokens, 0, ETokenType.WORD, ETokenType.EOL, ETokenType.WORD);
    }
}
