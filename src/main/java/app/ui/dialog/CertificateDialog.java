package app.ui.dialog;

import android.app.Dialog;
import android.net.http.SslCertificate;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import android.content.DialogInterface;

import com.garrevia.unnative.R;

import app.webapp.ui.FullscreenFragment;

/**
 * Shows the issuer, subject and validity period of the certificate supplied by the host, and
 * reports confirm or cancel back to it.
 */
public class CertificateDialog extends FullscreenFragment {

    public String title = null;
    public String okText = null;

    public interface CertificateHost {
        SslCertificate getCertificate();

        void onAccept();

        void onReject();
    }

    public CertificateDialog.CertificateHost certificateHost;
    public View contentView;


    /**
     * Must be called before onCreate runs, because onCreate reads the certificate through this
     * host.
     */
    public void setCertificateHost(CertificateHost certificateHost) {
        this.certificateHost = certificateHost;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        title = args.getString("title");
        okText = args.getString("ok_text");

        SslCertificate cert = certificateHost.getCertificate();

        // If the host returns no certificate, the three text fields keep their layout contents.
        contentView = getActivity().getLayoutInflater().inflate(R.layout.dlg_certificate, null);
        // Fill in the dialog contents from the certificate.
        if (cert != null) {
            ((TextView) contentView.findViewById(R.id.issued_by)).setText(formatDistinguishedName(cert.getIssuedBy().getDName()));
            ((TextView) contentView.findViewById(R.id.issued_to)).setText(formatDistinguishedName(cert.getIssuedTo().getDName()));

            ((TextView) contentView.findViewById(R.id.expires)).setText(cert.getValidNotBeforeDate().toString()
                    + " to \n" + cert.getValidNotAfterDate().toString());
        }
    }


    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Missing arguments fall back to the generic certificate title and the platform OK label.
        if (title == null) {
            title = getString(R.string.name_certificate);
        }
        okText = (okText == null) ? getString(android.R.string.ok) : okText;

        final AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());
        // Title and positive button go straight into the builder's alert params
        dialogBuilder.setTitle(title);
        dialogBuilder.setView(contentView);
        // Both buttons report only to the host; the dialog does no handling of its own.
        dialogBuilder.setPositiveButton(okText, (dialog, which) -> certificateHost.onAccept());
        dialogBuilder.setNegativeButton(android.R.string.cancel, (dialog, which) -> certificateHost.onReject());
        final Dialog dialog = dialogBuilder.create();

        // The dialog window does not take input focus
        dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);

        return dialog;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Closing the dialog without a button answers the host as the cancel button does. A cancel
        // here would only be posted, and the dismiss below would drop it before onCancel ran.
        if (getDialog() != null && getDialog().isShowing()) certificateHost.onReject();
        dismiss();
    }

    /**
     * Back or a touch outside answers the host as the cancel button does.
     */
    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        certificateHost.onReject();
    }


    /**
     * Example: "CN=a\,b,O=x" becomes "CN=a b" and "O=x" on separate lines.
     */
    public static String formatDistinguishedName(String dName) {
        // escaped commas become spaces, then split on the remaining commas
        String[] parts = dName.replace("\\,", " ").split(",");
        return TextUtils.join("\n", parts);
    }
}
