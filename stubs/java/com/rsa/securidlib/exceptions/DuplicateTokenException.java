// Stand-in for the closed soft-token library's DuplicateTokenException (own code; see AndroidSecurIDLib).
package com.rsa.securidlib.exceptions;

public class DuplicateTokenException extends SecurIDLibException {
   public DuplicateTokenException(String message) {
      super(message);
   }
}
