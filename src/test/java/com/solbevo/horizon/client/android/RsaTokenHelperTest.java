/*
 * Robolectric tests of the token helper singleton as the token screens use it: import from CTF
 * data, from a password-sealed token file and by CTKIP provisioning, then read metadata, get
 * one-time codes with or without a PIN, rename and delete. A failed import returns null and
 * broadcasts a progress-dismiss intent carrying an error key. importError turns the latest such
 * broadcast into toast text through showErrorMessage, so tests compare against the string
 * resources. The token library package is instrumented by Robolectric, so the test's clock moves
 * affect the code it computes.
 */
package com.solbevo.horizon.client.android;

import android.app.Application;
import android.content.Intent;

import com.rsa.securidlib.Otp;
import com.rsa.securidlib.tokenstorage.TokenMetadata;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Soft tokens through RsaTokenHelper as the token screens call it (token library: the stand-in in stubs/). */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class, instrumentedPackages = "com.rsa")
public class RsaTokenHelperTest {
   // Serial 100000000001, expiry 2099-12-31, PIN type 0, seed sealed with the empty password, nickname Work.
   private static final String CTF = "CTF1.100000000001.20991231.0.WKR6qtZofTWo9XveprklWa7bY3ZHQftxEYETP9Wkx"
         + "-IpvP6C8dOHnnYFDeQNVlUszelkWt-bwBd9SnAE.Work";
   // Seed sealed with the password "filepass".
   private static final String FILE_SEED = "chTA0p_QGejwTgaiROY49uDVzrGHsrLA2pa6TeaZOjD3RR0EAFCB7NFUI_VxGMfVM_P-qnv"
         + "_8Oa-PwwQ";

   private Application app;
   private RsaTokenHelper helper;

   @Before
   public void setUp() throws Exception {
      // Clearing the singleton makes getInstance build a fresh helper bound to this test's
      // application.
      ReflectionHelpers.setStaticField(RsaTokenHelper.class, "instance", null);
      app = RuntimeEnvironment.getApplication();
      helper = RsaTokenHelper.getInstance(app);
   }

   /** The message ImportTokenPrompt shows for the failure that the helper broadcast last. */
   private String importError() {
      // Broadcasts sent during this test, in order; there must be at least one, or the index of
      // the last is -1.
      List<Intent> sent = shadowOf(app).getBroadcastIntents();
      Intent last = sent.get(sent.size() - 1);
      assertEquals("com.solbevo.horizon.client.android.DismissProgressdialog", last.getAction());
      // The extra holds an error key, which showErrorMessage turns into the toast checked by the
      // caller.
      helper.showErrorMessage(last.getStringExtra("com.solbevo.horizon.client.android.ImportTokenException"));
      return ShadowToast.getTextOfLatestToast();
   }

   @Test
   public void importsFromCtfLinkAndCountsDownTokencodesWithPin() {
      // The CTF data is passed inside a link as its ctfData query parameter, with an empty
      // password; the helper returns the token's serial.
      String serial = helper.importTokenFromCtf("http://127.0.0.1/securid/ctf?ctfData=" + CTF, "");
      assertEquals("100000000001", serial);
      TokenMetadata token = helper.getTokenMetadata(serial);
      assertEquals("Work", token.getNickname());
      assertEquals(0, token.getType());
      assertEquals(4102358400000L, token.getExpirationDate());

      // A PIN-typed token gives an 8-digit code with 1 to 60 seconds left in its period; a
      // different PIN gives a different code, and a two-digit PIN gives null.
      Otp first = helper.getOtp(serial, "1234".getBytes());
      int left = first.getTimeRemaining();
      assertTrue(left >= 1 && left <= 60);
      assertTrue(first.getOtp().matches("\\d{8}"));
      assertNotEquals(first.getOtp(), helper.getOtp(serial, "5678".getBytes()).getOtp());
      assertNull(helper.getOtp(serial, "12".getBytes()));
      // Moving to one second before the period ends keeps the same code with 1 s left; one more
      // second starts a new period with a new code and 60 s. For example, 37 s left means
      // advancing 36 and then 1.
      ShadowSystemClock.advanceBy(Duration.ofSeconds(left - 1));
      Otp same = helper.getOtp(serial, "1234".getBytes());
      assertEquals(first.getOtp(), same.getOtp());
      assertEquals(1, same.getTimeRemaining());
      ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
      Otp next = helper.getOtp(serial, "1234".getBytes());
      assertNotEquals(first.getOtp(), next.getOtp());
      assertEquals(60, next.getTimeRemaining());

      // Importing the same token again returns null with the duplicate error, and a truncated CTF
      // gives the invalid-format error.
      assertNull(helper.importTokenFromCtf(CTF, ""));
      assertEquals(app.getString(R.string.rsa_duplicate_token_exception), importError());
      assertNull(helper.importTokenFromCtf("CTF1.100000000002.2099", ""));
      assertEquals(app.getString(R.string.rsa_invalid_ctf_format_exception), importError());
   }

   @Test
   public void importsTokenFileWithItsPasswordOnly() throws Exception {
      File file = new File(app.getFilesDir(), "laptop.sdtid");
      // The token file is key=value lines; its seed is sealed with "filepass" and its PIN type is
      // 32.
      Files.write(file.toPath(), ("serial=200000000002\nnickname=Laptop\nexpires=20991231\npinType=32\nseed="
            + FILE_SEED + "\n").getBytes());
      // A wrong password returns null with the decrypt error and stores no token.
      assertNull(helper.importTokenFromFile(file.getPath(), "wrong"));
      assertEquals(app.getString(R.string.rsa_decrypt_fail_exception), importError());
      assertEquals(0, helper.getTokenCount());

      String serial = helper.importTokenFromFile(file.getPath(), "filepass");
      assertEquals("200000000002", serial);
      assertEquals("Laptop", helper.getTokenMetadata(serial).getNickname());
      assertEquals(32, helper.getTokenMetadata(serial).getType());
      // For this type-32 token a PIN yields null and a null PIN yields a code, the opposite of the
      // CTF token above.
      assertNull(helper.getOtp(serial, "1234".getBytes()));
      assertNotNull(helper.getOtp(serial, null));
   }

   @Test
   public void provisionsByCtkipFromTheLocalStandInOnly() {
      // A four-digit activation code fails with the code-length error; an address under the
      // reserved .invalid domain, which never resolves, fails with the communication error.
      assertNull(helper.importTokenFromCtkip("1234", "http://localhost:7004/ctkip", false));
      assertEquals(app.getString(R.string.rsa_ctkip_code_length_exception), importError());
      assertNull(helper.importTokenFromCtkip("1234-5678-9012", "http://provisioning.invalid/ctkip", false));
      assertEquals(app.getString(R.string.rsa_ctkip_communication_exception), importError());

      // A twelve-digit code with dashes is accepted, and the new token gets a twelve-digit serial.
      String serial = helper.importTokenFromCtkip("1234-5678-9012", "http://localhost:7004/ctkip", false);
      assertTrue(serial.matches("\\d{12}"));
      assertNotNull(helper.getOtp(serial, "1234".getBytes()));
   }

   @Test
   public void listsRenamesAndDeletesTokens() {
      String first = helper.importTokenFromCtf(CTF, "");
      // The activation code is also accepted as twelve digits without dashes.
      String second = helper.importTokenFromCtkip("123456789012", "http://127.0.0.1/ctkip", false);
      assertEquals(2, helper.getTokenList().size());

      assertTrue(helper.setTokenNickname(second, "Phone"));
      assertEquals("Phone", helper.getTokenMetadata(second).getNickname());
      assertTrue(helper.deleteToken(first));
      List<TokenMetadata> tokens = helper.getTokenList();
      assertEquals(1, tokens.size());
      assertEquals(second, tokens.get(0).getSerialNumber());

      // Renaming a deleted serial returns false; the not-found toast is shown only after the main
      // looper runs its posted work.
      assertFalse(helper.setTokenNickname(first, "Gone"));
      shadowOf(app.getMainLooper()).idle();
      assertEquals(app.getString(R.string.rsa_token_not_found_exception), ShadowToast.getTextOfLatestToast());
   }
}
