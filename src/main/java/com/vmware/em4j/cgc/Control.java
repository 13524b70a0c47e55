/*
 * Holds one mutable flag, resetHistory, read and set through its accessors.
 */
package com.vmware.em4j.cgc;

public class Control {
   private boolean resetHistory;

   public boolean getResetHistory() {
      return resetHistory;
   }

   public void setResetHistory(boolean value) {
      this.resetHistory = value;
   }
}
