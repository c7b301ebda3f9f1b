/*
 * Shows the hosts from the arguments as a tree of domain suffixes with checkboxes and lets the
 * user choose whitelist or blacklist mode. The result goes to the hosting activity, which must
 * implement FilterListener. onCreate builds the views, then runs buildTree and applyHostSet on a
 * computation thread and attaches the tree view on the main thread, setting treeBuilt. Until
 * treeBuilt is set, mode changes and the save button report nothing. A mode change reruns
 * applyFilterMode, which checks and locks or frees each node. On save, traverse collects the
 * highest selected node of each branch and passes that set to onFilterChanged.
 */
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

import com.unnamed.b.atv.model.TreeNode;
import com.unnamed.b.atv.view.AndroidTreeView;

import com.garrevia.unnative.R;

import app.core.FilterChecker;

import app.webapp.BlacklistTable;
import app.webapp.DatabaseHelper;
import app.webapp.ui.FullscreenFragment;
import app.webapp.ui.SelectableNodeBinder;

import app.util.BundleFiles;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action0;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import rx.schedulers.Schedulers;

import timber.log.Timber;

public class DomainFilterDialog extends FullscreenFragment {

    public RadioButton whitelistButton;
    public RadioButton blacklistButton;
    /**
     * Valueless, unselectable root; after collapsing, its children are the shortest remaining
     * suffixes.
     */
    public TreeNode treeRoot;
    /**
     * Hosts to lay out, in argument order; buildTree skips null entries.
     */
    public List<String> allHosts;
    /**
     * Hosts that whitelist mode checks and locks, also returned by the FilterChecker.
     */
    public Set<String> primaryHosts;
    /**
     * Hosts already in the filter; matching nodes start selected.
     */
    public Set<String> filterHosts;
    /**
     * Set on the main thread once the background job has built the tree; until then the UI
     * thread leaves the tree alone.
     */
    public boolean treeBuilt;
    /**
     * The save button casts getActivity() to this, so the hosting activity must implement it.
     */
    public interface FilterListener {
        void onFilterChanged(boolean isBlacklist, Set<String> hosts);
    }

    public ViewGroup rootView;

    /**
     * traverse calls visit before shouldDescend, so a node is visited even when its subtree is
     * skipped.
     */
    public interface TreeVisitor {
        boolean shouldDescend(TreeNode node);
        void visit(TreeNode node);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        boolean isBlacklist;

        rootView = (ViewGroup) getActivity().getLayoutInflater().inflate(R.layout.domain_list_layout, null);
        RadioGroup filterTypeGroup = rootView.findViewById(R.id.filter_type);
        whitelistButton = rootView.findViewById(R.id.radio_whitelist);
        blacklistButton = rootView.findViewById(R.id.radio_blacklist);

        Bundle args = getArguments();
        // A missing flag reads as false and opens in whitelist mode. The two host sets need their
        // lists present, since HashSet's copy constructor rejects null.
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

        // isLocked reads the radio button at each call rather than capturing the mode at creation.
        FilterChecker filterChecker = new FilterChecker() {
            @Override
            public boolean isLocked() {
                return DomainFilterDialog.this.blacklistButton.isChecked();
            }

            @Override
            public Set<String> getPrimaryHosts() {
                return primaryHosts;
            }
        };

        treeRoot = new TreeNode(null);
        treeRoot.setSelectable(false);
        AndroidTreeView tree = new AndroidTreeView(getActivity(), treeRoot);
        tree.setDefaultViewHolder(SelectableNodeBinder.class);
        // With applyForRoot false, the container below uses the plain context rather than a themed
        // wrapper.
        tree.setDefaultContainerStyle(R.style.TreeNodeStyle, false);
        tree.setSelectionModeEnabled(true);

        // A single null item: the build work runs in doOnSubscribe on the computation thread, and
        // the item reaching the main thread only signals that the work finished.
        Observable<Object> source = Observable.just(null);
        Action0 buildTreeOperator = (
            () -> {
                // Only the TreeNode model is touched here; the tree's view is attached later on
                // the main thread.
                buildTree(DomainFilterDialog.this.getActivity(), treeRoot, allHosts, filterChecker);
                applyHostSet(treeRoot, filterHosts);
            });

        source.doOnSubscribe(buildTreeOperator)
            .subscribeOn(Schedulers.computation())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(o -> {
                treeBuilt = true;
                // A mode switched while the tree was built is applied now.
                if (blacklistButton.isChecked() != isBlacklist) {
                    applyFilterMode(new BlacklistTable(new DatabaseHelper(getActivity())), treeRoot, primaryHosts, blacklistButton.isChecked());
                }
                // Build the tree's view: a scroll container holding the root's item layout
                rootView.addView(tree.getView());
            }, throwable -> {
                // On failure the tree view is never added and treeBuilt stays false, so the radio
                // group and save button report nothing.
                Timber.e(throwable, "Error populating Domain filter dialog");
            });

        filterTypeGroup.setOnCheckedChangeListener((group, checkedId) -> {
            // Switches made before the tree exists are skipped here and picked up by the
            // completion handler above.
            if (!treeBuilt) return;
            boolean filterBlacklisted = blacklistButton.isChecked();
            BlacklistTable blacklistTable = new BlacklistTable(new DatabaseHelper(getActivity()));
            applyFilterMode(blacklistTable, treeRoot, primaryHosts, filterBlacklisted);
        });

    }


    /**
     * Makes at most one change in the subtree of n and returns whether it did. A node with one
     * child is removed and that child moved to its parent. A node with several children whose
     * value has no dot is removed the same way. Example for "a.example.com" alone: com is removed,
     * then example.com, leaving the root with a.example.com. The root has no parent and is never
     * removed.
     */
    public boolean collapseOnce(TreeNode n) {
        boolean collapsed = false;

        List<TreeNode> children = n.getChildren();
        if(children.size() == 1) {
            // Re-parent the single child onto this node's parent
            TreeNode parent = n.getParent();
            if (parent != null) {
                parent.addChild(children.get(0));
                parent.deleteChild(n);
                collapsed = true;
            }
            // Also reached when the node has no parent, so a root with one child still recurses
            // into it.
            if(collapsed || collapseOnce(children.get(0))) {
                return true;
            }
        } else if(children.size() > 1) {
            TreeNode parent;
            // Splitting on dots gives fewer than 2 parts only for a single label such as "com".
            if (n.getValue() != null && ((String)n.getValue()).split("\\.").length < 2 && (parent = n.getParent()) != null) {
                // Re-parent all children of a top-level node onto its parent
                for (TreeNode child : children) {
                    parent.addChild(child);
                }
                parent.deleteChild(n);
                collapsed = true;
            }

            // Returns right after the first change, since the children list being walked may now
            // be stale.
            for (int i = 0; i < children.size(); i++) {
                if(collapsed || collapseOnce(children.get(i))) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Inserts each host as a path from its last label outward, each node holding the full suffix.
     * Nodes with an equal value are reused, so hosts sharing a suffix share nodes and a duplicate
     * host adds nothing. Each new node gets its own SelectableNodeBinder sharing the one checker.
     */
    public void buildTree(Context context, TreeNode root, List<String> hostList, FilterChecker checker) {
        for (String s: hostList) {
            if (s == null) {
                Timber.w("list Str NULL");
                continue;
            }

            TreeNode node = root;
            // An empty host splits into one empty label and so yields a node whose value is the
            // empty string.
            String[] hostArr = s.split("\\.");
            for(int i=hostArr.length - 1; i>=0; i--) {
                // Joins labels i to the end with a trailing dot each, then drops the last dot: for
                // i = 1 of "a.example.com" this gives "example.com." and then "example.com".
                String host = "";
                for(int j=i; j<hostArr.length; j++) {
                    host += hostArr[j] + ".";
                }
                String hostStr = host.substring(0, host.length() - 1);

                TreeNode foundNode = null;
                for(TreeNode n : node.getChildren()) {
                    // Values are compared exactly, so hosts differing only in letter case get
                    // separate nodes.
                    if (n.getValue().equals(hostStr)) {
                        foundNode = n;
                        break;
                    }
                }

                if(foundNode != null) {
                    node = foundNode;
                } else {
                    TreeNode newNode = new TreeNode(hostStr);
                    SelectableNodeBinder binder = new SelectableNodeBinder(context, checker);
                    newNode.setViewHolder(binder);
                    newNode.setSelectable(true);
                    node.addChild(newNode);
                    node = newNode;
                }
            }
        }

        // Repeats until a full pass of collapseOnce changes nothing, because each call stops after
        // its first change.
        boolean modified = true;
        // Each pass restarts from the root, so the loop ends only after a pass that finds nothing
        // to collapse.
        while(modified) {
            modified = collapseOnce(root);
        }
    }

    /**
     * Pre-order, depth-first walk; shouldDescend is asked once per node after its visit.
     */
    public void traverse(TreeNode n, TreeVisitor visitor) {
        visitor.visit(n);
        if (visitor.shouldDescend(n)) {
            for (TreeNode c : n.getChildren()) {
                traverse(c, visitor);
            }
        }
    }

    /**
     * Only ever sets selection, never clears it; the valueless root is skipped.
     */
    public void applyHostSet(TreeNode n, Set<String> hosts) {
        traverse(n, new TreeVisitor() {
            @Override
            public boolean shouldDescend(TreeNode node) {
                return true;
            }

            @Override
            public void visit(TreeNode n) {
                if (n.getValue() != null && BundleFiles.hostMatches((String)n.getValue(), hosts)) {
                    n.setSelected(true);
                }
            }
        });
    }

    /**
     * Every node with a SelectableNodeBinder is reset. Blacklist mode checks and locks nodes the
     * table lists, whitelist mode does so for nodes matching ignoredDomains, and any other node is
     * unchecked and unlocked, so switching modes discards earlier ticks.
     */
    public void applyFilterMode(BlacklistTable table, TreeNode root, Set<String> ignoredDomains, boolean blacklist) {
        traverse(root, new TreeVisitor() {
            @Override
            public boolean shouldDescend(TreeNode node) {
                return true;
            }

            @Override
            public void visit(TreeNode n) {
                TreeNode.BaseNodeViewHolder binder = n.getViewHolder();
                // Nodes without a SelectableNodeBinder, like the root built in onCreate, are never
                // touched.
                if(binder instanceof  SelectableNodeBinder && n.getParent() != null) {
                    if (blacklist && table.isBlacklisted((String)n.getValue())) {
                        n.setSelected(true);
                        binder.toggleSelectionMode(true);
                        ((SelectableNodeBinder)binder).setCheckEnabled(false);
                    } else if (!blacklist && BundleFiles.hostMatches((String)n.getValue(), ignoredDomains)) {
                        n.setSelected(true);
                        binder.toggleSelectionMode(true);
                        ((SelectableNodeBinder)binder).setCheckEnabled(false);
                    } else {
                        n.setSelected(false);
                        binder.toggleSelectionMode(true);
                        ((SelectableNodeBinder)binder).setCheckEnabled(true);
                    }
                }
            }
        });
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final androidx.appcompat.app.AlertDialog.Builder dialogBuilder = new androidx.appcompat.app.AlertDialog.Builder(getActivity());
        dialogBuilder.setTitle(R.string.domains_list);
        dialogBuilder.setView(rootView);
        // The builder's listener means the dialog closes on this button even before the tree is
        // built, without reporting anything.
        dialogBuilder.setPositiveButton(R.string.save, (dialog, which) -> {
            // Before the tree is built there is no selection to save.
            if (!treeBuilt) return;
            Set<String> selected = new HashSet<>();
            traverse(treeRoot, new TreeVisitor() {
                @Override
                public boolean shouldDescend(TreeNode node) {
                    // Stops below any selected node, so only the highest selected node of each
                    // branch is collected.
                    return !node.isSelected();
                }

                @Override
                public void visit(TreeNode n) {
                    // Locked nodes are selected too, so blacklisted hosts or primary hosts are
                    // part of the reported set.
                    if(n.isSelected()) {
                        selected.add((String)n.getValue());
                    }
                }
            });
            ((FilterListener)DomainFilterDialog.this.getActivity()).onFilterChanged(blacklistButton.isChecked(), selected);
        });
        final Dialog dialog = dialogBuilder.create();

        // The dialog window does not take input focus
        dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);

        return dialog;
    }
}
