/*
 * Stores the plugin's UI settings as a persistent state component saved to melnevo-ui.xml with
 * roaming disabled, and tells registered PropertyChangeListeners about each value a setter
 * changes. getState hands the instance itself to the platform and loadState copies saved values
 * back into it, so the fields not marked @Transient are what gets stored. All property getters and
 * setters are synchronized on the instance, and setters fire their event while holding that lock.
 */
package com.melnevo.ide.intellij;

import com.google.common.collect.ImmutableSet;
import com.intellij.openapi.components.PersistentStateComponent;
import com.intellij.openapi.components.RoamingType;
import com.intellij.openapi.components.State;
import com.intellij.openapi.components.Storage;
import com.intellij.util.xmlb.XmlSerializerUtil;
import com.intellij.util.xmlb.annotations.Transient;
import com.melnevo.ide.intellij.util.ui.MessageBundles;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.jetbrains.annotations.Nullable;

/**
 * UI related user preferences.
 */
@State(name = "UiPreferences", storages = @Storage(value = "melnevo-ui.xml", roamingType = RoamingType.DISABLED))
public class UiPreferences implements PersistentStateComponent<UiPreferences> {

    /**
     * Property names sent with each change event; listeners compare
     * PropertyChangeEvent.getPropertyName() with these to tell which setting changed.
     */
    public static final String FETCH_PRE_COMMIT_RESULTS_PROPERTY = "fetchPreCommitResults";

    public static final String FOLLOW_SELECTED_RESOURCE_PROPERTY = "followSelectedResource";

    public static final String FINDINGS_WINDOW_AUTO_EXPANDED = "findingsWindowAutoExpanded";

    public static final String FINDINGS_WINDOW_COLUMNS_PROPERTY = "findingsWindowColumns";

    public static final String PRE_COMMIT_RESULTS_WINDOW_AUTO_EXPANDED = "preCommitResultsWindowAutoExpanded";

    public static final String PRE_COMMIT_RESULTS_WINDOW_COLUMNS_PROPERTY = "preCommitResultsWindowColumns";

    @Transient
    private final PropertyChangeSupport propertyChangeSupport;

    /**
     * Not persisted, so it is false whenever a new instance is created and loaded state never
     * restores it.
     */
    @Transient
    private boolean fetchPreCommitResults;

    private boolean followSelectedResource = true;

    private boolean findingsWindowAutoExpanded = true;

    /**
     * The defaults are localized labels from the message bundle, so the stored values are those
     * display strings.
     */
    private Set<String> findingsWindowColumns = ImmutableSet.of(
            MessageBundles.getMessage(getClass(), "UiPreferences.findingsWindowColumns.category"),
            MessageBundles.getMessage(getClass(), "UiPreferences.findingsWindowColumns.group"),
            MessageBundles.getMessage(getClass(), "UiPreferences.findingsWindowColumns.lines"));

    private boolean preCommitResultsWindowAutoExpanded = true;

    private Set<String> preCommitResultsWindowColumns = Collections.emptySet();

    public UiPreferences() {
        propertyChangeSupport = new PropertyChangeSupport(this);
        fetchPreCommitResults = false;
    }

    public synchronized void addPropertyChangeListener(PropertyChangeListener listener) {
        propertyChangeSupport.addPropertyChangeListener(listener);
    }

    public synchronized void removePropertyChangeListener(PropertyChangeListener listener) {
        propertyChangeSupport.removePropertyChangeListener(listener);
    }

    public synchronized boolean isFetchPreCommitResults() {
        return fetchPreCommitResults;
    }

    public synchronized void setFetchPreCommitResults(boolean fetchPreCommitResults) {
        // The old-value argument is read before the assignment in the third argument runs, because
        // Java evaluates arguments left to right; PropertyChangeSupport fires nothing when old and
        // new are equal, so setting the current value is silent.
        propertyChangeSupport
                .firePropertyChange(FETCH_PRE_COMMIT_RESULTS_PROPERTY, this.fetchPreCommitResults,
                        this.fetchPreCommitResults = fetchPreCommitResults);
    }

    public synchronized boolean isFollowSelectedResource() {
        return followSelectedResource;
    }

    public synchronized void setFollowSelectedResource(boolean followSelectedResource) {
        propertyChangeSupport
                .firePropertyChange(FOLLOW_SELECTED_RESOURCE_PROPERTY, this.followSelectedResource,
                        this.followSelectedResource = followSelectedResource);
    }

    public synchronized boolean isFindingsWindowAutoExpanded() {
        return findingsWindowAutoExpanded;
    }

    public synchronized void setFindingsWindowAutoExpanded(boolean findingsWindowAutoExpanded) {
        propertyChangeSupport
                .firePropertyChange(FINDINGS_WINDOW_AUTO_EXPANDED, this.findingsWindowAutoExpanded,
                        this.findingsWindowAutoExpanded = findingsWindowAutoExpanded);
    }

    public synchronized Set<String> getFindingsWindowColumns() {
        // Returns a new HashSet, so callers can change it without touching the stored set or
        // skipping the change event.
        return new HashSet<>(findingsWindowColumns);
    }

    public synchronized void setFindingsWindowColumns(Set<String> findingsWindowColumns) {
        // The incoming set is copied, so later changes by the caller do not leak in. A null set
        // throws NullPointerException before the field is assigned, and a set equal to the current
        // one fires no event.
        propertyChangeSupport
                .firePropertyChange(FINDINGS_WINDOW_COLUMNS_PROPERTY, this.findingsWindowColumns,
                        this.findingsWindowColumns = new HashSet<>(findingsWindowColumns));
    }

    public synchronized boolean isPreCommitResultsWindowAutoExpanded() {
        return preCommitResultsWindowAutoExpanded;
    }

    public synchronized void setPreCommitResultsWindowAutoExpanded(boolean preCommitResultsWindowAutoExpanded) {
        propertyChangeSupport
                .firePropertyChange(PRE_COMMIT_RESULTS_WINDOW_AUTO_EXPANDED, this.preCommitResultsWindowAutoExpanded,
                        this.preCommitResultsWindowAutoExpanded = preCommitResultsWindowAutoExpanded);
    }

    public synchronized Set<String> getPreCommitResultsWindowColumns() {
        return new HashSet<>(preCommitResultsWindowColumns);
    }

    public synchronized void setPreCommitResultsWindowColumns(Set<String> preCommitResultsWindowColumns) {
        propertyChangeSupport.firePropertyChange(PRE_COMMIT_RESULTS_WINDOW_COLUMNS_PROPERTY,
                this.preCommitResultsWindowColumns,
                this.preCommitResultsWindowColumns = new HashSet<>(preCommitResultsWindowColumns));
    }

    @Nullable
    @Override
    public UiPreferences getState() {
        // Returning this lets the platform serialize the live instance, skipping the @Transient
        // fields.
        return this;
    }

    @Override
    public void loadState(UiPreferences state) {
        // Copies the values read from melnevo-ui.xml into this same instance, so existing
        // references to it stay valid.
        XmlSerializerUtil.copyBean(state, this);
    }
}
