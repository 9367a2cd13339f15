package org.solmerio.engine.service.repository;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

import org.solmerio.lib.commons.js_export.ExportToJavaScript;

/**
 * A simple bean that provides the timestamps of the first and the most recent commit
 * of a repository
 */
@ExportToJavaScript
public class RepositorySummary implements Serializable {

    /**
     * The timestamp (ms since 1970) of the earliest logged commit in this repository.
     */
    @JsonProperty("firstCommit")
    private final long firstCommit;

    /**
     * The timestamp (ms since 1970) of the most recent logged commit in this repository.
     */
    @JsonProperty("mostRecentCommit")
    private final long mostRecentCommit;

    /**
     * Both values are stored as given; the constructor does not check that firstCommit precedes
     * mostRecentCommit.
     */
    public RepositorySummary(long firstCommit, long mostRecentCommit) {
        this.firstCommit = firstCommit;
        this.mostRecentCommit = mostRecentCommit;
    }

    public long getFirstCommit() {
        return this.firstCommit;
    }

    public long getMostRecentCommit() {
        return this.mostRecentCommit;
    }

}
