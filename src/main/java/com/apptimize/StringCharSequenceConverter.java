/*
 * Converts between a view's CharSequence and a String value: a null sequence becomes the empty
 * string, while strings pass to the view unchanged, null included.
 */
package com.apptimize;

public class StringCharSequenceConverter implements Converter<String, CharSequence> {
   @Override
   public String toValue(CharSequence sequence) {
      String result;
      if(sequence == null) {
         result = "";
      } else {
         result = sequence.toString();
      }

      return result;
   }

   @Override
   public CharSequence toViewValue(String value) {
      return value;
   }

   @Override
   public Class<String> getValueClass() {
      return String.class;
   }

   @Override
   public Class<CharSequence> getViewValueClass() {
      return CharSequence.class;
   }
}
