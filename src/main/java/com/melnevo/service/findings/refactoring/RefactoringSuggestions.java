package com.melnevo.service.findings.refactoring;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.solmerio.lib.commons.js_export.ExportToJavaScript;

@ExportToJavaScript
public class RefactoringSuggestions {

    /**
     * The property names are the JSON keys shared by the fields and the JsonCreator constructor.
     */
    private static final String REFACTORING_SUGGESTIONS_PROPERTY = "refactoringSuggestions";
    private static final String METHOD_START_LINE_PROPERTY = "methodStartLine";
    private static final String METHOD_END_LINE_PROPERTY = "methodEndLine";

    /** The refactoring suggestions sorted in order from best to worst. */
    @JsonProperty(REFACTORING_SUGGESTIONS_PROPERTY)
    private final List<RefactoringSuggestion> refactoringSuggestions;

    /** The start line of the method in which the finding is located. */
    @JsonProperty(METHOD_START_LINE_PROPERTY)
    private final int methodStartLine;

    /** The end line of the method in which the finding is located. */
    @JsonProperty(METHOD_END_LINE_PROPERTY)
    private final int methodEndLine;

    @JsonCreator
    public RefactoringSuggestions(
            @JsonProperty(value = REFACTORING_SUGGESTIONS_PROPERTY) Collection<RefactoringSuggestion> refactoringSuggestions,
            @JsonProperty(value = METHOD_START_LINE_PROPERTY) int methodStartLine,
            @JsonProperty(value = METHOD_END_LINE_PROPERTY) int methodEndLine) {
        // The list is copied, keeping the best-first order given by the caller.
        this.refactoringSuggestions = new ArrayList<>(refactoringSuggestions);
        this.methodStartLine = methodStartLine;
        this.methodEndLine = methodEndLine;
    }

    public List<RefactoringSuggestion> getRefactoringSuggestions() {
        return refactoringSuggestions;
    }
}
