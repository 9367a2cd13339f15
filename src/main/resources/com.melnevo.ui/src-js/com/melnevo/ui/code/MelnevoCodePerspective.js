goog.provide('ts.code.MelnevoCodePerspective');
