// Stand-in for the closed soft-token library's token description (own code; see AndroidSecurIDLib).
package com.rsa.securidlib.tokenstorage;

public class TokenMetadata {
   private final String serialNumber;
   private String nickname;
   private final long expirationDate;
   private final int type;

   public TokenMetadata(String serialNumber, String nickname, long expirationDate, int type) {
      this.serialNumber = serialNumber;
      this.nickname = nickname;
      this.expirationDate = expirationDate;
      this.type = type;
   }

   public String getSerialNumber() {
      return serialNumber;
   }

   public String getNickname() {
      return nickname;
   }

   /** Changes this copy only; AndroidSecurIDLib.setTokenNickname changes the stored token. */
   public void setNickname(String nickname) {
      this.nickname = nickname;
   }

   /** Epoch milliseconds. */
   public long getExpirationDate() {
      return expirationDate;
   }

   public boolean isTokenExpired(long now) {
      return now >= expirationDate;
   }

   /** PIN type: 32 is a token without PIN, any other value takes a PIN. */
   public int getType() {
      return type;
   }
}
