package com.apptimize;

public class StringCharSequenceConverter implements Converter<String, CharSequence> {
   @Override
   public String convertFrom(CharSequence sequence) {
      String result;
      if(sequence == null) {
         result = "";
      } else {
         result = sequence.toString();
      }

      return result;
   }

   @Override
   public CharSequence convertTo(String value) {
      return value;
   }

   @Override
   public Class<String> getType() {
      return String.class;
   }

   @Override
   public Class<CharSequence> getTargetType() {
      return CharSequence.class;
   }
}
