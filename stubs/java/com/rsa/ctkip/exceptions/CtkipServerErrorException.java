// Stand-in for the closed soft-token library's CtkipServerErrorException (own code; see AndroidSecurIDLib).
package com.rsa.ctkip.exceptions;

import com.rsa.securidlib.exceptions.SecurIDLibException;

public class CtkipServerErrorException extends SecurIDLibException {
   public CtkipServerErrorException(String message) {
      super(message);
   }
}
