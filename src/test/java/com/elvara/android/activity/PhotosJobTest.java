package com.elvara.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.view.MotionEvent;
import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.elvara.android.Global;
import com.elvara.android.R;
import com.elvara.android.data.UpdatesDetailInfo;
import com.elvara.stubs.AppHost;
import com.elvara.stubs.SquareBusiness;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * A user's photos (AllPhotoActivity, business 8/21): the grid of the photos of the updates,
 * downloaded from the HTTP stand-in, each opening its update; and a photo's information
 * (ShowPhotoInformationActivity).
 */
@RunWith(RobolectricTestRunner.class)
public class PhotosJobTest {

    private AppHost host;

    @Before
    public void startStandIns() throws Exception {
        host = AppHost.startStandIns();
    }

    @After
    public void stopStandIns() {
        host.stop();
        Global.setCommonUid(0);
    }

    @Test
    public void showsAUsersPhotosAndOpensOne() {
        int bea = host.im.addUser(null, "pw");
        SquareBusiness.person(host.im, bea, "Bea", 2, 25, "f0", LoggedIn.LNG, LoggedIn.LAT);
        String first = host.http.addFile(png(0xFFDC8C3C));
        String second = host.http.addFile(png(0xFF3C8CDC));
        SquareBusiness.post(host.im, bea, 21, "[{\"c\":{\"id\":\"" + first + "\",\"size\":100},\"m\":\"img\"}]");
        SquareBusiness.post(host.im, bea, 20, "[{\"c\":\"No photo here\",\"m\":\"txt\"}]");
        SquareBusiness.post(host.im, bea, 21, "[{\"c\":{\"id\":\"" + second + "\",\"size\":100},\"m\":\"img\"},{\"c\":\"Lake\",\"m\":\"txt\"}]");
        LoggedIn.start(host, "Ann", 2);

        AllPhotoActivity photos = LoggedIn.open(new Intent(RuntimeEnvironment.getApplication(), AllPhotoActivity.class)
                .putExtra("userId", bea).putExtra("possibleName", "Bea"));
        ListView grid = photos.findViewById(R.id.all_photo_gridview);
        assertTrue(AppHost.await(() -> ((HeaderViewListAdapter) grid.getAdapter()).getWrappedAdapter().getCount() == 1, 10000));
        View row = ((HeaderViewListAdapter) grid.getAdapter()).getWrappedAdapter().getView(0, null, grid);
        assertEquals(View.VISIBLE, row.findViewById(R.id.photo_layout_2).getVisibility());
        assertEquals(View.INVISIBLE, row.findViewById(R.id.photo_layout_3).getVisibility());

        // the newest photo first; a tap opens its update among the photos
        ImageView newest = row.findViewById(R.id.photo_layout_1).findViewById(R.id.photo_img);
        newest.performClick();
        Intent open = shadowOf(photos).getNextStartedActivity();
        assertEquals(UpdatesDetailActivity.class.getName(), open.getComponent().getClassName());
        @SuppressWarnings("unchecked")
        ArrayList<UpdatesDetailInfo> shown = (ArrayList<UpdatesDetailInfo>) open.getSerializableExtra("imgInfo");
        assertEquals(2, shown.size());
        assertEquals(second, shown.get(open.getIntExtra("position", -1)).fileId);
        assertEquals("Bea", shown.get(0).nickName);
    }

    @Test
    public void showsAPhotosInformation() throws Exception {
        File photo = UpdatesJobTest.photo();
        ShowPhotoInformationActivity info = LoggedIn.open(new Intent(RuntimeEnvironment.getApplication(),
                ShowPhotoInformationActivity.class).putExtra("imageFilePath", photo.getAbsolutePath()));
        assertEquals("Size: 200x150", ((TextView) info.findViewById(R.id.tv_resolution)).getText().toString());
        assertEquals(View.GONE, info.findViewById(R.id.info_layout).getVisibility());
        View image = info.findViewById(R.id.imageview_photoinfo);
        image.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        assertEquals(View.VISIBLE, info.findViewById(R.id.info_layout).getVisibility());
        assertEquals(View.VISIBLE, info.findViewById(R.id.save_chat_photo).getVisibility());
    }

    private static byte[] png(int color) {
        Bitmap bitmap = Bitmap.createBitmap(120, 90, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }
}
