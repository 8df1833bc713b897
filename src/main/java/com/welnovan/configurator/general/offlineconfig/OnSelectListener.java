/*
 * Callbacks from the adapter when a row is selected or deselected.
 */
package com.welnovan.configurator.general.offlineconfig;

interface OnSelectListener {
    void onSelect(WelnovanDataWrapper data);
    void onDeselect(WelnovanDataWrapper data);
}
