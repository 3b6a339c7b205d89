package com.elvara.android.activity;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.elvara.android.R;
import com.elvara.stubs.AppHost;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** What a user does on the app's screens: dialogs, menus, list rows, toasts. */
final class Ui {

    private Ui() {
    }

    /** Lets the main looper run a few frames: posted work runs and new views are laid out. */
    static void settle() {
        AppHost.await(() -> false, 100);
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

    /** Confirms the CustomizedAlertDialog on screen. */
    static void yes() {
        dialog().findViewById(R.id.alert_comfirm_but).performClick();
        settle();
    }

    /** The text of the app's latest toast (DialogUtil.showDefineToast puts it in a TextView). */
    static String toast() {
        Toast toast = ShadowToast.getLatestToast();
        return toast == null ? null : ((TextView) ((ViewGroup) toast.getView()).getChildAt(0)).getText().toString();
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
