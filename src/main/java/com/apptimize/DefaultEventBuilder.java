package com.apptimize;

public class DefaultEventBuilder extends EmptyRequestBuilder<DefaultEventBuilder> {
   protected DefaultEventBuilder(EventSource source) {
      super(source);
   }

   @Override
   public DefaultEventBuilder self() {
      return this;
   }
}
