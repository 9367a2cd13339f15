package com.melnevo.service.testimpact.prioritization;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.commons.lang.ToStringHelpers;
import com.melnevo.index.testimpact.MethodId;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Represents a cluster of {@link PrioritizableTest}s. This object has a unique score that reflects its total
 * contribution to the prioritization system and can be used as a representative of a collective of tests that otherwise
 * would have the same method coverage.
 */
public class PrioritizableTestCluster extends PrioritizableTestBase {

    private static final long serialVersionUID = 1;

    private static final String CLUSTER_ID_PROPERTY = "clusterId";
    private static final String TESTS_PROPERTY = "tests";

    @JsonProperty(CLUSTER_ID_PROPERTY)
    private final String clusterId;

    @JsonProperty(TESTS_PROPERTY)
    private final List<PrioritizableTest> tests;

    @JsonCreator
    private PrioritizableTestCluster(@JsonProperty(CLUSTER_ID_PROPERTY) String clusterId,
                                     @JsonProperty(TESTS_PROPERTY) List<PrioritizableTest> tests) {
        // The changed locations of the cluster are the union of those of its member tests.
        super(tests.stream().flatMap(test -> test.getChangedMethodLocations().stream()).collect(Collectors.toSet()));
        this.clusterId = clusterId;
        // Copies the list so that later changes to the caller's list do not affect this cluster.
        this.tests = new ArrayList<>(tests);
    }

    public static PrioritizableTestCluster create(String clusterId, List<PrioritizableTest> tests) {
        return new PrioritizableTestCluster(clusterId, tests);
    }

    public String getClusterId() {
        return clusterId;
    }

    public List<PrioritizableTest> getTests() {
        return Collections.unmodifiableList(tests);
    }

    /**
     * Updates the tests of this cluster and re-initializes its caches of covered changed methods.
     */
    public void updateTestsInCluster(List<PrioritizableTest> tests, Set<MethodId> methodsToTest) {
        this.tests.clear();
        this.tests.addAll(tests);
        // Clearing the cached duration makes getDurationInMs add up the new tests again.
        durationInMs = null;
        coveredChangedMethods.clear();
        // The covered methods are rebuilt from the new tests first, because the initialization
        // below intersects them with the methods to test.
        coveredMethods = this.tests.stream()
                .flatMap(test -> test.getCoveredMethods().stream())
                .collect(Collectors.toSet());
        // Must run after the set is cleared and after the tests are replaced.
        initAdditionallyCoveredMethods(methodsToTest);
    }

    @Override
    public Set<ETestSelectionReason> getSelectionReasons() {
        return tests.stream().flatMap(test -> test.getSelectionReasons().stream()).collect(Collectors.toSet());
    }

    @Override
    public Set<MethodId> getCoveredMethods() {
        if (coveredMethods == null) {
            // Computed once and cached; only updateTestsInCluster replaces it.
            coveredMethods = tests.stream()
                    .flatMap(test -> test.getCoveredMethods().stream())
                    .collect(Collectors.toSet());
        }
        return coveredMethods;
    }

    @Override
    public long getDurationInMs(long durationValueIfNotSet) {
        // The default passed in is ignored; each member test without a duration counts as 10000
        // ms, so three such tests sum to 30000 ms.
        if (durationInMs == null) {
            durationInMs = 0L;
            for (PrioritizableTest test : tests) {
                durationInMs += test.getDurationInMs(10000);
            }
        }
        return durationInMs;
    }

    @Override
    public String toString() {
        return ToStringHelpers.toReflectiveStringHelper(this).toString();
    }
}
