package com.apptimize;

// Whether a node's own targeting rules failed.
enum DenyState { DENIED, NOT_DENIED }
