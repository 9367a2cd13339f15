goog.provide('ts.project.MelnevoProjectsPerspective');
