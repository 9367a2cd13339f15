package com.melnevo.index.audit.analysis.xclones;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.solmerio.lib.commons.js_export.ExportToJavaScript;

/**
 * Status of the external X-clone detection.
 *
 */
@ExportToJavaScript
public class ExternalXCloneStatus implements Serializable {

    /**
     * Instances are stored in serialized form by ExternalXCloneIndex, so changing the fields
     * affects reading back stored statuses.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Message to indicate current state.
     */
    @JsonProperty("message")
    private String message;

    /**
     * Some more details to indicate state.
     */
    @JsonProperty("details")
    private final List<String> details = new ArrayList<>();

    /**
     * Whether detection is completed.
     */
    @JsonProperty("completed")
    private boolean completed = false;

    /**
     * The token that triggered the detection.
     */
    @JsonProperty("triggerToken")
    private String triggerToken;

    /**
     * A new status starts with no details, is not completed and has no trigger token.
     */
    public ExternalXCloneStatus(String message) {
        this.message = message;
    }

    /**
     * Get current message.
     */
    public String getMessage() {
        return message;
    }

    /**
     * Set current message and reset details.
     */
    public void setMessage(String message) {
        // Details belong to the current message, so they are cleared whenever the message changes.
        this.message = message;
        details.clear();
    }

    /**
     * Get more details to indicate state.
     */
    public List<String> getDetails() {
        // This is the live list, not a copy, so changes made by callers alter the status.
        return details;
    }

    /**
     * Set more details to indicate state. Discard previous details.
     */
    public void setDetails(String... details) {
        // Replaces the details: the previous ones are cleared before the new ones are added.
        this.details.clear();
        addDetails(details);
    }

    /**
     * Add more details to indicate state.
     */
    public void addDetails(String... details) {
        // Null entries in the arguments are added as they are; a null array throws a
        // NullPointerException.
        this.details.addAll(Arrays.asList(details));
    }

    /**
     * Whether detection was completed.
     */
    public boolean isCompleted() {
        return completed;
    }

    /**
     * Mark detection as completed.
     */
    public void setCompleted() {
        // Completion can only be switched on; nothing here sets it back to false.
        this.completed = true;
    }

    /**
     * Get the trigger token.
     */
    public String getTriggerToken() {
        return triggerToken;
    }

    /**
     * Set the trigger token.
     */
    public void setTriggerToken(String triggerToken) {
        this.triggerToken = triggerToken;
    }

}
