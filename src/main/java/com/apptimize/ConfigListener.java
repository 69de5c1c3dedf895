/*
 * Receives configuration changes, configuration clears, and experiment state transitions, each
 * tagged with its update origin.
 */
package com.apptimize;

public interface ConfigListener {
  
  public void onConfigChanged(boolean hasPendingChanges, ResultsSnapshot results);
  
  public void onConfigCleared();
  
  public void onStateChanged(
      Snapshot oldExperimentState,
      Snapshot newExperimentState,
      UpdateType origin);

}
