/*
 * Stand-in for the closed SecurID soft-token library (com.rsa.securidlib, com.rsa.ctkip), which no registry
 * serves. Own code written from its callers (RsaTokenHelper and the token screens); it computes no real
 * SecurID tokencodes and speaks no real CT-KIP.
 *
 * Token store: the SharedPreferences "securid_tokens" of the given Context, one entry a token:
 *   serial -> expiry (epoch ms) | PIN type | seed (Base64) | nickname
 * CTF string (also found as the ctfData=... parameter of a link):
 *   CTF1.<serial, 12 digits>.<expiry, yyyyMMdd>.<PIN type>.<sealed seed>.<nickname, may be empty>
 * Token file (.sdtid): Java properties text with the keys serial, nickname, expires (yyyyMMdd), pinType, seed
 *   (the sealed seed).
 * Sealed seed: Base64url(salt 16 bytes | IV 12 bytes | AES-128-GCM of the seed), the key being
 *   PBKDF2WithHmacSHA256(password, salt, 10000 rounds, 128 bits); an empty password is a password too, and a
 *   wrong one fails the GCM tag. A token expires at 00:00 UTC of its expiry date.
 * PIN type: 32 is a token without PIN (the PIN must be empty); any other takes a PIN of 4 to 8 digits, or none
 *   (to read the countdown).
 * Tokencode: 8 digits from HMAC-SHA256(seed, 60 s time step as 8 bytes | PIN bytes); a new one every 60 s.
 * CT-KIP: no provisioning server can be had. The stand-in server answers at http(s)://localhost or 127.0.0.1
 *   only, any other host giving CtkipCommunicationException; a URL that is not http(s) with a host gives
 *   CtkipInvalidUrlException. The activation code (dashes and spaces ignored) must be 12 digits. An https URL
 *   needs disableSsl, the stand-in having no trusted certificate. The token it provisions: serial 12 digits of
 *   SHA-256(URL | code), seed HMAC-SHA256(code, URL) cut to 16 bytes, PIN type 0, valid 3 years.
 */
package com.rsa.securidlib.android;

import android.content.Context;
import android.content.SharedPreferences;

import com.rsa.ctkip.exceptions.CtkipCommunicationException;
import com.rsa.ctkip.exceptions.CtkipInvalidActivationCodeLengthException;
import com.rsa.ctkip.exceptions.CtkipInvalidUrlException;
import com.rsa.ctkip.exceptions.CtkipUntrustedCertException;
import com.rsa.securidlib.Otp;
import com.rsa.securidlib.ctf.exceptions.CtfPasswordIncorrectException;
import com.rsa.securidlib.ctf.exceptions.InvalidCtfFormatException;
import com.rsa.securidlib.exceptions.DecryptFailException;
import com.rsa.securidlib.exceptions.DuplicateTokenException;
import com.rsa.securidlib.exceptions.ExpiredTokenException;
import com.rsa.securidlib.exceptions.InvalidParameterException;
import com.rsa.securidlib.exceptions.SecurIDLibException;
import com.rsa.securidlib.exceptions.TokenImportFailureException;
import com.rsa.securidlib.exceptions.TokenNotFoundException;
import com.rsa.securidlib.tokenstorage.TokenMetadata;

import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.Base64;
import java.util.Enumeration;
import java.util.Locale;
import java.util.Properties;
import java.util.TreeSet;
import java.util.Vector;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

import static java.nio.charset.StandardCharsets.UTF_8;

public class AndroidSecurIDLib {
   private static final int PERIOD = 60;
   private static final int NO_PIN = 32;
   private final SharedPreferences store;

   public AndroidSecurIDLib(Context context) {
      store = context.getSharedPreferences("securid_tokens", Context.MODE_PRIVATE);
   }

   public Enumeration<TokenMetadata> getTokenList() throws SecurIDLibException {
      Vector<TokenMetadata> tokens = new Vector<>();
      for (String serial : new TreeSet<>(store.getAll().keySet())) {
         tokens.add(metadata(serial, record(serial)));
      }
      return tokens.elements();
   }

   public void setTokenNickname(String serial, String nickname) throws SecurIDLibException {
      String[] r = record(serial);
      put(serial, r[0], r[1], r[2], nickname == null ? "" : nickname);
   }

   public void deleteToken(String serial) throws SecurIDLibException {
      record(serial);
      store.edit().remove(serial).apply();
   }

   public Otp getOtp(String serial, byte[] pin) throws SecurIDLibException {
      String[] r = record(serial);
      TokenMetadata token = metadata(serial, r);
      long now = System.currentTimeMillis();
      if (token.isTokenExpired(now)) {
         throw new ExpiredTokenException(serial);
      }
      String given = new String(pin, UTF_8);
      if (!given.isEmpty() && (token.getType() == NO_PIN || !given.matches("\\d{4,8}"))) {
         throw new InvalidParameterException("PIN not accepted");
      }
      long seconds = now / 1000;
      byte[] mac = hmac(Base64.getDecoder().decode(r[2]),
            ByteBuffer.allocate(8).putLong(seconds / PERIOD).array(), pin);
      int code = (ByteBuffer.wrap(mac).getInt() & 0x7fffffff) % 100000000;
      return new Otp(String.format(Locale.ROOT, "%08d", code), (int) (PERIOD - seconds % PERIOD));
   }

   public String importTokenFromCtf(String ctf, byte[] password) throws SecurIDLibException {
      int at = ctf == null ? -1 : ctf.indexOf("ctfData=");
      try {
         if (at >= 0) {
            ctf = URLDecoder.decode(ctf.substring(at + 8).split("&")[0], "UTF-8");
         }
      } catch (Exception e) {
         throw new InvalidCtfFormatException("bad ctfData parameter");
      }
      String[] f = ctf == null ? new String[0] : ctf.split("\\.", 6);
      if (f.length != 6 || !f[0].equals("CTF1")) {
         throw new InvalidCtfFormatException("not a CTF1 string");
      }
      return add(f[1], f[5], f[2], f[3], f[4], password, false);
   }

   public String importTokenFromFile(String path, byte[] password) throws SecurIDLibException {
      Properties p = new Properties();
      try (Reader in = new InputStreamReader(new FileInputStream(path), UTF_8)) {
         p.load(in);
      } catch (Exception e) {
         throw new TokenImportFailureException("cannot read " + path);
      }
      return add(p.getProperty("serial"), p.getProperty("nickname", ""), p.getProperty("expires"),
            p.getProperty("pinType"), p.getProperty("seed"), password, true);
   }

   public String importTokenFromCtkip(String activationCode, String serverUrl, boolean disableSsl)
         throws SecurIDLibException {
      URI url;
      try {
         url = new URI(serverUrl);
      } catch (Exception e) {
         throw new CtkipInvalidUrlException("bad URL " + serverUrl);
      }
      String scheme = url.getScheme();
      if (url.getHost() == null || !("http".equals(scheme) || "https".equals(scheme))) {
         throw new CtkipInvalidUrlException("not an http(s) URL: " + serverUrl);
      }
      String code = activationCode == null ? "" : activationCode.replaceAll("[- ]", "");
      if (!code.matches("\\d{12}")) {
         throw new CtkipInvalidActivationCodeLengthException("activation code needs 12 digits");
      }
      if (!url.getHost().equals("localhost") && !url.getHost().equals("127.0.0.1")) {
         throw new CtkipCommunicationException("no provisioning server at " + url.getHost());
      }
      if ("https".equals(scheme) && !disableSsl) {
         throw new CtkipUntrustedCertException("the provisioning server's certificate is not trusted");
      }
      byte[] id;
      try {
         id = MessageDigest.getInstance("SHA-256").digest((serverUrl + "|" + code).getBytes(UTF_8));
      } catch (GeneralSecurityException e) {
         throw new IllegalStateException(e);
      }
      String serial = String.format(Locale.ROOT, "%012d",
            (ByteBuffer.wrap(id).getLong() & Long.MAX_VALUE) % 1000000000000L);
      byte[] seed = Arrays.copyOf(hmac(code.getBytes(UTF_8), serverUrl.getBytes(UTF_8)), 16);
      return save(serial, "", System.currentTimeMillis() + 3 * 365 * 86400000L, 0, seed);
   }

   /** Reads a token from import data: bad data and a wrong password throw the exception of its kind. */
   private String add(String serial, String nickname, String expires, String pinType, String sealed,
         byte[] password, boolean file) throws SecurIDLibException {
      long expiry;
      int type;
      byte[] data;
      try {
         if (!serial.matches("\\d{12}")) {
            throw new IllegalArgumentException("serial");
         }
         expiry = LocalDate.parse(expires, DateTimeFormatter.BASIC_ISO_DATE).atStartOfDay(ZoneOffset.UTC)
               .toInstant().toEpochMilli();
         type = Integer.parseInt(pinType);
         data = Base64.getUrlDecoder().decode(sealed);
         if (data.length < 45) {
            throw new IllegalArgumentException("seed");
         }
      } catch (RuntimeException e) {
         throw file ? new TokenImportFailureException("bad token file") : new InvalidCtfFormatException("bad CTF field");
      }
      byte[] seed;
      try {
         SecretKeyFactory factory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256");
         byte[] key = factory.generateSecret(new PBEKeySpec(new String(password, UTF_8).toCharArray(),
               Arrays.copyOf(data, 16), 10000, 128)).getEncoded();
         Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
         cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, data, 16, 12));
         seed = cipher.doFinal(data, 28, data.length - 28);
      } catch (GeneralSecurityException e) {
         throw file ? new DecryptFailException("wrong password") : new CtfPasswordIncorrectException("wrong password");
      }
      return save(serial, nickname, expiry, type, seed);
   }

   private String save(String serial, String nickname, long expiry, int type, byte[] seed)
         throws SecurIDLibException {
      if (store.contains(serial)) {
         throw new DuplicateTokenException(serial);
      }
      if (expiry <= System.currentTimeMillis()) {
         throw new ExpiredTokenException(serial);
      }
      put(serial, String.valueOf(expiry), String.valueOf(type), Base64.getEncoder().encodeToString(seed), nickname);
      return serial;
   }

   private void put(String serial, String expiry, String type, String seed, String nickname) {
      store.edit().putString(serial, expiry + "|" + type + "|" + seed + "|" + nickname).apply();
   }

   private String[] record(String serial) throws TokenNotFoundException {
      String r = serial == null ? null : store.getString(serial, null);
      if (r == null) {
         throw new TokenNotFoundException("no token " + serial);
      }
      return r.split("\\|", 4);
   }

   private static TokenMetadata metadata(String serial, String[] r) {
      return new TokenMetadata(serial, r[3], Long.parseLong(r[0]), Integer.parseInt(r[1]));
   }

   private static byte[] hmac(byte[] key, byte[]... parts) {
      try {
         Mac mac = Mac.getInstance("HmacSHA256");
         mac.init(new SecretKeySpec(key, "HmacSHA256"));
         for (byte[] part : parts) {
            mac.update(part);
         }
         return mac.doFinal();
      } catch (GeneralSecurityException e) {
         throw new IllegalStateException(e);
      }
   }
}
