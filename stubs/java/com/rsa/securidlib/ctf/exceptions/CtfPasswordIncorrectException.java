// Stand-in for the closed soft-token library's CtfPasswordIncorrectException (own code; see AndroidSecurIDLib).
package com.rsa.securidlib.ctf.exceptions;

import com.rsa.securidlib.exceptions.SecurIDLibException;

public class CtfPasswordIncorrectException extends SecurIDLibException {
   public CtfPasswordIncorrectException(String message) {
      super(message);
   }
}
