// Stand-in for the closed soft-token library's DatabaseException (own code; see AndroidSecurIDLib).
package com.rsa.securidlib.exceptions;

public class DatabaseException extends SecurIDLibException {
   public DatabaseException(String message) {
      super(message);
   }
}
