package com.apptimize;

public class MetricsRecorder {
   final ViewTrackingManager manager;

   public MetricsRecorder(ViewTrackingManager manager) {
      this.manager = manager;
   }

   public void recordLong(Long value) {
      if(value != null) {
         manager.experimentManager.enrollById(value.longValue());
      }

   }

   public void recordString(String value) {
      manager.experimentManager.incrementCounter(value);
   }
}
