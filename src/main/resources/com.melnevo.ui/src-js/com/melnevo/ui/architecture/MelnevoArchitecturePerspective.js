goog.provide('ts.architecture.MelnevoArchitecturePerspective');
