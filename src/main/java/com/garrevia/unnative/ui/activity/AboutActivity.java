package com.garrevia.unnative.ui.activity;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.widget.Toolbar;

import b.b.q.j;

import com.garrevia.unnative.R;

import d.a.a.b_2;
import d.a.a.c_2;

import timber.log.Timber;

/**
 * About screen built inside the shared toolbar layout, with share and licence entries.
 */
public class AboutActivity extends AppCompatActivity {
    static {
        // Enables vector drawables loaded from resources on older platforms. The other activities
        // do the same.
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
    }

    public ViewGroup rootLayout;

    public Toolbar toolbar;


    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.empty_toolbar_layout);

        rootLayout = findViewById(R.id.layout_root);
        toolbar = findViewById(R.id.toolbar);

        // If the lookup fails, packageInfo stays null. Reading versionName below then throws, and
        // the catch leaves the screen without the about view.
        PackageInfo packageInfo = null;
        try {
            packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            Timber.d.e("PackageInfo not found", new Object[0]);
        }
        // Everything in this block is skipped together if any step throws a NullPointerException.
        try {
                Intent intent =
                        new Intent(this, LibsActivity.class);
                c_2 licenseItem = new c_2();
                licenseItem.a = getString(R.string.licenses_and_attributions);
                licenseItem.b = R.drawable.ic_receipt_black_24dp;
                licenseItem.e = intent;
                Intent shareIntent = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_SUBJECT, getString(R.string.share_app_subject)).putExtra(Intent.EXTRA_TEXT, getString(R.string.share_app_text));
                c_2 shareItem = new c_2();
                shareItem.a = getString(R.string.share_app);
                shareItem.b = R.drawable.ic_share_black_24dp;
                shareItem.e = shareIntent;

                b_2 aboutPage = new b_2(this);
                aboutPage.e = R.drawable.logo_text;
                aboutPage.d_4 = getString(R.string.app_version, packageInfo.versionName);
                // Passes the contact address as written.
                aboutPage.a("developer@mail.example");
                // Passes this app's own package name.
                aboutPage.b(getPackageName());
                aboutPage.a(shareItem);
                aboutPage.a(licenseItem);
                View rootView = aboutPage.a();
                rootView.setBackgroundColor(getResources().getColor(R.color.material_grey_200));
                rootLayout.addView(rootView);
        } catch (NullPointerException e2) {
        }
        // Configured after the try block, so the toolbar and its back navigation work even when
        // the about view was not added.
        toolbar.setTitle((int) R.string.about_unnative);
        toolbar.setNavigationIcon(j.a().a(this, (int) R.drawable.ic_arrow_back_black_24dp));
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                AboutActivity.this.finish();
            }
        });
        toolbar.setBackgroundColor(getResources().getColor(R.color.primary));
    }
}
