/*
 * Forwards enrollment by id and counter increments to the experiment manager held by a
 * ViewTrackingManager; a null id is ignored rather than unboxed.
 */
package com.apptimize;

public class MetricsRecorder {
   final ViewTrackingManager manager;

   public MetricsRecorder(ViewTrackingManager manager) {
      this.manager = manager;
   }

   public void enrollById(Long id) {
      if(id != null) {
         manager.experimentManager.enrollById(id.longValue());
      }

   }

   public void incrementCounter(String counter) {
      manager.experimentManager.incrementCounter(counter);
   }
}
