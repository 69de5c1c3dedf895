package com.apptimize;

// Why experiments are evaluated: the normal evaluation of the app's own state.
enum EvalKind { DEFAULT }
