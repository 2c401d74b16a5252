/*
 * Shadows that override nothing, so tests can run the framework's own tab code.
 */
package com.ralledor.android56.ems;

import android.widget.TabHost;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * Replaces Robolectric's ShadowTabHost / ShadowTabSpec (which fake tabs) with empty shadows,
 * so the real framework TabHost and TabSpec code runs. Use with
 * {@code @Config(shadows = {RealTabHost.class, RealTabHost.RealTabSpec.class})}.
 */
@Implements(TabHost.class)
public class RealTabHost extends ShadowViewGroup {

    /**
     * Also empty, so naming it in the Config replaces the TabSpec shadow as well.
     */
    @Implements(TabHost.TabSpec.class)
    public static class RealTabSpec {
    }
}
