package com.nokia.mid.ui;

/**
 * Stand-in for the Nokia UI API's device control, which no registry serves. The phone's vibration
 * motor is not there: a request is only printed on standard output.
 */
public class DeviceControl {

   /**
    * No range check, unlike Nokia's, which throws.
    */
   public static void startVibra(int freq, long duration) {
      System.out.println(new StringBuffer().append("vibra ").append(freq).append(" ").append(duration).toString());
   }
}
