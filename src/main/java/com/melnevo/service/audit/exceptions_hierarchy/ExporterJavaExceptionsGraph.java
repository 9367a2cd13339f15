package com.melnevo.service.audit.exceptions_hierarchy;

import java.util.ArrayList;

import org.solmerio.lib.commons.collections.Pair;

/**
 * This class specializes {@link ExporterExceptionsGraph} for the Java programming language.
 */
public class ExporterJavaExceptionsGraph extends ExporterExceptionsGraph {

    @Override
    @SuppressWarnings("unchecked")
    protected ArrayList<Pair<String, String>> exportAPIExceptionHierarchy() {
        ArrayList<Pair<String, String>> result = new ArrayList<>();

        // Generate the edges representing the exceptions hierarchy. The first
        // elements of the pairs represents the exception while the last elements
        // represent the parent exceptions
        result.add(new Pair<>("java.lang.Error", "java.lang.Throwable"));
        result.add(new Pair<>("java.lang.Exception", "java.lang.Throwable"));
        result.add(new Pair<>("java.lang.RuntimeException", "java.lang.Exception"));

        return result;
    }
}
