/*
 * Builds the tree row for a domain node: a title, a checkbox driven by NodeCheckListener, and an
 * expand arrow. The title colour and the checkbox state depend on the blacklist table, the primary
 * hosts and whether settings are locked. The widget fields keep the widgets of the most recently
 * created row.
 */
package app.webapp.ui;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import app.core.FilterChecker;
import app.webapp.BlacklistTable;
import app.webapp.DatabaseHelper;
import com.unnamed.b.atv.model.TreeNode;

import com.garrevia.unnative.R;

public class SelectableNodeBinder extends TreeNode.BaseNodeViewHolder<Object> {
  public TextView titleView;
  public CheckBox checkBox;
  public ImageView arrowIcon;
  public FilterChecker settings;

  public SelectableNodeBinder(Context context, FilterChecker settings) {
    super(context);
    this.settings = settings;
  }

  @Override
  public View createNodeView(TreeNode node, Object value) {
    // The node value must be a String, or this cast throws.
    final String domain = (String) value;
    LayoutInflater layoutInflater = LayoutInflater.from(this.context);
    View view = layoutInflater.inflate(R.layout.layout_selectable_item, null, false);
    titleView = view.findViewById(R.id.node_value);
    titleView.setText(domain);
    checkBox = view.findViewById(R.id.node_selector);
    checkBox.setOnCheckedChangeListener(new NodeCheckListener(this, node));
    // Opens a new helper and table for every row created, so each row costs a database lookup.
    BlacklistTable blacklistTable = new BlacklistTable(new DatabaseHelper(this.context));
    // Blacklisted rows are red. When locked, they are forced selected and the checkbox is
    // disabled. Otherwise the checkbox can be toggled.
    if(blacklistTable.isBlacklisted(domain)) {
      // Domain is blacklisted
      titleView.setTextColor(Color.RED);
      if(!settings.isLocked()) {
        setCheckEnabled(true);
      } else {
        node.setSelected(true);
        toggleSelectionMode(true);
        setCheckEnabled(false);
      }
    } else if(app.util.BundleFiles.hostMatches((String) node.getValue(), settings.getPrimaryHosts())) {
      titleView.setTextColor(Color.GREEN);
      if(settings.isLocked()) {
        setCheckEnabled(true);
      } else {
        node.setSelected(true);
        toggleSelectionMode(true);
        setCheckEnabled(false);
      }
    } else {
      titleView.setTextColor(Color.BLACK);
      setCheckEnabled(true);
    }
    // The listener is already attached, so if this changes the checkbox to checked,
    // NodeCheckListener runs and selects the node's children.
    this.checkBox.setChecked(node.isSelected());

    // The arrow is hidden for nodes with no children.
    arrowIcon = view.findViewById(R.id.arrow_icon);
    // Rows whose node has no children show no arrow.
    if (node.size() == 0) {
      arrowIcon.setVisibility(View.GONE);
    }
    return view;
  }

  @Override
  public void toggle(boolean isExpanded) {
    // Null-checked because the tree view may call this before createNodeView has set the arrow.
    if (arrowIcon != null) {
      arrowIcon.setImageResource(isExpanded ? R.drawable.ic_keyboard_arrow_down_black_24dp : R.drawable.ic_keyboard_arrow_right_black_24dp);
    }
  }

  @Override
  public void toggleSelectionMode(boolean selectionModeEnabled) {
    // Syncs the box from the base class's node and hides it with INVISIBLE, so the row layout
    // keeps its space.
    if (checkBox != null) {
      checkBox.setChecked(mNode.isSelected());
      checkBox.setVisibility(selectionModeEnabled ? View.VISIBLE : View.INVISIBLE);
    }
  }

  public void setCheckEnabled(boolean enabled) {
    if (checkBox != null) {
      checkBox.setEnabled(enabled);
    }
  }
}
