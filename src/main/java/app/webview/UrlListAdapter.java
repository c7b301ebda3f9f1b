/*
 * Shows URLs paired with a status flag as list rows, each with a status icon, the decoded URL and
 * a copy button. getView inflates a row only when no recycled view is passed, keeps the row's
 * child views in a ViewHolder stored as its tag, and rebinds text, icon and both listeners on
 * every call, so a reused row never acts on the previous item's URL.
 */
package app.webview;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.net.Uri;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.garrevia.unnative.R;

import java.util.List;

public class UrlListAdapter extends ArrayAdapter<Pair<String, Boolean>> {
	public Context context;
	public int layoutResId;
	public List<Pair<String, Boolean>> items = null;

	public UrlListAdapter(Context context, int layoutResId, List<Pair<String, Boolean>> items) {
		super(context, layoutResId, items);
		this.context = context;
		this.layoutResId = layoutResId;
		this.items = items;
	}

	@Override
	public boolean hasStableIds() {
		return true;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View row = convertView;
		ViewHolder holder;

		if(row == null) {
			// The context must be an Activity because it is cast here to get the inflater; any
			// other Context throws ClassCastException.
			LayoutInflater inflater = ((Activity)context).getLayoutInflater();
			row = inflater.inflate(layoutResId, parent, false);

			holder = new ViewHolder(row);
			row.setTag(holder);
		} else {
			holder = (ViewHolder)row.getTag();
		}

		Pair<String, Boolean> item = items.get(position);
		// The stored string is percent-decoded before it is shown and copied, so "a%20b" appears
		// as "a b".
		final String url = Uri.decode(item.first);
		holder.text.setText(url);
		// true shows a green check and false a red cross; the tint is set on every bind because a
		// recycled row still carries the old filter.
		if(item.second) {
			holder.icon.setImageResource(R.drawable.ic_check_black_24dp);
			holder.icon.setColorFilter(context.getResources().getColor(R.color.material_green_500));
		} else {
			holder.icon.setImageResource(R.drawable.ic_close_black_24dp);
			holder.icon.setColorFilter(context.getResources().getColor(R.color.material_red_600));
		}

		holder.actionButton.setImageResource(R.drawable.ic_content_copy_black_24dp);
		holder.actionButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				ClipboardManager clipboard = (ClipboardManager)context.getSystemService(Context.CLIPBOARD_SERVICE);
				// "urlLink" is only the clip's label; the copied text is the decoded URL.
				ClipData clip = ClipData.newPlainText("urlLink", url);
				clipboard.setPrimaryClip(clip);
			}
		});

		row.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View view) {
				Toast.makeText(context, url, Toast.LENGTH_LONG).show();
				return true;
			}
		});

		return row;
	}

	public static class ViewHolder {
		public ImageView icon;
		public ImageButton actionButton;
		public TextView text;

		public ViewHolder(View row) {
			icon = row.findViewById(R.id.icon);
			actionButton = row.findViewById(R.id.action_button);
			text = row.findViewById(R.id.text);
		}
	}
}
