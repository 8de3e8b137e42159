// Stand-in for the closed soft-token library's ExpiredTokenException (own code; see AndroidSecurIDLib).
package com.rsa.securidlib.exceptions;

public class ExpiredTokenException extends SecurIDLibException {
   public ExpiredTokenException(String message) {
      super(message);
   }
}
