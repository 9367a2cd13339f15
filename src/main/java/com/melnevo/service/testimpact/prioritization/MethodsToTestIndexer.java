package com.melnevo.service.testimpact.prioritization;

import com.melnevo.index.testimpact.MethodId;

import java.util.BitSet;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/** Class that computes indices for method IDs to be tested. */
public class MethodsToTestIndexer {

	 private final Map<MethodId, Integer> bitIndexByMethodId;

	 /**
     * Constructs a new method indexer by enumerating all given methods to test
     * and assigning each one an index based on its order of first appearance.
     *
     * @param methodsToTest methods to be tested
     */
	 public MethodsToTestIndexer(Set<MethodId> methodsToTest) {
		 // Each method gets the current map size as its index, which yields dense indices 0..n-1
		 // in iteration order. For three methods the indices are 0, 1 and 2.
		 bitIndexByMethodId = HashMap.newHashMap(methodsToTest.size());
		 for (MethodId methodId : methodsToTest) {
			 // The input is a set, so no key repeats and no index is skipped.
			 bitIndexByMethodId.put(methodId, bitIndexByMethodId.size());
		 }
	 }

	 /** Returns number of method IDs that should be tested. */
	 public int getNumberOfMethodsToTest() {
		 return bitIndexByMethodId.size();
	 }

	 /**
     * Converts a given methods to a sparse first bit set representation based on this
     * methods to test indexer.
     *
     * @param methods the methods to be converted
     * @return a {@link BitSet} with the corresponding bits for each method set to one
     */
	 public BitSet convertMethodsToBitSet(Set<MethodId> methods) {
		 // Methods not among those to test are ignored, so the result is the intersection with the
		 // indexed methods. An empty or disjoint input gives an empty set.
		 BitSet intersectionBits = new BitSet(bitIndexByMethodId.size());
		 for (MethodId methodId : methods) {
			 Integer bitIndex = bitIndexByMethodId.get(methodId);
			 if (bitIndex != null) {
				 intersectionBits.set(bitIndex);
			 }
		 }
		 return intersectionBits;
	 }

}
