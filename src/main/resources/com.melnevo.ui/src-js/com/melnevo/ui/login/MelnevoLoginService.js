goog.provide('ts.login.MelnevoLoginService');
