/*
 * Builds a view's path by walking from the view up through its parents until it reaches a parent
 * that is not a View. Each step prepends the class name and the view's index among its siblings.
 * The path is prefixed with the page id from MATParamHelper.
 */
package com.talvetra.autotracker.android.sdk.visual;

import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

import com.talvetra.autotracker.android.sdk.bridge.MATParamHelper;
import com.talvetra.autotracker.android.sdk.visual.model.ViewNode;

/**
 * Gives views without a resource id a stable id: their path in the view tree.
 */
public class ViewTreeStatusObservable {
    private static final ViewTreeStatusObservable INSTANCE = new ViewTreeStatusObservable();

    public static ViewTreeStatusObservable getInstance() {
        return INSTANCE;
    }

    /**
     * Null for a view that is not in a window's tree.
     */
    public ViewNode getViewNode(View view) {
        StringBuilder path = new StringBuilder();
        StringBuilder originalPath = new StringBuilder();
        View current = view;
        while (true) {
            ViewParent parent = current.getParent();
            // The top View's parent is not a ViewGroup, so the top of the path always gets index
            // 0.
            int index = parent instanceof ViewGroup ? ((ViewGroup) parent).indexOfChild(current) : 0;
            path.insert(0, "/" + current.getClass().getSimpleName() + "[" + index + "]");
            originalPath.insert(0, "/" + current.getClass().getName() + "[" + index + "]");
            if (!(parent instanceof View)) {
                break;
            }
            current = (View) parent;
        }
        // Returns null only when the view itself has no parent. A view inside a detached subtree
        // still gets a path that starts at that subtree's top.
        if (current == view && view.getParent() == null) {
            return null;
        }
        // substring(1) drops the leading slash. For example, Button at index 2 in LinearLayout at
        // index 0 of a root FrameLayout gives "<pageId>-FrameLayout[0]/LinearLayout[0]/Button[2]".
        return new ViewNode(MATParamHelper.getPageId(view) + "-" + path.substring(1), originalPath.substring(1));
    }
}
