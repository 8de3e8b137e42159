package common;

import com.solbevo.horizon.client.android.R;

/**
 * The message shown for a session's disconnect reason as the session engine reports it.
 */
public final class ErrorCodes {
   private ErrorCodes() {
   }

   /** A string resource for errorCode: 6 the idle lock, 11 the idle logout, 23 a protocol the agent lacks. */
   public static int getMessageResId(int errorCode) {
      switch (errorCode) {
         case 6:
            return R.string.session_idle_msg;
         case 11:
            return R.string.horizon_session_idle_msg;
         case 23:
            return R.string.agent_protocol_dismatch_error_msg;
         default:
            return R.string.dialog_unknown_error_message;
      }
   }
}
