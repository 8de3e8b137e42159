// Stand-in for the closed soft-token library's DeviceIDInaccessibleException (own code; see AndroidSecurIDLib).
package com.rsa.securidlib.exceptions;

public class DeviceIDInaccessibleException extends SecurIDLibException {
   public DeviceIDInaccessibleException(String message) {
      super(message);
   }
}
