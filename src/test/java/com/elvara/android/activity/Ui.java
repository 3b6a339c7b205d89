package com.elvara.android.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.elvara.android.R;
import com.elvara.stubs.AppHost;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** What a user does on the app's screens: dialogs, menus, list rows, toasts. */
final class Ui {

    /** The screens the user went through, the one on screen first. */
    private static final Deque<ActivityController<? extends Activity>> screens = new ArrayDeque<>();

    private Ui() {
    }

    /**
     * Brings up the next screen the app starts, as Android does: the screen it covers is paused
     * and stopped (and unbinds from the service) while it is covered.
     */
    static <T extends Activity> T next(AppHost host) {
        Intent started = host.nextIntent(5000);
        if (started == null) {
            throw new AssertionError("no screen was started");
        }
        return open(started);
    }

    /** Brings up a screen another part of the app (a notification, a chat) starts. */
    @SuppressWarnings("unchecked")
    static <T extends Activity> T open(Intent started) {
        ActivityController<? extends Activity> covered = screens.peek();
        if (covered != null && !covered.get().isFinishing()) {
            covered.pause().stop();
        }
        try {
            Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(started.getComponent().getClassName());
            ActivityController<? extends Activity> screen = Robolectric.buildActivity(type, started).setup();
            screens.push(screen);
            return (T) screen.get();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Leaves the screen on top (finished by the app or by Back) for the one it covered. */
    static void back() {
        ActivityController<? extends Activity> top = screens.pop();
        top.pause().stop().destroy();
        ActivityController<? extends Activity> under = screens.peek();
        if (under != null) {
            under.restart().resume();
        }
        settle();
    }

    /** Forgets the screens of an earlier test. */
    static void reset() {
        screens.clear();
    }

    /** Lets the main looper run a few frames: posted work runs and new views are laid out. */
    static void settle() {
        AppHost.await(() -> false, 100);
    }

    /** Whether a text's colour stands out from its background enough to read (contrast 4.5:1). */
    static boolean readable(TextView text, int background) {
        double a = luminance(text.getCurrentTextColor()), b = luminance(background);
        return (Math.max(a, b) + 0.05) / (Math.min(a, b) + 0.05) >= 4.5;
    }

    private static double luminance(int color) {
        double l = 0;
        double[] weights = {0.2126, 0.7152, 0.0722};
        for (int i = 0; i < 3; i++) {
            double c = ((color >> (16 - 8 * i)) & 0xFF) / 255.0;
            l += weights[i] * (c <= 0.03928 ? c / 12.92 : Math.pow((c + 0.055) / 1.055, 2.4));
        }
        return l;
    }

    static Dialog dialog() {
        return ShadowDialog.getLatestDialog();
    }

    /** Picks an item of the CustomizedContextMenuDialog on screen. */
    static void choose(int position) {
        ListView items = (ListView) dialog().findViewById(R.id.define_dialog_listview);
        items.performItemClick(items.getAdapter().getView(position, null, items), position, position);
        settle();
    }

    /** Picks an item of the popup menu on screen (a GridView of items, as UserProfileActivity's). */
    static void pick(int position) {
        View menu = org.robolectric.Shadows.shadowOf(org.robolectric.RuntimeEnvironment.getApplication())
                .getLatestPopupWindow().getContentView();
        android.widget.GridView items = find(menu, android.widget.GridView.class);
        items.performItemClick(items.getAdapter().getView(position, null, items), position, position);
        settle();
    }

    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Confirms the CustomizedAlertDialog on screen. */
    static void yes() {
        dialog().findViewById(R.id.alert_comfirm_but).performClick();
        settle();
    }

    /**
     * The text of the app's latest toast, null if none (DialogUtil.showDefineToast and
     * SU.showOwnToast put it in a view of their own).
     */
    static String toast() {
        Toast toast = ShadowToast.getLatestToast();
        if (toast == null) {
            return null;
        }
        View view = toast.getView();
        return view instanceof ViewGroup ? ((TextView) ((ViewGroup) view).getChildAt(0)).getText().toString()
                : ShadowToast.getTextOfLatestToast();
    }

    /** The button the screen put in its title bar's left or right slot (add_leftView, add_rightView). */
    static View titleButton(Activity screen, int slot) {
        return ((ViewGroup) screen.findViewById(slot)).getChildAt(0);
    }

    /** The names (R.id.tv_userName) of the list's rows on screen, top to bottom. */
    static List<String> names(ListView list) {
        settle();
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView name = (TextView) list.getChildAt(i).findViewById(R.id.tv_userName);
            if (name != null && name.getVisibility() == View.VISIBLE) {
                names.add(name.getText().toString());
            }
        }
        return names;
    }

    /** The row of the list whose name (R.id.tv_userName) is the given one. */
    static View row(ListView list, String name) {
        settle();
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView text = (TextView) list.getChildAt(i).findViewById(R.id.tv_userName);
            if (text != null && name.equals(text.getText().toString())) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError("no row " + name + " in " + names(list));
    }
}
