/*
 * Keeps groups of pixel labels that have been found to belong together and resolves any label to
 * the smallest label in its group. RegisterEquivalentLabels finds every stored set that shares a
 * label with the input, merges those sets into one, and adds the new labels. GetEquivalence reuses
 * the same search and returns the minimum. Labels of zero or less are ignored throughout. For
 * example, registering {3,5}, then {1,4}, then {4,5} leaves one set {1,3,4,5}, and
 * GetEquivalence(5) returns 1.
 */
package com.zenrilin.pixelgrouping;

import ij.IJ;

import java.util.ArrayList;
import java.util.HashSet;

/**
 * Class for managing the equivalences between labelled pixels
 *
 */
public class EquivalenceSet {

    /*temporary LUT*/
    private final ArrayList<HashSet<Integer>> Equivalences = new ArrayList<>();

    /**
     * Retrieves the assigned group ID (= smallest value) for a given group ID.
     * This is defined by the registered equivalent labels.
     *
     * @param groupID group ID to get group ID for
     * @return assigned group ID (= smallest value of equivalences)
     */
    public int GetEquivalence(final int groupID) {
        // Wrapping the single label lets it share the search used for registration. For a label
        // found in no set, that search appends a new empty set to Equivalences as a side effect,
        // and the empty result makes this method return the label itself.
        int[] arr = {groupID};
        HashSet<Integer> set = findEquivalenceSet(arr);

        if (set == null || set.isEmpty()) {
            return groupID;
        }

        int min = getSmallestGroupID(set);
        return Math.min(min, groupID);//smallest value used as reference for group
    }

    /**
     * Find the smallest ID in a given set of integers
     *
     * @param set number set to search
     * @return smallest element of the number set
     */
    private int getSmallestGroupID(HashSet<Integer> set) {
        int min = Integer.MAX_VALUE;
        for (Integer i : set) {
            if (i < min) {
                min = i;
            }
        }

        return min;
    }

    /**
     * Register a set of labels as being equivalent
     *
     * @param neighbours array of equivalent labels
     */
    public void RegisterEquivalentLabels(int[] neighbours) {
        HashSet<Integer> set = findEquivalenceSet(neighbours);

        AddEquivalences(set, neighbours);
    }

    /**
     * Find an equivalence set containing one (or more) elements of the given
     * array of IDs
     *
     * @param values array of checked IDs
     * @return equivalence set containing one of the checked IDs or a new empty
     * set
     */
    private HashSet<Integer> findEquivalenceSet(int[] values) {
        ArrayList<HashSet<Integer>> foundSets = new ArrayList<>();

        for (HashSet<Integer> set : Equivalences) {
            for (int i = 0; i < values.length; i++) {
                // Non-positive labels are skipped, so background or unassigned entries never join
                // a set.
                if (values[i] > 0 && set.contains(values[i])) {
                    foundSets.add(set); //only add once per set!
                    break;
                }
            }
        }

        // Even a single matching set goes through MergeSets, which replaces it with a fresh copy
        // at the end of the list.
        if (!foundSets.isEmpty()) {
            return MergeSets(foundSets);
        }

        HashSet<Integer> set = new HashSet<>();
        Equivalences.add(set);

        return set;
    }

    /**
     * Merge potentially multiple equivalence sets to one equivalence set
     * 
     * @param sets sets to merge
     * @return merged equivalence set
     */
    private HashSet<Integer> MergeSets(ArrayList<HashSet<Integer>> sets) {
        HashSet<Integer> merge = new HashSet<>();

        sets.stream().forEach((HashSet<Integer> set) -> {
            merge.addAll(set);
        });

        // removeAll compares sets by content, so each merged set is removed; the log line is
        // written only when nothing was removed.
        if (!Equivalences.removeAll(sets)) {
            IJ.log("Error deleting old sets while merging...");
        }
        Equivalences.add(merge);

        return merge;
    }

    /**
     * Merge a set of labels with the contents of the given set
     * 
     * @param set set to add labels to
     * @param add labels to add
     */
    private void AddEquivalences(HashSet<Integer> set, int[] add) {
        for (int i = 0; i < add.length; i++) {
            if (add[i] > 0 && !set.contains(add[i])) {
                set.add(add[i]);
            }
        }
    }

    /**
     * Write all currently assigned equivalence groups to ImageJ's log window
     */
    public void ListEquivalenceGroups() {
        IJ.log("========================================================\n"
                + "Listing Equivalence groups\n"
        );
        for (HashSet<Integer> set : Equivalences) {
            IJ.log(set.toString());
        }
    }
}
