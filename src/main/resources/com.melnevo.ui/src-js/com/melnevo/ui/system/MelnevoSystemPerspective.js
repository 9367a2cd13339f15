goog.provide('ts.system.MelnevoSystemPerspective');
