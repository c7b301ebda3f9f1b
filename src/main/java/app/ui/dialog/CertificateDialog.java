package app.ui.dialog;

import android.app.Dialog;
import android.net.http.SslCertificate;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.appcompat.app.AlertController;

import b.b.k.l;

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

        void onConfirm();

        void onCancel();
    }

    public CertificateDialog.CertificateHost certificateHost;
    public View contentView;


    /**
     * Must be called before b runs, because b reads the certificate through this host.
     */
    public void setCertificateHost(CertificateHost certificateHost) {
        this.certificateHost = certificateHost;
    }

    @Override
    public void b(Bundle savedInstanceState) {
        super.b(savedInstanceState);
        Bundle args = l();
        title = args.getString("title");
        okText = args.getString("ok_text");

        SslCertificate cert = certificateHost.getCertificate();

        // If the host returns no certificate, the three text fields keep their layout contents.
        contentView = g().getLayoutInflater().inflate(R.layout.dlg_certificate, null);
        // Fill in the dialog contents from the certificate.
        if (cert != null) {
            ((TextView) contentView.findViewById(R.id.issued_by)).setText(formatDistinguishedName(cert.getIssuedBy().getDName()));
            ((TextView) contentView.findViewById(R.id.issued_to)).setText(formatDistinguishedName(cert.getIssuedTo().getDName()));

            ((TextView) contentView.findViewById(R.id.expires)).setText(cert.getValidNotBeforeDate().toString()
                    + " to \n" + cert.getValidNotAfterDate().toString());
        }
    }


    @Override
    public Dialog l(Bundle savedInstanceState) {
        // Missing arguments fall back to the generic certificate title and the platform OK label.
        if (title == null) {
            title = a(R.string.name_certificate);
        }
        okText = (okText == null) ? a(android.R.string.ok) : okText;

        final l.a_2 dialogBuilder = new l.a_2(g());
        // Title and positive button go straight into the builder's alert params
        dialogBuilder.a.f = title;
        dialogBuilder.a(contentView);
        AlertController.b_2 params = dialogBuilder.a;
        params.i = okText;
        // Both buttons report only to the host; the dialog does no handling of its own.
        params.k = (dialog, which) -> certificateHost.onConfirm();
        dialogBuilder.a(android.R.string.cancel, (dialog, which) -> certificateHost.onCancel());
        final Dialog dialog = dialogBuilder.a();

        // The dialog window does not take input focus
        dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);

        return dialog;
    }

    @Override
    public void g0() {
        super.g0();
        E0();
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
