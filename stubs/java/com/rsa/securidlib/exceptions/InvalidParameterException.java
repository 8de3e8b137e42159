// Stand-in for the closed soft-token library's InvalidParameterException (own code; see AndroidSecurIDLib).
package com.rsa.securidlib.exceptions;

public class InvalidParameterException extends SecurIDLibException {
   public InvalidParameterException(String message) {
      super(message);
   }
}
