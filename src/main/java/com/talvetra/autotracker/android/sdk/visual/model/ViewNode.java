package com.talvetra.autotracker.android.sdk.visual.model;

/**
 * Where a view sits in its window: viewPath "<page>-<Class>[i]/<Class>[i]/..." with simple class
 * names and each view's index among its siblings; viewOriginalPath the same with full class names.
 */
public class ViewNode {
    private final String viewPath;
    private final String viewOriginalPath;

    public ViewNode(String viewPath, String viewOriginalPath) {
        this.viewPath = viewPath;
        this.viewOriginalPath = viewOriginalPath;
    }

    public String getViewPath() {
        return viewPath;
    }

    public String getViewOriginalPath() {
        return viewOriginalPath;
    }
}
