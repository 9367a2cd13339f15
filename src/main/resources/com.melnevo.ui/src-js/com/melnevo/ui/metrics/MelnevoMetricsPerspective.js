goog.provide('ts.metrics.MelnevoMetricsPerspective');
