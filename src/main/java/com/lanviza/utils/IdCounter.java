package com.lanviza.utils;

import android.content.res.Resources;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.EditText;
import android.widget.TextView;

import com.lanviza.masking.ViewFilter;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * View ids and walks over view hierarchies: finding views by type, id, tag or screen point, and
 * the screen rectangles of secure views.
 */
public class IdCounter {

    /**
     * A fresh view id, never handed out before in this process.
     */
    public static int next() {
        // Generated ids do not clash with the ids aapt assigns to resources.
        return View.generateViewId();
    }

    /**
     * The label of a tapped view: its id's resource entry name, else the text of a TextView (not
     * of an EditText, whose text is the user's input), else the class's simple name.
     */
    public static String labelOf(View view) {
        int id = view.getId();
        if (id != View.NO_ID) {
            try {
                return view.getResources().getResourceEntryName(id);
            } catch (Resources.NotFoundException ignored) {
                // a generated id has no resource name
            }
        }
        // EditText is a TextView, so it is excluded explicitly.
        if (view instanceof TextView && !(view instanceof EditText)) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.length() > 0) {
                return text.toString();
            }
        }
        return view.getClass().getSimpleName();
    }

    /**
     * The deepest visible view of the hierarchy under the screen point, or null. Children drawn
     * later lie on top, so they are searched first.
     */
    public static View viewAt(View root, int rawX, int rawY) {
        // INVISIBLE and GONE both give null, and the view's children are not searched.
        if (root.getVisibility() != View.VISIBLE) {
            return null;
        }
        int[] pos = new int[2];
        root.getLocationOnScreen(pos);
        // Bounds are half-open: with x 0 and width 100, x 100 falls outside.
        if (rawX < pos[0] || rawY < pos[1]
                || rawX >= pos[0] + root.getWidth() || rawY >= pos[1] + root.getHeight()) {
            return null;
        }
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = group.getChildCount() - 1; i >= 0; i--) {
                View hit = viewAt(group.getChildAt(i), rawX, rawY);
                if (hit != null) {
                    return hit;
                }
            }
        }
        // No child lies under the point, so the group itself is the hit.
        return root;
    }

    /**
     * Every view of the hierarchy that is an instance of type, root included, parents before
     * their children.
     */
    public static <T> ArrayList<T> findViewsByType(View root, Class<T> type) {
        ArrayList<T> result = new ArrayList<T>();
        for (View view : allViews(root)) {
            if (type.isInstance(view)) {
                result.add(type.cast(view));
            }
        }
        return result;
    }

    /**
     * Every view of the hierarchy with the id, root included.
     */
    public static List<View> findViewsById(View root, Integer id) {
        List<View> result = new ArrayList<View>();
        for (View view : allViews(root)) {
            // A null id matches no view.
            if (id != null && view.getId() == id) {
                result.add(view);
            }
        }
        return result;
    }

    /**
     * Every view of the hierarchy whose tag equals tag, root included.
     */
    public static List<View> findViewsWithTag(View root, Object tag) {
        List<View> result = new ArrayList<View>();
        for (View view : allViews(root)) {
            // A null tag matches no view.
            if (tag != null && tag.equals(view.getTag())) {
                result.add(view);
            }
        }
        return result;
    }

    /**
     * The view's position among its parent's children, or -1 without a parent.
     */
    public static int indexInParent(View view) {
        ViewParent parent = view.getParent();
        if (parent instanceof ViewGroup) {
            // Also -1 when the parent no longer holds the view.
            return ((ViewGroup) parent).indexOfChild(view);
        }
        return -1;
    }

    /**
     * The screen rectangles of the shown secure views under the given roots, clipped to a bitmap
     * of maxWidth x maxHeight. Roots the filter ignores are not drawn, so they are skipped. The
     * hidden web selectors are added to tags.
     */
    public static ViewRects collectViewRects(List<View> views, ViewFilter filter, int maxWidth, int maxHeight,
                                             HashSet<String> tags) {
        Set<Integer> ids = filter.getHiddenViewIds();
        Rect bounds = new Rect(0, 0, maxWidth, maxHeight);
        List<Rect> rects = new ArrayList<Rect>();
        int[] pos = new int[2];
        for (View root : views) {
            if (filter.isIgnored(root)) {
                continue;
            }
            for (Integer id : ids) {
                for (View view : findViewsById(root, id)) {
                    // isShown is false when the view or any ancestor is hidden.
                    if (!view.isShown()) {
                        continue;
                    }
                    // pos is reused for every view; its values are read at once.
                    view.getLocationOnScreen(pos);
                    Rect rect = new Rect(pos[0], pos[1], pos[0] + view.getWidth(), pos[1] + view.getHeight());
                    // intersect clips rect to the bitmap and returns false when they do not
                    // overlap, so wholly off-bitmap views add nothing.
                    if (rect.intersect(bounds)) {
                        rects.add(rect);
                    }
                }
            }
        }
        // Added even when every root is ignored.
        tags.addAll(filter.getHiddenWebSelectors());
        return new ViewRects(rects);
    }

    private static List<View> allViews(View root) {
        List<View> result = new ArrayList<View>();
        collect(root, result);
        return result;
    }

    private static void collect(View view, List<View> result) {
        // Pre-order: a parent comes before its children, children in index order.
        result.add(view);
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), result);
            }
        }
    }
}
