// Stand-in for the closed soft-token library's DecryptFailException (own code; see AndroidSecurIDLib).
package com.rsa.securidlib.exceptions;

public class DecryptFailException extends SecurIDLibException {
   public DecryptFailException(String message) {
      super(message);
   }
}
