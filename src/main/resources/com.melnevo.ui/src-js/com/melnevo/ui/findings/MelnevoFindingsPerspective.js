goog.provide('ts.findings.MelnevoFindingsPerspective');
