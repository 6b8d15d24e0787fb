/*
 * Widgets that expose their skin spec, load it through apply and free resources through release.
 */
package com.lansabex.ttpod;

public interface SpecHolder {
    ItemSpec getSpec();

    void apply();

    void release();
}
