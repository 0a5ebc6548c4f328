package com.garrotor.advert.configuration;

import java.util.ArrayList;
import java.util.List;

/**
 * Abstract class for each collect configuration
 */
public abstract class CollectConfig {
    private List<String> includes;
    private List<String> excludes;
    private boolean collect;

    /**
     * Creates new instance from the given include and exclude filters
     * @param include
     * @param exclude
     */
    public CollectConfig(List<String> include, List<String> exclude) {
        // getCategory() and loadFlags() run here, before the subclass fields are initialized.
        // getCategory() must return a static constant, and the flag fields must have no
        // initializers.
        applyFilters(include, exclude);

        // When the category is not collected, loadFlags() never runs and every item flag stays
        // false.
        if (collect) {
            loadFlags();
        }
    }

    /**
     * Get the category name
     * @return String
     */
    abstract String getCategory();

    /**
     * Load the flags which should be collected
     */
    abstract void loadFlags();

    /**
     * Is collect must be performed for the configuration category
     * @return boolean
     */
    public boolean isCollect() {
        return collect;
    }

    private void applyFilters(List<String> include, List<String> exclude) {
        if (include != null) {
            for(String item : include) {
                // A prefix match, so "battery" keeps "battery_level" and also any other name that
                // begins with "battery".
                if (item.startsWith(getCategory())) {
                    if (includes == null) {
                        includes = new ArrayList<String>();
                    }

                    includes.add(item);
                }
            }
        }

        if (exclude != null) {
            for(String item : exclude) {
                if (item.startsWith(getCategory())) {
                    if (excludes == null) {
                        excludes = new ArrayList<String>();
                    }

                    excludes.add(item);
                }
            }
        }

        // With no include list, or an empty one, everything is collected unless excluded. A
        // non-empty list that names only other categories turns this category off.
        collect = include == null || include.isEmpty() || includes != null;

        // Naming the category itself in includes wins over excluding it. For example, includes
        // ["device"] with excludes ["device"] still collects.
        if (includes != null && includes.contains(getCategory())) {
            collect = true;
        } else if (excludes != null && excludes.contains(getCategory())) {
            collect = false;
        }
    }

    /**
     * Is collect enabled for the item with the defined name
     * @param itemName
     * @return boolean
     */
    protected boolean isCollectEnabled(String itemName) {
        // The result is true whenever the item is not excluded, so includes never change it. For
        // example, excludes ["device_type"] turns off only device_type.
        return (includes != null && includes.contains(itemName)) || (excludes == null || !excludes.contains(itemName));
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        CollectConfig that = (CollectConfig) o;

        // Compares only the filtered lists, so entries for other categories do not affect
        // equality.
        return collect == that.collect
              && (includes != null ? includes.equals(that.includes) : that.includes == null)
              && (excludes != null ? excludes.equals(that.excludes) : that.excludes == null);

    }

    @Override
    public int hashCode() {
        int result = (includes != null ? includes.hashCode() : 0);
        result = 31 * result + (excludes != null ? excludes.hashCode() : 0);
        result = 31 * result + (collect ? 1 : 0);
        return result;
    }
}
