goog.provide('ts.tests.MelnevoTestsPerspective');
