goog.provide('ts.tasks.MelnevoTasksPerspective');
