/*
 * Turns include and exclude filter lists into six heading collection flags: magnetic heading,
 * accuracy, true-north heading and the x, y and z components. CollectConfig keeps the filter items
 * that begin with "heading" and calls loadFlags only when the category is collected.
 */
package com.garrotor.advert.configuration;

import java.util.List;

/**
 * This represents heading collect configuration
 */
public class CollectHeadingConfig extends CollectConfig {
    private static final String CATEGORY = "heading";

    private static final String MAGNETIC_KEY = "heading_magnetic";
    private static final String ACCURACY_KEY = "heading_accuracy";
    private static final String TRUE_NORTH_KEY = "heading_true";
    private static final String X_KEY = "heading_x";
    private static final String Y_KEY = "heading_y";
    private static final String Z_KEY = "heading_z";

    /**
     * Left without initializers, since loadFlags sets them during the super constructor and an
     * initializer would run later and clear them.
     */
    private boolean magnetic;
    private boolean accuracy;
    private boolean trueNorth;
    private boolean x;
    private boolean y;
    private boolean z;

    /**
     * Creates new instance from the given include and exclude filters
     *
     * @param include optional list of included collect items
     * @param exclude optional list of excluded collect items
     */
    public CollectHeadingConfig(List<String> include, List<String> exclude) {
        super(include, exclude);
    }

    @Override
    String getCategory() {
        return CATEGORY;
    }

    /**
     * Include ["location_latitude"] alone leaves no heading items while the include list is
     * non-empty, so isCollect is false and this never runs. Exclude ["heading"] also turns the
     * category off, while exclude ["heading_z"] keeps it on with only z false.
     */
    @Override
    void loadFlags() {
        magnetic = isCollectEnabled(MAGNETIC_KEY);
        accuracy = isCollectEnabled(ACCURACY_KEY);
        trueNorth = isCollectEnabled(TRUE_NORTH_KEY);
        x = isCollectEnabled(X_KEY);
        y = isCollectEnabled(Y_KEY);
        z = isCollectEnabled(Z_KEY);
    }

    public boolean isMagnetic() {
        return magnetic;
    }

    public boolean isAccuracy() {
        return accuracy;
    }

    public boolean isTrueNorth() {
        return trueNorth;
    }

    public boolean isX() {
        return x;
    }

    public boolean isY() {
        return y;
    }

    public boolean isZ() {
        return z;
    }

    /**
     * Checks the collect flag and the filtered lists through CollectConfig.equals before comparing
     * the six flags.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        if (!super.equals(o)) return false;

        CollectHeadingConfig that = (CollectHeadingConfig) o;

        return magnetic == that.magnetic
             && accuracy == that.accuracy
             && trueNorth == that.trueNorth
             && x == that.x
             && y == that.y
             && z == that.z;
    }

    /**
     * Extends the super hash with one 31-multiplier step per flag, in the same order equals checks
     * them.
     */
    @Override
    public int hashCode() {
        int result = super.hashCode();
        result = 31 * result + (magnetic ? 1 : 0);
        result = 31 * result + (accuracy ? 1 : 0);
        result = 31 * result + (trueNorth ? 1 : 0);
        result = 31 * result + (x ? 1 : 0);
        result = 31 * result + (y ? 1 : 0);
        result = 31 * result + (z ? 1 : 0);
        return result;
    }
}
