package com.apptimize;

// Gives each thread its own ThreadContext
class PerThreadState extends ThreadLocal<ThreadContext> {
  final SyncLock lock;

  PerThreadState(SyncLock lock) {
    this.lock = lock;
  }

  @Override
  public ThreadContext initialValue() {
    return new ThreadContext();
  }
}
