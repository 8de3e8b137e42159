// Stand-in for the closed soft-token library's base exception (own code; see AndroidSecurIDLib).
package com.rsa.securidlib.exceptions;

public class SecurIDLibException extends Exception {
   public SecurIDLibException(String message) {
      super(message);
   }
}
