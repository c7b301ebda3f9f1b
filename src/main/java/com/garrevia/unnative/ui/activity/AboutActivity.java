/*
 * Builds the about screen: a toolbar whose back arrow finishes the activity, and below it an about
 * page added to the layout root. The page shows the logo, the installed version name, contact and
 * store entries, a share entry and a license entry. The package lookup for the version name runs
 * first; if it fails, the error is logged and packageInfo stays null.
 */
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

import androidx.appcompat.content.res.AppCompatResources;

import com.garrevia.unnative.R;

import mehdi.sakout.aboutpage.AboutPage;
import mehdi.sakout.aboutpage.Element;

import timber.log.Timber;

public class AboutActivity extends AppCompatActivity {
    static {
        // Runs once when the class loads, before any instance exists, so AppCompat can load vector
        // drawables such as the toolbar icons from resources.
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
    }

    public ViewGroup rootLayout;

    public Toolbar toolbar;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.empty_toolbar_layout);

        rootLayout = findViewById(R.id.layout_root);
        toolbar = findViewById(R.id.toolbar);

        PackageInfo packageInfo = null;
        try {
            packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            Timber.e("PackageInfo not found");
        }
        // Any NullPointerException while building the page, such as reading versionName after a
        // failed lookup, is caught and leaves the root layout without the about content; the
        // toolbar setup after this block still runs.
        try {
                Intent licenseIntent =
                        new Intent(this, LibsActivity.class);
                Element licenseItem = new Element();
                licenseItem.setTitle(getString(R.string.licenses_and_attributions));
                licenseItem.setIconDrawable(R.drawable.ic_receipt_black_24dp);
                // Tapping this entry opens LibsActivity, the license list.
                licenseItem.setIntent(licenseIntent);
                Intent shareIntent = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_SUBJECT, getString(R.string.share_app_subject)).putExtra(Intent.EXTRA_TEXT, getString(R.string.share_app_text));
                Element shareItem = new Element();
                shareItem.setTitle(getString(R.string.share_app));
                shareItem.setIconDrawable(R.drawable.ic_share_black_24dp);
                shareItem.setIntent(shareIntent);

                AboutPage aboutPage = new AboutPage(this);
                aboutPage.setImage(R.drawable.logo_text);
                aboutPage.setDescription(getString(R.string.app_version, packageInfo.versionName));
                aboutPage.addEmail("developer@mail.example");
                aboutPage.addPlayStore(getPackageName());
                aboutPage.addItem(shareItem);
                aboutPage.addItem(licenseItem);
                // create() returns the finished page view, which is given a grey background and
                // appended to the root view group from the layout.
                View rootView = aboutPage.create();
                rootView.setBackgroundColor(getResources().getColor(R.color.material_grey_200));
                rootLayout.addView(rootView);
        } catch (NullPointerException e) {
        }
        toolbar.setTitle(R.string.about_unnative);
        toolbar.setNavigationIcon(AppCompatResources.getDrawable(this, R.drawable.ic_arrow_back_black_24dp));
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                AboutActivity.this.finish();
            }
        });
        toolbar.setBackgroundColor(getResources().getColor(R.color.primary));
    }
}
