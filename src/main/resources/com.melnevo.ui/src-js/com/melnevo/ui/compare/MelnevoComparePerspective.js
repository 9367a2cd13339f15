goog.provide('ts.compare.MelnevoComparePerspective');
