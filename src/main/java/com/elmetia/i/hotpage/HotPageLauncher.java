/*
 * Lifecycle observer tied to a tab pager that, on start, shows a new YpHotPage built on the
 * application context.
 */
package com.elmetia.i.hotpage;

import com.elmetia.core.AppContext;
import com.elmetia.core.panel.LifecycleObserver;
import com.elmetia.widget.TabPager;

public class HotPageLauncher extends LifecycleObserver {

    public HotPageLauncher(TabPager tabPager) {
        super(tabPager);
    }

    @Override
    protected void onStart() {
        showView(new YpHotPage(AppContext.getContext()), null, null);
    }

}
