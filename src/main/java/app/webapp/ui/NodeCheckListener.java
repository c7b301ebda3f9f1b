package app.webapp.ui;

import android.widget.CompoundButton;

import c.d.a.a.c.a_2;
import c.d.a.a.d.f;

public class NodeCheckListener implements CompoundButton.OnCheckedChangeListener {
  public final a_2 node;
  public final SelectableNodeBinder binder;
  public NodeCheckListener(SelectableNodeBinder binder, a_2 node) {
    this.binder = binder;
    this.node = node;
  }

  @Override
  public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
    // The node's own flag is always set. Checking marks only direct children and unchecking clears
    // only the immediate parent, both only while treeView.h is set.
    node.d = isChecked;
    if(isChecked) {
      // Check children
      for(a_2 child : node.a()) {
        f treeView = binder.a_5;
        if (treeView.h) {
          child.d = true;
          treeView.d(child, true);
        }
      }
    } else {
      // Uncheck parent
      f treeView = binder.a_5;
      a_2 nParent = node.c_4;
      if (treeView.h) {
        nParent.d = false;
        treeView.d(nParent, true);
      }
    }
  }
}
