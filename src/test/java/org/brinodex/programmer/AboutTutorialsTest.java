/*
 * Robolectric tests for the About screen, the tutorial screens and the splash animation. The About
 * test writes identity fields into the current model's registers, opens About through the settings
 * tab's handler and checks each shown value. The tutorial test opens the dashboard tutorial and
 * each editor's tutorial through showTutorialView, and tutorial() checks the delayed animation
 * start, the frame advance and the switching between the pictures and explanation pages. Every
 * wait advances the main looper clock by an exact amount, so the checks either side of the 500 ms
 * delay are deterministic.
 */
package org.brinodex.programmer;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.widget.ImageView;

import org.brinodex.programmer.activities.AS3XManager;
import org.brinodex.programmer.activities.AboutActivity;
import org.brinodex.programmer.activities.BalanceActivity;
import org.brinodex.programmer.activities.DualRateActivity;
import org.brinodex.programmer.activities.ExponentialActivity;
import org.brinodex.programmer.activities.FailSafeActivity;
import org.brinodex.programmer.activities.FlightModeChannelActivity;
import org.brinodex.programmer.activities.GainsPriorityActivity;
import org.brinodex.programmer.activities.IndividualMixActivity;
import org.brinodex.programmer.activities.MainActivity;
import org.brinodex.programmer.activities.PortAssigmentActivity;
import org.brinodex.programmer.activities.ReceiverOrientation;
import org.brinodex.programmer.activities.SplashScreen;
import org.brinodex.programmer.activities.SurfaceSetup;
import org.brinodex.programmer.activities.TravelActitivity;
import org.brinodex.programmer.activities.Wingtype;
import org.brinodex.programmer.models.Structs;
import org.brinodex.programmer.tutorials.DashboardTutorialActivity;
import org.brinodex.programmer.tutorials.TutorialBalance;
import org.brinodex.programmer.tutorials.TutorialDualRate;
import org.brinodex.programmer.tutorials.TutorialExponential;
import org.brinodex.programmer.tutorials.TutorialFailsafe;
import org.brinodex.programmer.tutorials.TutorialFlightMode;
import org.brinodex.programmer.tutorials.TutorialGains;
import org.brinodex.programmer.tutorials.TutorialMixing;
import org.brinodex.programmer.tutorials.TutorialPortAssignment;
import org.brinodex.programmer.tutorials.TutorialReceiverOrientation;
import org.brinodex.programmer.tutorials.TutorialSurfaceSetup;
import org.brinodex.programmer.tutorials.TutorialTravel;
import org.brinodex.programmer.tutorials.TutorialWingType;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.brinodex.programmer.Host.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AboutTutorialsTest {
    /**
     * Advances the Robolectric main looper clock by ms and runs the tasks that fall due in that
     * time.
     */
    private static void idleFor(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Runs the main looper until the clock reads t, counted from the moment a screen was created. */
    private static void idleUntil(long t) {
        // t is an absolute uptime, so only the remainder is waited. For example, idleUntil(t0 +
        // 450) called 120 ms after t0 idles 330 ms.
        idleFor(t - SystemClock.uptimeMillis());
    }

    /**
     * Returns VISIBLE, INVISIBLE or GONE. A missing id throws NullPointerException.
     */
    private static int shown(Activity a, int id) {
        return a.findViewById(id).getVisibility();
    }

    @Test
    public void aboutShowsTheAppVersionAndTheIdentityTheModelHolds() throws Exception {
        ActivityController<MainActivity> launcher = Host.startMain();
        MainActivity main = launcher.get();
        // The first tab is paused before switching tabs, as Android does when another tab takes
        // the foreground.
        Host.openTab(main).pause();
        AS3XManager app = (AS3XManager) main.getApplication();
        // The identity is changed in place on the cached current model, which is where About reads
        // its values.
        Structs.STR_FP_IDENT id = app.modelCache.getCurrentModel().registerStruct.identity;
        id.fwVersion = 7;
        id.numChannels = 9;
        id.numFlightModes = 3;
        id.configMask[0] = 5;
        main.getTabHost().setCurrentTab(1);
        ActivityController<Activity> settings = Host.openTab(main);
        SafeScreensTest.clickHandler(settings.get(), "aboutClicked");
        // Robolectric records a started activity instead of launching it, so the intent is
        // captured here and built by hand.
        Intent intent = shadowOf(settings.get()).getNextStartedActivity();
        settings.pause();
        launcher.pause();
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class, intent).setup().get();
        String version = main.getPackageManager().getPackageInfo(main.getPackageName(), 0).versionName;
        assertEquals("0.14.0", version);
        assertEquals(version, text(about, R.id.about_appVersion));
        // The serial shares the travel screen's servo-name view id and shows NA because no serial
        // was read.
        assertEquals("NA", text(about, R.id.travel_activity_servo_name));
        assertEquals("7", text(about, R.id.about_version));
        assertEquals("9", text(about, R.id.about_channels));
        assertEquals("3", text(about, R.id.about_flightmodes));
        assertEquals("5", text(about, R.id.about_mask));
        assertEquals("0", text(about, R.id.about_mixes));
    }

    @Test
    public void eachHelpButtonOpensItsTutorialWhoseAnimationsPlayAndPagesSwitch() throws Exception {
        ActivityController<MainActivity> launcher = Host.startMain();
        ActivityController<Activity> dashboard = Host.openTab(launcher.get());
        SafeScreensTest.clickHandler(dashboard.get(), "showTutorialView");
        Intent intent = shadowOf(dashboard.get()).getNextStartedActivity();
        dashboard.pause();
        launcher.pause();
        assertEquals(DashboardTutorialActivity.class.getName(), intent.getComponent().getClassName());
        tutorial(intent);
        // editors and tutorials are parallel arrays: editors[i] must start tutorials[i].
        Class<?>[] editors = {SurfaceSetup.class, TravelActitivity.class, BalanceActivity.class,
                DualRateActivity.class, ExponentialActivity.class, GainsPriorityActivity.class,
                FailSafeActivity.class, FlightModeChannelActivity.class, IndividualMixActivity.class,
                PortAssigmentActivity.class, ReceiverOrientation.class, Wingtype.class};
        Class<?>[] tutorials = {TutorialSurfaceSetup.class, TutorialTravel.class, TutorialBalance.class,
                TutorialDualRate.class, TutorialExponential.class, TutorialGains.class,
                TutorialFailsafe.class, TutorialFlightMode.class, TutorialMixing.class,
                TutorialPortAssignment.class, TutorialReceiverOrientation.class, TutorialWingType.class};
        for (int i = 0; i < editors.length; i++) {
            // The selections are passed as the string "0", so each editor opens on its first
            // surface, servo or mix.
            Intent start = new Intent(launcher.get(), editors[i]).putExtra("selectedSurface", "0")
                    .putExtra("selectedServoIndex", "0").putExtra("selectedMixIndex", "0");
            ActivityController<? extends Activity> editor = Robolectric.buildActivity(
                    editors[i].asSubclass(Activity.class), start).setup();
            // Runs posted start-up work before the click so the handler sees a fully set-up
            // screen.
            Host.idle();
            SafeScreensTest.clickHandler(editor.get(), "showTutorialView");
            intent = shadowOf(editor.get()).getNextStartedActivity();
            editor.pause();
            assertEquals(tutorials[i].getName(), intent.getComponent().getClassName());
            tutorial(intent);
        }
    }

    /** Opens a tutorial: its animations start 500 ms later and play; right shows the explanation, left the pictures. */
    private static void tutorial(Intent intent) throws ClassNotFoundException {
        // The delay counts from when the screen is created, so t0 is taken before building it.
        long t0 = SystemClock.uptimeMillis();
        ActivityController<? extends Activity> c = Robolectric.buildActivity(
                Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup();
        Activity t = c.get();
        List<AnimationDrawable> animations = new ArrayList<>();
        for (int id : new int[] {R.id.tutorial_image_1, R.id.tutorial_image_2, R.id.tutorial_image_3}) {
            ImageView image = t.findViewById(id);
            if (image != null) {
                // Each tutorial image must use an AnimationDrawable background; any other
                // background fails this cast.
                animations.add((AnimationDrawable) image.getBackground());
            }
        }
        String name = t.getClass().getSimpleName();
        // A tutorial without a left button has a single page and must have no animations.
        if (t.findViewById(R.id.tutorial_left_button) == null) {
            assertTrue(name, animations.isEmpty());
            c.pause();
            return;
        }
        assertFalse(name, animations.isEmpty());
        // The tutorial opens on the pictures page, with the left button and the explanation
        // hidden.
        assertEquals(View.INVISIBLE, shown(t, R.id.tutorial_left_button));
        assertEquals(View.INVISIBLE, shown(t, R.id.tutorial_explanation));
        startAfterTheDelay(name, animations, t0);
        // first is the longest first-frame duration, so after waiting that plus 50 ms every
        // animation must have left frame 0.
        long first = 0;
        for (AnimationDrawable a : animations) {
            assertSame(a.getFrame(0), a.getCurrent());
            first = Math.max(first, a.getDuration(0));
        }
        idleFor(first + 50);
        for (AnimationDrawable a : animations) {
            assertNotSame(name, a.getFrame(0), a.getCurrent());
        }
        // Going right shows the explanation, swaps which arrow is visible and stops every
        // animation.
        t.findViewById(R.id.tutorial_right_button).performClick();
        assertEquals(View.INVISIBLE, shown(t, R.id.tutorial_images));
        assertEquals(View.VISIBLE, shown(t, R.id.tutorial_explanation));
        assertEquals(View.VISIBLE, shown(t, R.id.tutorial_left_button));
        assertEquals(View.INVISIBLE, shown(t, R.id.tutorial_right_button));
        for (AnimationDrawable a : animations) {
            assertFalse(name, a.isRunning());
        }
        // The delay restarts from the left click, so t0 is reset before clicking.
        t0 = SystemClock.uptimeMillis();
        t.findViewById(R.id.tutorial_left_button).performClick();
        assertEquals(View.VISIBLE, shown(t, R.id.tutorial_images));
        assertEquals(View.INVISIBLE, shown(t, R.id.tutorial_explanation));
        assertEquals(View.INVISIBLE, shown(t, R.id.tutorial_left_button));
        assertEquals(View.VISIBLE, shown(t, R.id.tutorial_right_button));
        startAfterTheDelay(name, animations, t0);
        c.pause();
    }

    /** The animations are still at 450 ms after t0 and running at 550 ms. */
    private static void startAfterTheDelay(String name, List<AnimationDrawable> animations, long t0) {
        // 450 ms and 550 ms sit 50 ms either side of the 500 ms start delay.
        idleUntil(t0 + 450);
        for (AnimationDrawable a : animations) {
            assertFalse(name, a.isRunning());
        }
        idleUntil(t0 + 550);
        for (AnimationDrawable a : animations) {
            assertTrue(name, a.isRunning());
        }
    }

    @Test
    public void splashLoopsTheConnectingAnimation() {
        // t0 is taken before the splash is built because its delay counts from creation.
        long t0 = SystemClock.uptimeMillis();
        SplashScreen splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
        AnimationDrawable a = (AnimationDrawable) splash.findViewById(R.id.imageViewSplash).getBackground();
        assertEquals(8, a.getNumberOfFrames());
        idleUntil(t0 + 450);
        assertFalse(a.isRunning());
        idleUntil(t0 + 550);
        assertTrue(a.isRunning());
        // 250 ms after starting, the animation is on frame 1. 1300 ms later it is still running
        // and again on frame 1, so it wrapped round instead of stopping on its last frame.
        idleUntil(t0 + 750);
        assertSame(a.getFrame(1), a.getCurrent());
        idleFor(1300);
        assertTrue(a.isRunning());
        assertSame(a.getFrame(1), a.getCurrent());
    }
}
