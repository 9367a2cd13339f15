goog.provide('ts.activity.MelnevoActivityPerspective');
