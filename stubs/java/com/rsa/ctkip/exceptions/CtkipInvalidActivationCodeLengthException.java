// Stand-in for the closed soft-token library's CtkipInvalidActivationCodeLengthException (own code; see AndroidSecurIDLib).
package com.rsa.ctkip.exceptions;

import com.rsa.securidlib.exceptions.SecurIDLibException;

public class CtkipInvalidActivationCodeLengthException extends SecurIDLibException {
   public CtkipInvalidActivationCodeLengthException(String message) {
      super(message);
   }
}
