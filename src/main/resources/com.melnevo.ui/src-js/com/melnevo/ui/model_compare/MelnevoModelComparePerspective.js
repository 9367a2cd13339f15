goog.provide('ts.model_compare.MelnevoModelComparePerspective');
