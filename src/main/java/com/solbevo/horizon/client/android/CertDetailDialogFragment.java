/*
 * Builds a non-cancelable alert dialog that shows a general certificate warning over one
 * certificate's subject and issuer names, validity dates, public key and fingerprint. The
 * certificate comes from the EXTRA_CERTIFICATE serializable argument, and details are filled in
 * only when it is an X509Certificate. A caller-supplied EXTRA_CERT_FINGERPRINT string takes the
 * place of the computed fingerprint. The OK button calls the listener given to newInstance.
 */
package com.solbevo.horizon.client.android;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.net.http.SslCertificate;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.solbevo.horizon.client.android.util.Utility;

import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.text.DateFormat;
import java.util.Date;

/**
 * Displays certificate details.
 *
 */
@SuppressLint("ValidFragment")
public class CertDetailDialogFragment extends DialogFragment {
    /**
     * Set only by newInstance and kept in a field rather than in the arguments. A fragment
     * recreated by the system therefore has a null listener, and OK then does nothing.
     */
    private CertificateDialogListener listener;

    @SuppressLint("DefaultLocale")
    private static String getFingerprint(Certificate cert) {
        String fingerPrint = null;
        try {
            byte[] certEncoded = cert.getEncoded();
            String md = Utility.sha1Hex(certEncoded);
            fingerPrint = md.toUpperCase();
            fingerPrint = fingerPrint.replaceAll("(.{2})", "$0 ").trim();
        } catch (CertificateEncodingException e) {
            AppLog.warnWithThrowable("CertDetailDialogFragment",
                    "Error when getting encoded format of the certificate", e);
        }
        return fingerPrint;
    }

    /**
     * Create a certificate detail dialog fragment instance to prompt certificate details to user.
     * @param listener Callback listener when user accepts the certificate.
     * @return certificate detail dialog fragment instance
     */
    public static CertDetailDialogFragment newInstance(CertificateDialogListener listener) {
        CertDetailDialogFragment cddf = new CertDetailDialogFragment();
        // Making the fragment non-cancelable keeps back presses and outside touches from
        // dismissing it, so OK is the only way out.
        cddf.setCancelable(false);
        cddf.listener = listener;
        return cddf;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = null;
        View certWarnView = null;
        FragmentActivity activity = getActivity();
        builder = new AlertDialog.Builder(activity);
        LayoutInflater inflater = LayoutInflater.from(activity);
        certWarnView = inflater.inflate(R.layout.certificate_view, null);

        builder.setIcon(R.drawable.certificate_view);
        builder.setTitle(R.string.certificate_view_title);
        builder.setCancelable(false);

        builder.setView(certWarnView);

        builder.setPositiveButton(R.string.action_ok, new Dialog.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (listener != null) listener.onAccept();
            }
        });

        // add the general warning message (the reason for the server to reject a certificate is
        // not available in most cases)
        LinearLayout placeholder = certWarnView.findViewById(R.id.placeholder);
        // With a non-null root, inflate attaches the warning layout to placeholder and returns
        // placeholder itself. The cast and the search for R.id.warning therefore work on
        // placeholder.
        LinearLayout certWarningViews = (LinearLayout) inflater.inflate(R.layout.certificate_warning, placeholder);

        TextView warnView = certWarningViews.findViewById(R.id.warning);
        warnView.setText(R.string.certificate_error_message_general);

        // Filled before create, since all detail fields live inside certWarnView.
        populateDetails(certWarnView);
        return builder.create();
    }

    /**
     * Each field is looked up and set only if the layout has it, so a layout without some ids
     * simply shows fewer details. A certificate that is not X.509 leaves every field as inflated.
     */
    protected void populateDetails(View view) {
        Bundle args = getArguments();

        Certificate cert = (Certificate) args.getSerializable("EXTRA_CERTIFICATE");
        if (cert instanceof X509Certificate) {
            X509Certificate x509Cert = (X509Certificate) cert;
            // SslCertificate exposes the subject and issuer as DName objects split into common
            // name, organization and unit.
            SslCertificate sslCertificate = new SslCertificate(x509Cert);

            SslCertificate.DName issuedToDName = sslCertificate.getIssuedTo();
            SslCertificate.DName issuedByDName = sslCertificate.getIssuedBy();
            Date validNotBeforeDate = sslCertificate.getValidNotBeforeDate();
            Date validNotAfterDate = sslCertificate.getValidNotAfterDate();

            // Dates use the long style of the current configuration's locale.
            DateFormat df = DateFormat.getDateInstance(DateFormat.LONG, getResources().getConfiguration().locale);

            if (issuedToDName != null) {
                TextView tv = (TextView) view.findViewById(R.id.to_common);
                if (tv != null) {
                    tv.setText(issuedToDName.getCName());
                }

                tv = (TextView) view.findViewById(R.id.to_org);
                if (tv != null) {
                    tv.setText(issuedToDName.getOName());
                }

                tv = (TextView) view.findViewById(R.id.to_org_unit);
                if (tv != null) {
                    tv.setText(issuedToDName.getUName());
                }
            }

            if (issuedByDName != null) {
                TextView tv = (TextView) view.findViewById(R.id.by_common);
                if (tv != null) {
                    tv.setText(issuedByDName.getCName());
                }

                tv = (TextView) view.findViewById(R.id.by_org);
                if (tv != null) {
                    tv.setText(issuedByDName.getOName());
                }

                tv = (TextView) view.findViewById(R.id.by_org_unit);
                if (tv != null) {
                    tv.setText(issuedByDName.getUName());
                }
            }

            if (validNotBeforeDate != null) {
                TextView tv = (TextView) view.findViewById(R.id.issued_on);
                if (tv != null) {
                    tv.setText(df.format(validNotBeforeDate));
                }
            }

            if (validNotAfterDate != null) {
                TextView tv = (TextView) view.findViewById(R.id.expires_on);
                if (tv != null) {
                    tv.setText(df.format(validNotAfterDate));
                }
            }
            TextView tv = (TextView) view.findViewById(R.id.key_string);
            if (tv != null) {
                tv.setText(x509Cert.getPublicKey().toString());
            }

            String certFingerPrint = "";
            tv = (TextView) view.findViewById(R.id.fingerprint_string);
            // A supplied fingerprint wins even when null or empty; only a missing key triggers
            // computing one.
            if (args.containsKey("EXTRA_CERT_FINGERPRINT")) {
                certFingerPrint = args.getString("EXTRA_CERT_FINGERPRINT");
            } else {
                certFingerPrint = getFingerprint(cert);
            }
            if (tv != null && certFingerPrint != null) {
                tv.setText(certFingerPrint);
            }
        }
    }

    /**
     * Callback for the OK button.
     */
    public interface CertificateDialogListener {
        void onAccept();
    }
}
