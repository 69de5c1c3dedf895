package com.apptimize;

// What a failed id-list download does: IGNORE goes on without it, WAIT never completes the request.
enum FailurePolicy { IGNORE, WAIT }
