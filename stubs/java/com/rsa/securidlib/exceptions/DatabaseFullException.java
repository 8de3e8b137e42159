// Stand-in for the closed soft-token library's DatabaseFullException (own code; see AndroidSecurIDLib).
package com.rsa.securidlib.exceptions;

public class DatabaseFullException extends DatabaseException {
   public DatabaseFullException(String message) {
      super(message);
   }
}
