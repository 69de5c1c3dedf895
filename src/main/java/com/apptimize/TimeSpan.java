package com.apptimize;

class TimeSpan {
    final ReflectionBridge outer;
    long start, end;

    TimeSpan(ReflectionBridge outer, long start, long end) {
        this.outer = outer;
        this.start = start;
        this.end = end;
    }
}
