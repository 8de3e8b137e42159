// Stand-in for the closed soft-token library's InvalidDeviceBindingException (own code; see AndroidSecurIDLib).
package com.rsa.securidlib.exceptions;

public class InvalidDeviceBindingException extends SecurIDLibException {
   public InvalidDeviceBindingException(String message) {
      super(message);
   }
}
