package app.webapp.ui;

import android.widget.CompoundButton;

import com.unnamed.b.atv.model.TreeNode;

public class NodeCheckListener implements CompoundButton.OnCheckedChangeListener {
  public final TreeNode node;
  public final SelectableNodeBinder binder;
  public NodeCheckListener(SelectableNodeBinder binder, TreeNode node) {
    this.binder = binder;
    this.node = node;
  }

  @Override
  public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
    // The node's own flag is always set. Checking marks only direct children and unchecking clears
    // only the immediate parent, both only while the tree view's selection mode is enabled.
    node.setSelected(isChecked);
    if(isChecked) {
      // Check children
      for(TreeNode child : node.getChildren()) {
        binder.getTreeView().selectNode(child, true);
      }
    } else {
      // Uncheck parent
      binder.getTreeView().selectNode(node.getParent(), false);
    }
  }
}
