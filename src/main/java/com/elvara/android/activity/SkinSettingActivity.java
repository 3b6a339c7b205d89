/*
 * Screen for choosing a skin: a built-in default skin shown as the list header, followed by skins
 * that are installed as separate packages named with the prefix com.elvara.android.skin plus an
 * int index. The current choice is read from AppConfig2 into selectedSkin, and each row's
 * RadioButton is kept in radioButtons, keyed by skin index, with -1 standing for the default skin.
 * onCreate shows a loading dialog and starts LoadSkinsTask on a background thread. The static
 * helpers take the activity as a parameter and act on its fields. Downloading runs on
 * SkinDownloadThread, coordinated through the shared volatile downloading flag, and is followed by
 * an install prompt that hands the APK to the system installer.
 */
package com.elvara.android.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.TextView;

import com.elvara.android.AppConfig2;
import com.elvara.android.R;

import java.io.File;
import java.util.ArrayList;
import java.util.concurrent.ConcurrentHashMap;

public class SkinSettingActivity extends BaseActivity {

    /**
     * Raw list handed unchanged to SkinListAdapter every time the list is rebuilt.
     */
    ArrayList skins;
    AlertDialog downloadDialog;
    ListView skinListView;

    /**
     * -1 selects the default skin. It matches the header's key in radioButtons and the check made
     * in initSkinList.
     */
    int selectedSkin = -1;

    /**
     * Maps a skin index (boxed Integer) to that row's RadioButton. A ConcurrentHashMap rejects
     * null keys and values.
     */
    ConcurrentHashMap radioButtons;

    ProgressBar downloadProgressBar;
    TextView downloadPercentText;

    String skinName;

    Handler handler = new SkinHandler(this);

    /**
     * Volatile so that a clear made on the UI thread is seen by the download thread. stopDownload
     * and onDestroy set it to false, and showDownloadDialog sets it back to true.
     */
    volatile boolean downloading = true;

    Thread downloadThread;
    ProgressDialog progressDialog;
    Handler downloadHandler = new DownloadHandler(this);

    File downloadFile = null;

    // applies the resources of the installed skin package
    static void applySkin(SkinSettingActivity activity, int skin) {
        try {
            // Loads the skin package's resources through a context for that package. If the
            // package is missing, the stack trace is printed and the current skin context is left
            // unchanged.
            activity.setSkinContext(activity.createPackageContext(
                    "com.elvara.android.skin" + skin, Context.CONTEXT_IGNORE_SECURITY));
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    // opens the system installer for the downloaded package
    static void installApk(SkinSettingActivity activity, String path) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // ACTION_VIEW on a file URI with the APK MIME type opens the platform package installer.
        intent.setDataAndType(Uri.fromFile(new File(path)), "application/vnd.android.package-archive");
        activity.startActivity(intent);
    }

    // starts the download and shows its progress
    static void showDownloadDialog(SkinSettingActivity activity, String name, String downloadUrl) {
        // Saved so that showInstallDialog can name the skin in its message.
        activity.skinName = name;
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(R.string.skin_download);
        View view = activity.getLayoutInflater().inflate(R.layout.skin_download_dialog, null);
        ((TextView) view.findViewById(R.id.dialog_skin_name)).setText(name);
        activity.downloadPercentText = (TextView) view.findViewById(R.id.dialog_skin_download_percent);
        activity.downloadPercentText.setText("0%");
        activity.downloadProgressBar = (ProgressBar) view.findViewById(R.id.skin_download_bar);
        activity.downloadProgressBar.setProgress(0);
        // Reset before the thread starts, so a cancel from an earlier download does not stop this
        // one.
        activity.downloading = true;
        // The progress bar and percent text are assigned above before the thread starts, so
        // progress updates have views to write to.
        activity.downloadThread = new SkinDownloadThread(activity, downloadUrl);
        activity.downloadThread.start();
        builder.setView(view);
        builder.setNegativeButton(R.string.cancel_download, new CancelDownloadListener(activity));
        activity.downloadDialog = builder.create();
        activity.downloadDialog.show();
    }

    /**
     * Probes for the skin package. NameNotFoundException means it is not installed, and it is
     * caught silently so the result stays false.
     */
    private boolean isSkinInstalled(int skin) {
        boolean result = false;
        try {
            this.createPackageContext("com.elvara.android.skin" + skin,
                    Context.CONTEXT_IGNORE_SECURITY);
            result = true;
        } catch (PackageManager.NameNotFoundException e) {
        }
        return result;
    }

    /**
     * The value argument is ignored. The method always clears the flag and returns false.
     */
    static boolean stopDownload(SkinSettingActivity activity, boolean value) {
        activity.downloading = false;
        return false;
    }

    /**
     * Builds a new adapter on each call, so the rows pick up the current skins list and installed
     * state.
     */
    final void refreshSkinList() {
        SkinListAdapter adapter = new SkinListAdapter(this, this, skins,
                skinListView);
        skinListView.setAdapter(adapter);
    }

    static boolean checkSkinInstalled(SkinSettingActivity activity, int skin) {
        return activity.isSkinInstalled(skin);
    }

    // adds the default skin as list header and fills the list
    static void initSkinList(SkinSettingActivity activity) {
        activity.skinListView = (ListView) activity.findViewById(R.id.skin_list_view);
        View header = activity.getLayoutInflater().inflate(R.layout.setting_skin_list_item, null);
        ((TextView) header.findViewById(R.id.skin_name)).setText(R.string.default_skin);
        ImageView preview = (ImageView) header.findViewById(R.id.skin_preview);
        preview.setVisibility(View.VISIBLE);
        preview.setImageResource(R.drawable.bg_2);
        RadioButton radio = (RadioButton) header.findViewById(R.id.skin_choice_radio);
        radio.setVisibility(View.VISIBLE);
        // The header's radio is checked only when the default skin is the current choice.
        if (activity.selectedSkin == -1) {
            radio.setChecked(true);
        }
        activity.radioButtons.put(-1, radio);
        header.findViewById(R.id.skin_download).setVisibility(View.GONE);
        header.findViewById(R.id.image_wait_progress).setVisibility(View.GONE);
        header.setClickable(true);
        header.setOnClickListener(new DefaultSkinClickListener(activity, radio));
        // The header is added before refreshSkinList sets the adapter, an order that older
        // ListView versions require. It also shifts adapter rows by one list position.
        activity.skinListView.addHeaderView(header);
        activity.skinListView.setDividerHeight(0);
        activity.refreshSkinList();
    }

    static void uncheckAllRadioButtons(SkinSettingActivity activity) {
        // Unchecks every registered radio, the header's included, so the caller can check only the
        // newly chosen one.
        for (Object skin : activity.radioButtons.keySet()) {
            ((RadioButton) activity.radioButtons.get((Integer) skin)).setChecked(false);
        }
    }

    // asks whether the downloaded skin should be installed
    static void showInstallDialog(SkinSettingActivity activity) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(R.string.skin_setup);
        builder.setMessage(activity.skinName + " " + activity.getText(R.string.skin_download_ok));
        builder.setPositiveButton(R.string.setup, new InstallClickListener(activity));
        builder.setNegativeButton(R.string.btn_cancel, new CancelInstallListener(activity));
        builder.create().show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        System.out.println("onCreate");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.setting_skin_layout);

        // Created before the loading thread starts, because initSkinList writes the header's radio
        // into this map.
        radioButtons = new ConcurrentHashMap();
        selectedSkin = AppConfig2.getSkinIndex();

        // Shown while LoadSkinsTask runs.
        progressDialog = ProgressDialog.show(this, "", "Loading...", false);
        new Thread(new LoadSkinsTask(this)).start();
    }

    @Override
    protected void onDestroy() {
        // Clears the flag so that a download still running can see the activity is gone.
        downloading = false;
        super.onDestroy();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Re-reads the choice on return to this screen, for example after the installer closes,
        // and rebuilds the rows.
        selectedSkin = AppConfig2.getSkinIndex();
        refreshSkinList();
    }
}
