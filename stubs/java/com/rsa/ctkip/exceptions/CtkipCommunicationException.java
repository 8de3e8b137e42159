// Stand-in for the closed soft-token library's CtkipCommunicationException (own code; see AndroidSecurIDLib).
package com.rsa.ctkip.exceptions;

import com.rsa.securidlib.exceptions.SecurIDLibException;

public class CtkipCommunicationException extends SecurIDLibException {
   public CtkipCommunicationException(String message) {
      super(message);
   }
}
