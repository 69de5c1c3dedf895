package com.apptimize;

public interface ConfigListener {
  
  public void onConfigChanged(boolean newCodeBlockGroupAdded, ResultsSnapshot configSnapshot);
  
  public void onConfigCleared();
  
  public void onEventTracked(
      Snapshot oldExperimentState,
      Snapshot newExperimentState,
      UpdateType event);

}
