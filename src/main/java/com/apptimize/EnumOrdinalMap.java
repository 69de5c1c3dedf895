/*
 * Maps Kind ordinals to case numbers 1 to 3; unassigned slots stay 0, and a missing constant's
 * NoSuchFieldError is swallowed rather than failing initialization.
 */
package com.apptimize;

class EnumOrdinalMap {
   static final int[] switchMap = new int[Kind.values().length];

   static {
      try {
         switchMap[Kind.PRIMARY.ordinal()] = 1;
      } catch (NoSuchFieldError e) {
      }

      try {
         switchMap[Kind.SECONDARY.ordinal()] = 2;
      } catch (NoSuchFieldError e) {
      }

      try {
         switchMap[Kind.TERTIARY.ordinal()] = 3;
      } catch (NoSuchFieldError e) {
      }

   }
}
