/*
 * An EditText that forwards three events to the SidebarDelegate.Callback set with
 * setSearchListener: each text change after it is applied, gaining focus, and the back key's
 * release before the input method handles it. While no listener is set, nothing is sent.
 */
package com.solbevo.horizon.client.android.appshift;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.EditText;

import com.solbevo.horizon.client.android.SidebarDelegate;

/**
 * The sidebar's search box: tells the sidebar host when its text changes, when it gains focus and
 * when it is closed with the back key.
 */
public class AppShiftSearchText extends EditText {
   private SidebarDelegate.Callback searchListener;

   public AppShiftSearchText(Context context, AttributeSet attrs) {
      super(context, attrs);
      // Only afterTextChanged reports, so the listener reads the text as already changed.
      addTextChangedListener(new TextWatcher() {
         @Override
         public void beforeTextChanged(CharSequence s, int start, int count, int after) {
         }

         @Override
         public void onTextChanged(CharSequence s, int start, int before, int count) {
         }

         @Override
         public void afterTextChanged(Editable s) {
            if (searchListener != null) {
               searchListener.onSearchTextChanged();
            }
         }
      });
      // Only gaining focus is reported; losing it is ignored.
      setOnFocusChangeListener((v, hasFocus) -> {
         if (hasFocus && searchListener != null) {
            searchListener.onSearchFocused();
         }
      });
   }

   public void setSearchListener(SidebarDelegate.Callback listener) {
      this.searchListener = listener;
   }

   @Override
   public boolean onKeyPreIme(int keyCode, KeyEvent event) {
      // Only the key's release reports, so one back press reports once. The event still goes on to
      // super, whose result is returned.
      if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP && searchListener != null) {
         searchListener.onSearchClosed();
      }
      return super.onKeyPreIme(keyCode, event);
   }
}
