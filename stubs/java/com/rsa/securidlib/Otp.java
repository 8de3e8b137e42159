// Stand-in for the closed soft-token library's one-time code (own code; see AndroidSecurIDLib).
package com.rsa.securidlib;

public class Otp {
   private final String otp;
   private final int timeRemaining;

   public Otp(String otp, int timeRemaining) {
      this.otp = otp;
      this.timeRemaining = timeRemaining;
   }

   /** The tokencode. */
   public String getOtp() {
      return otp;
   }

   /** Seconds until the next tokencode. */
   public int getTimeRemaining() {
      return timeRemaining;
   }
}
