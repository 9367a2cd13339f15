package com.melnevo.service.testimpact.prioritization;

import com.melnevo.index.testimpact.MethodId;

import java.util.Collection;
import java.util.Comparator;
import java.util.Set;

import org.solmerio.lib.commons.test.IndexValueClass;

/**
 * Any object that can be used to prioritize tests by score with the aim to optimize the upload order to reach 100%
 * method coverage as soon as possible.
 */
@IndexValueClass
public interface IPrioritizableTests {

    /** Compares the given objects by the current score. */
    Comparator<IPrioritizableTests> COMPARATOR_BY_SCORE = Comparator
            .comparingDouble(IPrioritizableTests::getCurrentScore);

    /** Returns all the reasons for using a test case in a prioritized list of {@link IPrioritizableTests}s. */
    Set<ETestSelectionReason> getSelectionReasons();

    /**
     * Returns the duration in milliseconds. If no duration was set, {@code durationValueIfNotSet} is returned.
     */
    long getDurationInMs(long durationValueIfNotSet);

    /**
     * Set the value of the score after one iteration of the algorithm.
     */
    void setCurrentScore(double currentScore);

    /**
     * Set this object's rank after prioritization is finished.
     */
    void setRank(int rank);

    /**
     * Returns the score that this object received after the last prioritization iteration.
     */
    double getCurrentScore();

    /**
     * Returns all the {@link MethodId}s that are covered by the test case.
     */
    Set<MethodId> getCoveredMethods();

    /**
     * Initializes the set of additionally covered methods and adds the given set of methods. This method should be
     * called before each prioritization run. The additionally covered methods are decreased at each iteration until
     * there are no more.
     */
    void initAdditionallyCoveredMethods(Set<MethodId> methodsToTest);

    /**
     * Resets the set of additionally covered methods to the state before a prioritization run.
     */
    void resetCurrentAdditionallyCoveredMethods();

    /**
     * Remove the given methods from the set of additionally covered methods.
     */
    void removeFromCurrentAdditionallyCoveredMethods(Collection<MethodId> methodsToRemove);

    /** Returns the number of methods that were covered by the test case. */
    long getNumberOfCoveredMethods();

    /**
     * Returns the number of test gaps that were covered during one prioritization iteration. This is decremented as
     * methods are removed from the set of additionally covered methods.
     */
    long getNumberOfCurrentAdditionallyCoveredMethods();

    /**
     * Returns the methods covered by this test that are in the set of methods under test before any prioritization run.
     * This should be set via {@link #initAdditionallyCoveredMethods(Set)} before any prioritization run!
     */
    Set<MethodId> getCoveredChangedMethods();

    /**
     * Returns the location of all changed methods.
     */
    Set<MethodId> getChangedMethodLocations();

    /**
     * Increments the number of additionally covered methods.
     */
    void incrementNumberOfAdditionallyCoveredMethods();
}
