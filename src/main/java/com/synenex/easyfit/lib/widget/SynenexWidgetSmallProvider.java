/*
 * Reuses SynenexWidgetProvider's drawing unchanged, switching only to the small layout and its own
 * click area id.
 */
package com.synenex.easyfit.lib.widget;

import com.synenex.easyfit.lib.LayoutIds;
import com.synenex.easyfit.lib.ViewIds;

public class SynenexWidgetSmallProvider extends SynenexWidgetProvider {

    @Override
    protected final int getLayoutId() {
        return LayoutIds.widgetSmallLayout;
    }

    @Override
    protected final int getClickTargetId() {
        return ViewIds.smallWidgetClickArea;
    }

}
