/*
 * Drives a fresh install with Robolectric from IntroActivity through the tutorial and the terms
 * screen, and checks the flags each screen stores in the app's shared preferences. After each
 * screen finishes, pausing and resuming IntroActivity is what leads it to start the next screen.
 * Screens.next then builds that screen from the intent IntroActivity issued. The second test seeds
 * the tutorial flag so the run starts at the terms screen, and checks that declining stores no
 * agreement.
 */
package com.beldanix.app.swtch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.View;

import org.robolectric.RuntimeEnvironment;
import androidx.viewpager.widget.ViewPager;

import com.beldanix.app.swtch.activity.etc.TermsActivity;
import com.beldanix.app.swtch.activity.etc.TutorialActivity;
import com.beldanix.app.swtch.activity.login.LoginSelectActivity;
import com.beldanix.app.swtch.activity.main.IntroActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Jobs 1-3: a new user's first start, from the launcher screen. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    /**
     * Reads a flag from the same preferences file the app writes. An absent key reads as false, so
     * a fresh run starts with both flags off.
     */
    private static boolean flag(String key) {
        return RuntimeEnvironment.getApplication()
                .getSharedPreferences("pigeon_app", Context.MODE_PRIVATE).getBoolean(key, false);
    }

    @Test
    public void newUserGoesThroughTutorialAndTermsToLoginSelect() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof LocalizedPigeonApp);
        ActivityController<IntroActivity> intro = Robolectric.buildActivity(IntroActivity.class).setup();

        TutorialActivity tutorial = Screens.next(intro.get(), TutorialActivity.class);
        ViewPager pager = tutorial.findViewById(R.id.viewpager);
        assertEquals(3, pager.getAdapter().getCount());
        View close = tutorial.findViewById(R.id.btn_next_or_done);
        // The close button stays hidden until the last of the three pages, index 2, is showing.
        assertEquals(View.GONE, close.getVisibility());
        pager.setCurrentItem(2);
        assertEquals(View.VISIBLE, close.getVisibility());
        close.performClick();
        assertTrue(tutorial.isFinishing());
        assertTrue(flag("is_tutorial_shown"));

        // Resuming the intro, as happens when the tutorial closes over it, makes it start the
        // terms screen now that the tutorial flag is set.
        intro.pause().resume();
        TermsActivity terms = Screens.next(intro.get(), TermsActivity.class);
        terms.findViewById(R.id.btn_agree).performClick();
        assertTrue(terms.isFinishing());
        assertTrue(flag("is_agreed"));

        intro.pause().resume();
        Screens.next(intro.get(), LoginSelectActivity.class);
    }

    @Test
    public void disagreeingLeavesTheAppWithoutConsent() {
        // commit writes synchronously, so the flag is already stored when IntroActivity reads it
        // during setup.
        RuntimeEnvironment.getApplication().getSharedPreferences("pigeon_app", Context.MODE_PRIVATE)
                .edit().putBoolean("is_tutorial_shown", true).commit();
        ActivityController<IntroActivity> intro = Robolectric.buildActivity(IntroActivity.class).setup();

        TermsActivity terms = Screens.next(intro.get(), TermsActivity.class);
        terms.findViewById(R.id.btn_disagree).performClick();
        assertTrue(terms.isFinishing());
        assertTrue(!flag("is_agreed"));
    }
}
