/*
 * The concrete builder for EmptyRecord; self() returns this, so inherited setters chain with this
 * exact type.
 */
package com.apptimize;

public class EmptyRecordBuilder extends EmptyRecordRequestBuilder<EmptyRecordBuilder> {
   protected EmptyRecordBuilder(EventSource source) {
      super(source);
   }

   @Override
   public EmptyRecordBuilder self() {
      return this;
   }
}
