goog.provide('ts.search.MelnevoSearchPerspective');
