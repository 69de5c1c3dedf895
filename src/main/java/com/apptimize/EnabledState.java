package com.apptimize;

// Whether a node and all its parents pass their targeting rules.
enum EnabledState { ENABLED, DISABLED }
