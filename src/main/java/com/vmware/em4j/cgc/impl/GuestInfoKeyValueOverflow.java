package com.vmware.em4j.cgc.impl;

import java.io.IOException;

public class GuestInfoKeyValueOverflow extends IOException {
   long bytesProvided;
   long maxLength;
   
   GuestInfoKeyValueOverflow(long bytesProvided, long maxLength) {
      this.bytesProvided = bytesProvided;
      this.maxLength = maxLength;
   }
   
   /**
    * Get a recommendation on what percentage of the existing data to keep
    */
   public float getViablePercentage() {
      // Targets 99% of the limit, capped at 1. For example, a max of 1000 with 2000 provided gives
      // 0.495.
      float p = (float) ((maxLength * .99)) / bytesProvided;
      if (p > 1.0) {
         p = 1;
      }
      return p;
   }
   
   /**
    * Get a rough estimate of number of excess bytes over max
    */
   public long getExcessBytes() {
      // The result is negative when the data is under the limit.
      return bytesProvided - maxLength;
   }
}
