// Stand-in for the closed soft-token library's TokenImportFailureException (own code; see AndroidSecurIDLib).
package com.rsa.securidlib.exceptions;

public class TokenImportFailureException extends SecurIDLibException {
   public TokenImportFailureException(String message) {
      super(message);
   }
}
