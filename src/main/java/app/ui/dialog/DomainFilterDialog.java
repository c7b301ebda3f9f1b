package app.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;

import c.d.a.a.c.a_2;
import c.d.a.a.d.f;
import c.d.a.a.d.h;

import com.garrevia.unnative.R;

import app.core.FilterChecker;

import app.webapp.BlacklistTable;
import app.webapp.DatabaseHelper;
import app.webapp.ui.FullscreenFragment;
import app.webapp.ui.SelectableNodeBinder;

import app.util.BundleFiles;

import e.d_2;
import e.m.a.j;
import e.m.a.n;
import e.m.e.l;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import rx.schedulers.Schedulers;

import timber.log.Timber;

/**
 * Shows the given hosts as a tree grouped by domain suffix and reports the selected hosts and the
 * filter mode to the host object.
 */
public class DomainFilterDialog extends FullscreenFragment {

    public RadioButton whitelistButton;
    public RadioButton blacklistButton;
    public a_2 treeRoot;
    public List<String> allHosts;
    public Set<String> primaryHosts;
    public Set<String> filterHosts;
    public interface FilterListener {
        void onFilterChanged(boolean isBlacklist, Set<String> hosts);
    }

    public ViewGroup rootView;

    public interface TreeVisitor {
        boolean shouldDescend(a_2 node);
        void visit(a_2 node);
    }

    @Override
    public void b(Bundle savedInstanceState) {
        super.b(savedInstanceState);
        boolean isBlacklist;

        rootView = (ViewGroup) g().getLayoutInflater().inflate(R.layout.domain_list_layout, null);
        RadioGroup rg = rootView.findViewById(R.id.filter_type);
        whitelistButton = rootView.findViewById(R.id.radio_whitelist);
        blacklistButton = rootView.findViewById(R.id.radio_blacklist);

        Bundle args = l();
        isBlacklist = args.getBoolean("filter_blacklist");
        allHosts = args.getStringArrayList("all_hosts");
        primaryHosts = new HashSet<>(args.getStringArrayList("primary_hosts"));

        filterHosts = new HashSet<>(args.getStringArrayList("hosts_filter"));

        // initialize with current state
        if (isBlacklist) {
            blacklistButton.setChecked(true);
        } else {
            whitelistButton.setChecked(true);
        }

        // The lambda reads the radio button on each call, so node binders follow later mode
        // changes.
        FilterChecker filterChecker = ()->DomainFilterDialog.this.blacklistButton.isChecked();

        treeRoot = new a_2(null);
        treeRoot.e = false;
        f tree = new f(g(), treeRoot);
        tree.e = SelectableNodeBinder.class;
        tree.d = R.style.TreeNodeStyle;
        // With c_4 false, the container built below uses the plain context rather than a themed
        // wrapper.
        tree.c_4 = false;
        tree.h = true;

        for(a_2 n : tree.a.a()) {
            tree.c(n, true);
        }

        d_2 source = new l<>(null);
        n buildTreeOperator = new n<>(
            () -> {
                buildTree(DomainFilterDialog.this.g(), treeRoot, allHosts, filterChecker);
                applyHostSet(treeRoot, filterHosts);
            });

        // buildTree and applyHostSet run on the computation scheduler; the tree view is assembled
        // only in the success callback, after both have finished.
        d_2.a(new j(source.b, buildTreeOperator))
            .b(Schedulers.computation())
            .a(e.j.b.a_2.a())
            .a(o -> {
                // Build the tree's view: a scroll container holding the root's item layout
                ViewGroup container;
                if (tree.j) {
                    container = new h(tree.b);
                } else {
                    container = new ScrollView(tree.b);
                }
                Context themedContext = tree.d != 0 && tree.c_4 ? new ContextThemeWrapper(tree.b, tree.d) : tree.b;
                LinearLayout layout = new LinearLayout(themedContext, null, tree.d);
                layout.setId(c.d.a.a.a_2.tree_items);
                layout.setOrientation(LinearLayout.VERTICAL);
                container.addView(layout);
                a_2 root = tree.a;
                c.d.a.a.d.a_2 rootHolder = new c.d.a.a.d.a_2(tree, tree.b, layout);
                root.g = rootHolder;
                rootHolder.b = root;
                tree.b(tree.a, false);
                rootView.addView(container);
            }, throwable -> {
                // On failure only a log entry is written, and rootView receives no tree.
                Timber.d.b((Throwable) throwable, "Error populating Domain filter dialog");
            });

        rg.setOnCheckedChangeListener((group, checkedId) -> {
            boolean filterBlacklisted = blacklistButton.isChecked();
            BlacklistTable blacklistTable = new BlacklistTable(new DatabaseHelper(g()));
            applyFilterMode(blacklistTable, treeRoot, primaryHosts, filterBlacklisted);
        });

    }


    /**
     * Changes at most one node and then returns true, so that callers restart the walk on the
     * changed tree. Returns false once no node needs collapsing.
     */
    public boolean selectNode(a_2 n) {
        boolean collapsed = false;

        List<a_2> children = n.a();
        if(children.size() == 1) {
            // Re-parent the single child onto this node's parent
            a_2 parent = n.c_4;
            if (parent != null) {
                parent.a(children.get(0));
                parent.b(n);
                collapsed = true;
            }
            if(collapsed || selectNode(children.get(0))) {
                return true;
            }
        } else if(children.size() > 1) {
            a_2 parent;
            // Applies only to a node whose label has no dot, such as "com", and only when it has a
            // parent.
            if (n.h != null && ((String)n.h).split("\\.").length < 2 && (parent = n.c_4) != null) {
                // Re-parent all children of a top-level node onto its parent
                for (a_2 child : children) {
                    parent.a(child);
                }
                parent.b(n);
                collapsed = true;
            }

            for (int i = 0; i < children.size(); i++) {
                if(collapsed || selectNode(children.get(i))) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Each host adds one node per suffix. For example, "a.b.com" gives "com" → "b.com" →
     * "a.b.com", and an existing node with the same label is reused. Null entries are logged and
     * skipped.
     */
    public void buildTree(Context context, a_2 root, List<String> hostList, FilterChecker checker) {
        for (String s: hostList) {
            if (s == null) {
                Timber.d.e("list Str NULL");
                continue;
            }

            a_2 node = root;
            String[] hostArr = s.split("\\.");
            for(int i=hostArr.length - 1; i>=0; i--) {
                String host = "";
                for(int j=i; j<hostArr.length; j++) {
                    host += hostArr[j] + ".";
                }
                String hostStr = host.substring(0, host.length() - 1);

                a_2 foundNode = null;
                for(a_2 n : node.a()) {
                    if (n.h.equals(hostStr)) {
                        foundNode = n;
                        break;
                    }
                }

                if(foundNode != null) {
                    node = foundNode;
                } else {
                    a_2 newNode = new a_2(hostStr);
                    SelectableNodeBinder binder = new SelectableNodeBinder(context, checker);
                    newNode.g = binder;
                    binder.b = newNode;
                    newNode.e = true;
                    node.a(newNode);
                    node = newNode;
                }
            }
        }

        // Repeats until a full pass of selectNode changes nothing, because each call stops after
        // its first change.
        boolean modified = true;
        while(modified) {
            modified = selectNode(root);
        }
    }

    /**
     * Visits a node before its children. shouldDescend decides whether the subtree below a visited
     * node is walked.
     */
    public void traverse(a_2 n, TreeVisitor visitor) {
        visitor.visit(n);
        if (visitor.shouldDescend(n)) {
            for (a_2 c : n.a()) {
                traverse(c, visitor);
            }
        }
    }

    public void applyHostSet(a_2 n, Set<String> hosts) {
        traverse(n, new TreeVisitor() {
            @Override
            public boolean shouldDescend(a_2 node) {
                return true;
            }

            @Override
            public void visit(a_2 n) {
                if (n.h != null && BundleFiles.matchesHost((String)n.h, hosts)) {
                    n.d = true;
                }
            }
        });
    }

    /**
     * In blacklist mode, hosts blacklisted in the table are set and locked. In whitelist mode,
     * hosts matching ignoredDomains are set and locked. Every other node is cleared and made
     * checkable again.
     */
    public void applyFilterMode(BlacklistTable table, a_2 root, Set<String> ignoredDomains, boolean blacklist) {
        traverse(root, new TreeVisitor() {
            @Override
            public boolean shouldDescend(a_2 node) {
                return true;
            }

            @Override
            public void visit(a_2 n) {
                a_2.a_3 binder = n.g;
                // Nodes without a SelectableNodeBinder, like the root built in b, are never
                // touched.
                if(binder instanceof  SelectableNodeBinder && n.c_4 != null) {
                    if (blacklist && table.isBlacklisted((String)n.h)) {
                        n.d = true;
                        binder.b(true);
                        ((SelectableNodeBinder)binder).setCheckEnabled(false);
                    } else if (!blacklist && BundleFiles.matchesHost((String)n.h, ignoredDomains)) {
                        n.d = true;
                        binder.b(true);
                        ((SelectableNodeBinder)binder).setCheckEnabled(false);
                    } else {
                        n.d = false;
                        binder.b(true);
                        ((SelectableNodeBinder)binder).setCheckEnabled(true);
                    }
                }
            }
        });
    }

    @Override
    public Dialog l(Bundle savedInstanceState) {
        final b.b.k.l.a_2 dialogBuilder = new b.b.k.l.a_2(g());
        dialogBuilder.b(R.string.domains_list);
        dialogBuilder.a(rootView);
        dialogBuilder.c(R.string.save, (dialog, which) -> {
            Set<String> selected = new HashSet<>();
            traverse(treeRoot, new TreeVisitor() {
                @Override
                public boolean shouldDescend(a_2 node) {
                    // Stops below any node whose d() holds, so only the highest such node of each
                    // branch is collected.
                    return !node.d();
                }

                @Override
                public void visit(a_2 n) {
                    if(n.d()) {
                        selected.add((String)n.h);
                    }
                }
            });
            ((FilterListener)DomainFilterDialog.this.g()).onFilterChanged(blacklistButton.isChecked(), selected);
        });
        final Dialog dialog = dialogBuilder.a();

        // The dialog window does not take input focus
        dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);

        return dialog;
    }
}
