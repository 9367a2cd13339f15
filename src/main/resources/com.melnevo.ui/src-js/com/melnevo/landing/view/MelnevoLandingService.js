goog.provide('ts.landing.MelnevoLandingService');
