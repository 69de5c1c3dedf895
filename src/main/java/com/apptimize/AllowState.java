package com.apptimize;

// Whether one of a node's override rules matched.
enum AllowState { ALLOWED, NOT_ALLOWED }
