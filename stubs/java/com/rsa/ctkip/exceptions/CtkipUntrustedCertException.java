// Stand-in for the closed soft-token library's CtkipUntrustedCertException (own code; see AndroidSecurIDLib).
package com.rsa.ctkip.exceptions;

import com.rsa.securidlib.exceptions.SecurIDLibException;

public class CtkipUntrustedCertException extends SecurIDLibException {
   public CtkipUntrustedCertException(String message) {
      super(message);
   }
}
