/*
 * Checks MainActivity's tab host and title. All four tab tags must exist, and checking the third
 * radio button must switch both the current tab and the title text. The menu button opens the
 * sliding menu, and its login entry starts SignFrom.
 */
package com.ralvomex.xaapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.RadioGroup;
import android.widget.TabHost;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;

public class MainScreenTest extends AppTest {
    @Test
    public void tabsSwitchWithTitle_menuLoginOpensSignFrom() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        TabHost tabs = main.getTabHost();
        for (String tag : new String[] {"停车导航", "扫码取证", "自助取车", "常用车辆"}) {
            assertNotNull(shadowOf(tabs).getSpecByTag(tag));
        }
        ((RadioGroup) main.findViewById(R.id.main_tab_group)).check(R.id.main_tab_message);
        assertEquals("自助取车", tabs.getCurrentTabTag());
        assertEquals("自助取车", ((TextView) main.findViewById(R.id.title_text)).getText().toString());

        main.findViewById(R.id.title_btn_cfg).performClick();
        assertTrue(main.menu.isMenuShowing());
        main.findViewById(R.id.sliding_lin_login).performClick();
        assertEquals(SignFrom.class.getName(),
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }
}
