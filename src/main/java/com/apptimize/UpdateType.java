package com.apptimize;

// Where a new experiment state comes from: evaluated in this process, or restored from another one.
enum UpdateType { SYNC, RESTORE }
