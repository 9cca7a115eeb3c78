/*
 * Shadow classes take effect only when a test's Robolectric config lists them; the nested Spec
 * exists just to carry its annotation.
 */
package com.jaldano.parentTask;

import android.widget.TabHost;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/** Empty shadows in place of Robolectric's ShadowTabHost and ShadowTabSpec, so TabHost's own code runs and draws the tab bar. */
@Implements(TabHost.class)
public class RealTabHost extends ShadowViewGroup {
	@Implements(TabHost.TabSpec.class)
	public static class Spec {
	}
}
