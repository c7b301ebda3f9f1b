/*
 * Shows the bundled libraries and their licenses under a toolbar whose back arrow finishes the
 * activity. onCreate fills items with one Triple for each library, holding its display name, its
 * license and a web address, then hands that list to LibraryAdapter inside a ListView added to the
 * layout root. Each row shows the first two fields in the two text views of a platform two-line
 * layout, and tapping a row opens the third field with a VIEW intent.
 */
package com.garrevia.unnative.ui.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.widget.Toolbar;

import androidx.appcompat.content.res.AppCompatResources;

import app.webapp.ui.Triple;

import com.garrevia.unnative.R;

import java.util.ArrayList;
import java.util.List;

public class LibsActivity extends AppCompatActivity {
    static {
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
    }

    /**
     * Filled only in onCreate; the adapter reads this same list, so rows follow its order and
     * indexes.
     */
    public List<Triple<String, String, String>> items = new ArrayList<>();

    public ViewGroup rootLayout;

    public Toolbar toolbar;


    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.empty_toolbar_layout);
        rootLayout = findViewById(R.id.layout_root);
        toolbar = findViewById(R.id.toolbar);
        this.items.add(new Triple("WebApps/Robin Sample", "MIT License", "https://repo.example/robinsample/WebApps"));
        this.items.add(new Triple("RxJava/ReactiveX", "Apache License 2.0", "https://github.com/ReactiveX/RxJava"));
        this.items.add(new Triple("RxAndroid/ReactiveX", "Apache License 2.0", "https://github.com/ReactiveX/RxAndroid"));
        this.items.add(new Triple("timber/Casey Demo", "Apache License 2.0", "https://repo.example/caseydemo/timber"));
        this.items.add(new Triple("glide/Bump Technologies", "BSD, part MIT and Apache 2.0", "https://github.com/bumptech/glide"));
        this.items.add(new Triple("AndroidTreeView/Dana Placeholder", "Apache License 2.0", "https://repo.example/danaplaceholder/AndroidTreeView"));
        this.items.add(new Triple("material-design-dimens/Morgan Test", "Apache License 2.0", "https://repo.example/morgantest/material-design-dimens"));
        this.items.add(new Triple("Android About Page/Taylor Mock", "MIT License", "https://repo.example/taylormock/android-about-page"));
        this.items.add(new Triple("DbManPlus/Jamie Maker", "Apache License 2.0", "https://repo.example/jamiemaker/DbManPlus"));
        this.items.add(new Triple("RxDbManPlus/Jamie Maker", "Apache License 2.0", "https://repo.example/jamiemaker/RxDbManPlus"));
        this.items.add(new Triple("RxPreferenceUtils/Jamie Maker", "Apache License 2.0", "https://repo.example/jamiemaker/RxPreferenceUtils"));
        this.items.add(new Triple("BasicMVP/Jamie Maker", "Apache License 2.0", "https://repo.example/jamiemaker/BasicMVP"));
        ListView listView = new ListView(this);
        // simple_expandable_list_item_2 is a platform layout with text1 and text2 views, which
        // LibraryViewHolder looks up.
        listView.setAdapter(new LibraryAdapter(this, android.R.layout.simple_expandable_list_item_2, this.items));
        rootLayout.addView(listView);
        toolbar.setTitle(R.string.licenses_and_attributions);
        toolbar.setNavigationIcon(AppCompatResources.getDrawable(this, R.drawable.ic_arrow_back_black_24dp));
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                LibsActivity.this.finish();
            }
        });
        toolbar.setBackgroundColor(getResources().getColor(R.color.primary));
    }

    /**
     * Binds the Triple rows using the view-holder pattern, so a row is inflated only when the list
     * has none to recycle.
     */
    public class LibraryAdapter extends ArrayAdapter<Triple<String, String, String>> {

        public Context context;
        public int layoutResource;

        public List<Triple<String, String, String>> libraries;

        /**
         * resource is the row layout inflated for each new row, and list is the backing data.
         */
        public LibraryAdapter(Context context, int resource, List<Triple<String, String, String>> list) {
            // ArrayAdapter's getCount comes from the list passed here, and that count bounds the
            // positions getView receives.
            super(context, resource, list);
            this.context = context;
            this.layoutResource = resource;
            this.libraries = list;
        }

        @Override
        public boolean hasStableIds() {
            // ArrayAdapter's item ids are the positions, so they stay stable only while the list
            // is left unchanged after the adapter is built, as it is here.
            return true;
        }

        @Override
        public View getView(final int position, View view, ViewGroup parent) {
            LibraryViewHolder holder;
            if (view == null) {
                // The cast assumes the adapter was built with an Activity context, as onCreate
                // does with this; attachToRoot is false because the ListView attaches the row
                // itself.
                View row = ((Activity) this.context).getLayoutInflater().inflate(this.layoutResource, parent, false);
                holder = new LibraryViewHolder(row);
                // The holder is stored on the row, so a recycled row skips both findViewById
                // lookups.
                row.setTag(holder);
                view = row;
            } else {
                holder = (LibraryViewHolder) view.getTag();
            }
            holder.titleView.setText(this.libraries.get(position).first);
            holder.subtitleView.setText(this.libraries.get(position).second);
            // A new listener is set on every bind and replaces the one from the row's previous
            // position. It captures position, so a tap opens the address of the entry shown now;
            // for example, a row bound at position 1 opens the second entry's address.
            view.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    LibsActivity.this.startActivity(new Intent("android.intent.action.VIEW", Uri.parse(LibraryAdapter.this.libraries.get(position).third)));
                }
            });
            return view;
        }

        public class LibraryViewHolder {
            public TextView subtitleView;
            public TextView titleView;

            public LibraryViewHolder(View view) {
                this.titleView = view.findViewById(android.R.id.text1);
                this.subtitleView = view.findViewById(android.R.id.text2);
            }
        }
    }
}
