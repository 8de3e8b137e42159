// Stand-in for the closed soft-token library's CtkipInvalidUrlException (own code; see AndroidSecurIDLib).
package com.rsa.ctkip.exceptions;

import com.rsa.securidlib.exceptions.SecurIDLibException;

public class CtkipInvalidUrlException extends SecurIDLibException {
   public CtkipInvalidUrlException(String message) {
      super(message);
   }
}
