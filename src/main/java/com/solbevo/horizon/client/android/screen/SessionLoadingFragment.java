/*
 * Shows a non-cancelable progress dialog whose message depends on the EXTRA_IS_APP_SESSION
 * argument. Callers can read and advance its progress bar. The listener's onDismissed runs when
 * the fragment is destroyed. The listener comes through newInstance and is kept in a field, not in
 * the arguments bundle.
 */
package com.solbevo.horizon.client.android.screen;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.solbevo.horizon.client.android.R;

/**
 * Implements the UI and logic of the dialog presented
 * during the connection.
 */
public class SessionLoadingFragment extends DialogFragment {

    private LoadingListener listener;
    private ProgressBar progressBar;

    /**
     * Only sets the listener. Arguments must be attached before the view is built, because
     * onCreateView reads them directly.
     */
    public static SessionLoadingFragment newInstance(LoadingListener listener) {
        SessionLoadingFragment fragment = new SessionLoadingFragment();
        fragment.listener = listener;
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.session_loading, container, false);
        TextView text = (TextView) view.findViewById(android.R.id.text1);

        progressBar = (ProgressBar) view.findViewById(android.R.id.progress);
        if (getArguments().getBoolean("EXTRA_IS_APP_SESSION", false)) {
            text.setText(R.string.dialog_progress_message_app);
        } else {
            text.setText(R.string.dialog_progress_message_desktop);
        }

        // Back presses and outside touches do not close the dialog.
        setCancelable(false);

        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The listener, if still set, is notified after the superclass call returns.
        if (listener != null) {
            listener.onDismissed();
        }
    }

    /**
     * Returns 0 until the view has been created.
     */
    public int getProgress() {
        if (progressBar != null) {
            return progressBar.getProgress();
        }
        return 0;
    }

    /**
     * Has no effect until the view has been created.
     */
    public void incrementProgress(int incr) {
        if (progressBar != null) {
            progressBar.incrementProgressBy(incr);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Style 0 is STYLE_NORMAL, used here with the custom theme.
        setStyle(0, R.style.SessionLoadingDialog);
    }

    public interface LoadingListener {
        void onDismissed();
    }
}
