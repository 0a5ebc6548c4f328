/*
 * Walks a view tree depth first and hands views to a processor. An adapter-backed ListView is
 * walked only through its visible rows, and the list itself is not processed. Any other view group
 * is processed first and then its children. processedAsRoot decides whether the parent's loop or
 * the child's own traverse call processes a child, so that no view is handed over twice.
 */
package com.valsalor.dvsdk.utils;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

public class LayoutTraverserUtilImpl implements LayoutTraverserUtil {


    @Override
    public void traverse(ViewGroup root, LayoutTraverserProcessor processor) {

        if (root instanceof ListView) {

            ListView lv = (ListView) root;
            if (lv.getAdapter() != null) {
                int firstVisibleRow = lv.getFirstVisiblePosition();
                int lastVisibleRow = lv.getLastVisiblePosition();

                for (int i = firstVisibleRow; i <= lastVisibleRow; i++) {
                    // An exception in one row is printed and the remaining rows are still visited.
                    try {
                        // child indices are relative to the first visible row
                        View cell = lv.getChildAt(i - firstVisibleRow);

                        if (cell != null) {
                            if (!processedAsRoot(cell)) {
                                processor.process(cell);
                            }
                            if (cell instanceof ViewGroup) {
                                traverse((ViewGroup) cell, processor);
                            }
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                // Returning here keeps the general path below from processing the list and walking
                // its children a second time.
                return;
            }
        }

        // A ViewGroup child is processed as root when its traversal recurses, not again here.
        processor.process(root);

        int childCount = root.getChildCount();
        for (int i = 0; i < childCount; i++) {
            View child = root.getChildAt(i);
            if (!processedAsRoot(child)) {
                processor.process(child);
            }
            
            if (child instanceof ViewGroup) {
                traverse((ViewGroup) child, processor);
            }
        }

    }

    /**
     * True for a view group whose own traverse call will process it as root; false for plain views
     * and for adapter-backed list views, which that call never processes, so the caller must.
     */
    private static boolean processedAsRoot(View v) {
        return v instanceof ViewGroup && !(v instanceof ListView && ((ListView) v).getAdapter() != null);
    }

    /**
     * Callback that receives each visited view once.
     */
    public interface LayoutTraverserProcessor {
        void process(View v);
    }
}
