// Stand-in for the closed soft-token library's TokenNotFoundException (own code; see AndroidSecurIDLib).
package com.rsa.securidlib.exceptions;

public class TokenNotFoundException extends SecurIDLibException {
   public TokenNotFoundException(String message) {
      super(message);
   }
}
