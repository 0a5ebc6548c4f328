/*
 * Walks a view hierarchy from a root, handing views to a processor.
 */
package com.valsalor.dvsdk.utils;

import android.view.ViewGroup;

public interface LayoutTraverserUtil {
    void traverse(ViewGroup root, LayoutTraverserUtilImpl.LayoutTraverserProcessor processor);
}
