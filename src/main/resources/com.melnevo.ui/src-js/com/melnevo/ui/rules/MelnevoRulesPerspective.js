goog.provide('ts.rules.MelnevoRulesPerspective');
