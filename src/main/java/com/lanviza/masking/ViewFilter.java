package com.lanviza.masking;

import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.Window;
import android.view.WindowManager;

import com.lanviza.utils.ViewFinder;

import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * What the app marked as secure: web elements (CSS selectors), views and view ids. Secure views
 * are kept weakly, so marking a view does not keep it alive. Safe to use from any thread.
 */
public class ViewFilter {
    /**
     * Selectors keep the order they were added in.
     */
    private final Set<String> hiddenWebSelectors = new LinkedHashSet<String>();
    private final Set<Integer> hiddenViewIds = new HashSet<Integer>();
    /**
     * Used as a weak set: a view that is collected drops out without being removed.
     */
    private final WeakHashMap<View, Boolean> secureViews = new WeakHashMap<View, Boolean>();

    /**
     * Hides the web elements matching the CSS selector in every WebView.
     */
    public synchronized void addText(String selector) {
        if (selector != null) {
            hiddenWebSelectors.add(selector);
        }
    }

    /**
     * Hides the view. A view without an id gets a generated one, as masking finds views by id.
     */
    public synchronized void addView(View view) {
        if (view == null) {
            return;
        }
        if (view.getId() == View.NO_ID) {
            // The id is given to the app's view itself, and it stays after masking.
            view.setId(View.generateViewId());
        }
        secureViews.put(view, Boolean.TRUE);
    }

    /**
     * Hides every view with this id.
     */
    public synchronized void addViewId(Integer id) {
        if (id != null) {
            hiddenViewIds.add(id);
        }
    }

    public synchronized Set<String> getHiddenWebSelectors() {
        return new LinkedHashSet<String>(hiddenWebSelectors);
    }

    /**
     * The secure ids plus the current ids of the secure views still alive.
     */
    public synchronized Set<Integer> getHiddenViewIds() {
        Set<Integer> ids = new HashSet<Integer>(hiddenViewIds);
        for (View view : secureViews.keySet()) {
            // The id is read now, so an id the app changes later is followed. Any other view with
            // the same id is hidden too.
            ids.add(view.getId());
        }
        return ids;
    }

    public synchronized boolean hasNoSecureViewIds() {
        return hiddenViewIds.isEmpty() && secureViews.isEmpty();
    }

    /**
     * Whether the view or one of its ancestors is secure.
     */
    public boolean isInHiddenAncestry(View view) {
        // One copy of the ids per call, taken under the lock. The walk up the tree runs without
        // it.
        Set<Integer> ids = getHiddenViewIds();
        View v = view;
        while (v != null) {
            // Views without an id are passed over, whatever the set holds.
            if (v.getId() != View.NO_ID && ids.contains(v.getId())) {
                return true;
            }
            ViewParent parent = v.getParent();
            // The walk ends at the root, whose parent is not a View.
            v = parent instanceof View ? (View) parent : null;
        }
        return false;
    }

    /**
     * Whether the view is left out of captures: it is not shown, or its window is FLAG_SECURE.
     */
    public boolean isIgnored(View view) {
        return !view.isShown() || isInSecureWindow(view);
    }

    private static boolean isInSecureWindow(View view) {
        View root = view.getRootView();
        ViewGroup.LayoutParams params = root.getLayoutParams();
        // The root's own window params are checked first. The Window is the fallback for roots
        // that do not carry them.
        if (params instanceof WindowManager.LayoutParams
                && (((WindowManager.LayoutParams) params).flags & WindowManager.LayoutParams.FLAG_SECURE) != 0) {
            return true;
        }
        Window window = ViewFinder.windowOf(root);
        return window != null
                && (window.getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE) != 0;
    }
}
