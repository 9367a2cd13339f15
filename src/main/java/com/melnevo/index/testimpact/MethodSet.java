package com.melnevo.index.testimpact;

import com.google.common.collect.Sets;
import com.melnevo.index.testgap.MethodLocation;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.Function;

import javax.annotation.Nonnull;

import org.solmerio.lib.commons.collections.CollectionUtils;

/**
 * Stores a set of methods together with an associated timestamp.
 * <p>
 * The set is implemented as {@link TreeSet} so that iteration over the set always returns elements in a sorted ordering.
 */
public class MethodSet implements Serializable, Iterable<String> {

    /** Serial version UID. */
    public static final long serialVersionUID = 1;

    /** Timestamp for this set. */
    private final long timestamp;

    /** Set of methods. */
    private final TreeSet<String> methods = new TreeSet<>();

    MethodSet(long timestamp) {
        this.timestamp = timestamp;
    }

    MethodSet(long timestamp, Collection<String> collection) {
        this.timestamp = timestamp;
        methods.addAll(collection);
    }

    static MethodSet of(long timestamp, Collection<MethodLocation> methodLocations) {
        return new MethodSet(timestamp, CollectionUtils.map(methodLocations, MethodLocation::toIndexKey));
    }

    private MethodSet(MethodSet sourceMethods) {
        this.timestamp = sourceMethods.timestamp;
        methods.addAll(sourceMethods.methods);
    }

    /**
     * Returns a new {@link MethodSet} with the timestamp of {@code a} containing the elements of {@code a} that are not
     * contained in {@code b}.
     */
    static MethodSet getRelativeComplement(MethodSet a, MethodSet b) {
        MethodSet complement = new MethodSet(a);
        complement.methods.removeAll(b.methods);
        return complement;
    }

    /**
     * Returns the elements contained in exactly one of the given sets as an unsorted {@link Set}.
     */
    static Set<String> getSymmetricDifference(MethodSet a, MethodSet b) {
        return Sets.symmetricDifference(a.methods, b.methods);
    }

    /**
     * Merges the two given {@link MethodSet}s into one by taking the union of both and setting the timestamp to that of
     * the older {@link MethodSet}.
     */
    public static MethodSet merge(MethodSet a, MethodSet b) {
        // A null side returns the other set itself, not a copy; both null gives null.
        if (a == null) {
            return b;
        } else if (b == null) {
            return a;
        }
        // The union is seeded from a's methods, so neither input is modified.
        MethodSet result = new MethodSet(Math.min(a.getTimestamp(), b.getTimestamp()), a.methods);
        result.methods.addAll(b.methods);
        return result;
    }

    /**
     * Adds the given element
     */
    public void add(String method) {
        methods.add(method);
    }

    /**
     * Adds a collection of methods to this {@link MethodSet}
     */
    public void addAll(Collection<String> method) {
        methods.addAll(method);
    }

    /**
     * Removes all elements from this MethodSet which are contained in the given collection.
     */
    public boolean removeAll(Collection<String> methods) {
        return this.methods.removeAll(methods);
    }

    @Nonnull
    @Override
    public Iterator<String> iterator() {
        return methods.iterator();
    }

    public List<String> toList() {
        // The returned list is a sorted copy of the current contents.
        return Collections.unmodifiableList(new ArrayList<>(methods));
    }

    public Set<String> toSet() {
        // The returned set is a read-only view, so later changes to this set show through it.
        return Collections.unmodifiableSet(methods);
    }

    /** Returns timestamp associated with this set. */
    public long getTimestamp() {
        return timestamp;
    }

    /**
     * Transforms each method using a given mapping.
     * <p>
     * Mapping is performed from methods in this set to the {@link Optional} target method in the given mapping.
     * Methods where the mapping returns an empty {@link Optional} are simply removed.
     *
     * @param mapping A mapping from old method to the optional target method.
     * @return True, if any of the methods was changed by this operation.
     */
    public boolean transform(Function<String, Optional<String>> mapping) {
        // Mapped values are collected first and written back after the loop, because the TreeSet
        // cannot change while it is iterated.
        List<String> mappedMethods = new ArrayList<>(methods.size());
        boolean hadChanges = false;

        for (String method : methods) {
            Optional<String> mappedMethod = mapping.apply(method);

            if (!mappedMethod.isPresent()) {
                hadChanges = true;
                continue;
            }
            // Two methods mapping to the same target collapse into one entry, yet this counts as a
            // change only if some target differs from its source.
            hadChanges = hadChanges || !method.equals(mappedMethod.get());
            mappedMethods.add(mappedMethod.get());
        }

        methods.clear();
        methods.addAll(mappedMethods);

        return hadChanges;
    }

    /** All methods in the set. */
    public Set<String> getMethodKeys() {
        return CollectionUtils.asUnmodifiable(methods);
    }

    /** Whether this set is empty. */
    public boolean isEmpty() {
        return methods.isEmpty();
    }
}
