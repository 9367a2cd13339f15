/*
 * Carries one extract-method suggestion as a JSON-mapped value: its line span and the names of its
 * input and return parameters. It is built from an ExtractMethodCandidate by copying the
 * candidate's lines and parameter collections, and Jackson reads it back through the annotated
 * constructor.
 */
package com.melnevo.service.findings.refactoring;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import org.solmerio.lib.commons.js_export.ExportToJavaScript;

/**
 * extract-method refactoring suggestion for a TrackedFinding.
 *
 * @see ExtractMethodCandidate
 */
@ExportToJavaScript
public class RefactoringSuggestion {

    /**
     * Each property name is shared by the field annotation and the matching creator parameter, so
     * serialized and deserialized keys stay the same.
     */
    private static final String START_LINE_PROPERTY = "startLine";
    private static final String END_LINE_PROPERTY = "endLine";

    private static final String INPUT_PARAMETERS_PROPERTY = "inputParameters";
    private static final String RETURN_PARAMETERS_PROPERTY = "returnParameters";

    /** The start line. */
    @JsonProperty(START_LINE_PROPERTY)
    private final int startLine;

    /** The end line. */
    @JsonProperty(END_LINE_PROPERTY)
    private final int endLine;

    /** The input parameters. */
    @JsonProperty(INPUT_PARAMETERS_PROPERTY)
    private final Set<String> inputParameters;

    /** The return parameters. */
    @JsonProperty(RETURN_PARAMETERS_PROPERTY)
    private final Set<String> returnParameters;

    @JsonCreator
    public RefactoringSuggestion(@JsonProperty(value = START_LINE_PROPERTY) int startLine,
                                 @JsonProperty(value = END_LINE_PROPERTY) int endLine,
                                 @JsonProperty(value = INPUT_PARAMETERS_PROPERTY) Collection<String> inputParameters,
                                 @JsonProperty(value = RETURN_PARAMETERS_PROPERTY)
                                         Collection<String> returnParameters) {
        this.startLine = startLine;
        this.endLine = endLine;
        // Copies into new HashSets, so duplicate names collapse, order is not kept, and later
        // changes to the passed collections do not reach this object; a null collection throws
        // NullPointerException.
        this.inputParameters = new HashSet<>(inputParameters);
        this.returnParameters = new HashSet<>(returnParameters);
    }

    /** Creates a suggestion from the given candidate. */
    public RefactoringSuggestion(ExtractMethodCandidate candidate) {
        // Delegates to the JSON creator, so a candidate's parameters get the same set copying.
        this(candidate.getStartLine(), candidate.getEndLine(), candidate.getInputParameters(),
                candidate.getReturnParameters());
    }

    /** Returns the start line. */
    public int getStartLine() {
        return startLine;
    }

    /** Returns the end line. */
    public int getEndLine() {
        return endLine;
    }

    /** Returns the input parameters. */
    public Set<String> getInputParameters() {
        return inputParameters;
    }

    /** Returns the return parameters. */
    public Set<String> getReturnParameters() {
        return returnParameters;
    }
}
