// Stand-in for the closed soft-token library's InvalidCtfFormatException (own code; see AndroidSecurIDLib).
package com.rsa.securidlib.ctf.exceptions;

import com.rsa.securidlib.exceptions.SecurIDLibException;

public class InvalidCtfFormatException extends SecurIDLibException {
   public InvalidCtfFormatException(String message) {
      super(message);
   }
}
