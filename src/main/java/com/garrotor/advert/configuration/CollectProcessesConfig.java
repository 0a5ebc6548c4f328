package com.garrotor.advert.configuration;

import java.util.List;

/**
 * This represents processes collect configuration
 */
public class CollectProcessesConfig extends CollectConfig {
    private static final String CATEGORY = "processes";
    /**
     * Starts with "processes", so it passes the category prefix filter.
     */
    private static final String PROCESSES_LIST_KEY = "processes_list";

    private boolean processes;

    /**
     * Creates new instance from the given include and exclude filters
     *
     * @param include optional list of included collect items
     * @param exclude optional list of excluded collect items
     */
    public CollectProcessesConfig(List<String> include, List<String> exclude) {
        super(include, exclude);
    }

    @Override
    String getCategory() {
        return CATEGORY;
    }

    @Override
    void loadFlags() {
        // Set only when the category is collected, and before subclass initialization. Giving the
        // field an initializer would overwrite this value.
        processes = isCollectEnabled(PROCESSES_LIST_KEY);
    }

    public boolean isProcesses() {
        return processes;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        // Compares the filter lists and collect state before the flag.
        if (!super.equals(o)) return false;

        CollectProcessesConfig that = (CollectProcessesConfig) o;

        return processes == that.processes;
    }

    @Override
    public int hashCode() {
        int result = super.hashCode();
        result = 31 * result + (processes ? 1 : 0);
        return result;
    }
}
