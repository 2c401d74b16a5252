/*
 * Follows a receipt photo from capture to display. Tittle_bar_Dialog starts the camera or the
 * picker for an order number. The test plays the camera by writing a JPEG and answering OK, and
 * the app shrinks and uploads the picture. UploadPhotoActivity then lists the number's photos from
 * the server and opens BigPicActivity on a tap. A separate test drives BigPicControlActivity with
 * touches to check pan and zoom. Media is registered as the media store provider before each test,
 * so the app's lookups of a captured or picked uri resolve to files the test wrote.
 */
package com.ralledor.android56.ems.scan;

import static com.ralledor.android56.TestEnv.waitFor;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.FileOutputStream;

import java.util.HashMap;
import java.util.Map;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.content.Intent;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.widget.ImageView;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import com.ralledor.android56.MyContext;
import com.ralledor.android56.TestEnv;
import com.ralledor.android56.base.BigPicActivity;
import com.ralledor.android56.base.BigPicControlActivity;
import com.ralledor.android56.component.ImageControl;
import com.ralledor.android56.ems.R;
import com.ralledor.android56.util.Util_GetSmallBitMap;

/** Receipt photo taken through the dialog, shrunk, uploaded, listed, shown large; pan and zoom. */
@RunWith(RobolectricTestRunner.class)
public class ReceiptPhotoTest extends TestEnv.Settled {

	/** The host's media store: the row the camera app fills in. */
	public static class Media extends ContentProvider {
		/**
		 * Maps content uris to file paths: takePicture writes entries and query reads them. The
		 * map is static, so its entries outlive a single test.
		 */
		static final Map<Uri, String> files = new HashMap<Uri, String>();

		public boolean onCreate() {
			return true;
		}

		public Uri insert(Uri uri, ContentValues v) {
			// Ids are derived from the map size: with no entries the first insert returns id 1.
			return ContentUris.withAppendedId(uri, files.size() + 1);
		}

		public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
			// Returns a one-column cursor with the DATA column. An unregistered uri gives an empty
			// cursor, which is how the picked-picture test makes the lookup fail.
			MatrixCursor c = new MatrixCursor(new String[] { MediaStore.Images.Media.DATA });
			if (files.containsKey(uri))
				c.addRow(new Object[] { files.get(uri) });
			return c;
		}

		public String getType(Uri uri) {
			return "image/jpeg";
		}

		public int delete(Uri uri, String s, String[] a) {
			return 0;
		}

		public int update(Uri uri, ContentValues v, String s, String[] a) {
			return 0;
		}
	}

	@Before
	public void setUp() {
		// Registered under MediaStore.AUTHORITY, so content uris of that authority reach Media.
		Robolectric.setupContentProvider(Media.class, MediaStore.AUTHORITY);
		TestEnv.start();
		TestEnv.login("zhangsan", "123456");
		// Reports external storage as mounted to the app, since the shrunk photo is written to its
		// photo directory.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}

	static Activity start(Class<? extends Activity> c, Intent i) {
		return Robolectric.buildActivity(c, i).setup().get();
	}

	/** The camera app (the host's part) writes a 1600x1200 picture where it was told and answers OK. */
	static void takePicture(Tittle_bar_Dialog dlg) throws Exception {
		// llayout01 is the camera row. It must start ACTION_IMAGE_CAPTURE for a result, carrying
		// the EXTRA_OUTPUT uri.
		dlg.findViewById(R.id.llayout01).performClick();
		ShadowActivity.IntentForResult r = shadowOf(dlg).getNextStartedActivityForResult();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, r.intent.getAction());
		Uri out = r.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		File f = new File(RuntimeEnvironment.getApplication().getCacheDir(), "camera.jpg");
		// 1600x1200 is wider than the at most 800 the list later shows, so shrinking is visible in
		// the asserts.
		Bitmap b = Bitmap.createBitmap(1600, 1200, Bitmap.Config.ARGB_8888);
		b.eraseColor(Color.RED);
		FileOutputStream os = new FileOutputStream(f);
		b.compress(Bitmap.CompressFormat.JPEG, 90, os);
		os.close();
		// Records the file under the exact output uri the dialog chose, so its media query for
		// that uri finds the picture.
		Media.files.put(out, f.getPath());
		// The answer carries no data intent, so the dialog has to find the picture through its own
		// output uri.
		shadowOf(dlg).receiveResult(r.intent, Activity.RESULT_OK, null);
	}

	@Test
	public void photoIsShrunkUploadedListedAndShownLarge() throws Exception {
		final Tittle_bar_Dialog dlg = (Tittle_bar_Dialog) start(Tittle_bar_Dialog.class,
				new Intent().putExtra("code", "RC5001"));
		takePicture(dlg);
		waitFor(() -> dlg.isFinishing());
		assertEquals("上传图片成功", ShadowToast.getTextOfLatestToast());
		// shrunk copy saved where the upload reads it
		File small = new File(Util_GetSmallBitMap.getPhotoDir(), "lastuploaded.JPEG");
		assertTrue(small.exists());
		// Only one photo has been uploaded so far, so the single joined row belongs to this
		// upload.
		JSONObject att = TestEnv.server.db.one("SELECT a.*, u.f_size FROM base_attachments a JOIN uploaded_files u ON u.f_path = a.file_path");
		assertEquals("RC5001", att.getString("owner_no"));
		assertEquals("Receipt", att.getString("trx_type"));
		// Both sizes equal the length of the shrunk file, so the shrunk copy was sent, not the
		// 1600x1200 original.
		assertEquals(small.length(), att.getLong("f_size"));
		assertEquals(small.length(), att.getLong("file_size"));

		// the dialog's third row opens the photo list of that number
		Tittle_bar_Dialog again = (Tittle_bar_Dialog) start(Tittle_bar_Dialog.class,
				new Intent().putExtra("code", "RC5001"));
		again.findViewById(R.id.llayout03).performClick();
		Intent list = shadowOf(again).getNextStartedActivity();
		assertEquals(UploadPhotoActivity.class.getName(), list.getComponent().getClassName());
		final UploadPhotoActivity photos = (UploadPhotoActivity) start(UploadPhotoActivity.class, list);
		final ImageView big = (ImageView) photos.findViewById(R.id.big_photo);
		waitFor(() -> big.getDrawable() != null);
		// The count in parentheses is the number of photos listed for the order: 1 here and 2
		// after the older row is added.
		assertEquals("订单号：RC5001(1)", ((TextView) photos.findViewById(R.id.upload_code)).getText().toString());
		assertEquals("上传人 :张三", ((TextView) photos.findViewById(R.id.updated_by_name)).getText().toString());
		Bitmap shown = ((BitmapDrawable) big.getDrawable()).getBitmap();
		assertTrue(shown.getWidth() <= 800 && shown.getWidth() < 1600);

		// tapping it shows it large
		big.performClick();
		Intent large = shadowOf(photos).getNextStartedActivity();
		assertEquals(BigPicActivity.class.getName(), large.getComponent().getClassName());
		Activity bigPic = start(BigPicActivity.class, large);
		ImageView full = (ImageView) bigPic.findViewById(R.id.full_big_pic);
		// assertSame shows that the large view receives the very bitmap object the list shows, not
		// a fresh decode.
		assertSame(shown, ((BitmapDrawable) full.getDrawable()).getBitmap());
		// A single touch down is enough to close the large view.
		bigPic.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
		assertTrue(bigPic.isFinishing());

		// an older photo of the number by another user: the labels stay with the newest, shown large
		TestEnv.server.db.update("INSERT INTO base_attachments (id, client_id, owner_no, trx_type, file_path, file_size,"
				+ " last_modified, updated_by, updated_by_name) SELECT 'A-OLD', client_id, owner_no, trx_type, file_path,"
				+ " file_size, DATEADD(DAY, -1, last_modified), '4002', '李四' FROM base_attachments");
		final UploadPhotoActivity both = (UploadPhotoActivity) start(UploadPhotoActivity.class, list);
		waitFor(() -> ((ImageView) both.findViewById(R.id.big_photo)).getDrawable() != null);
		assertEquals("订单号：RC5001(2)", ((TextView) both.findViewById(R.id.upload_code)).getText().toString());
		assertEquals("上传人 :张三", ((TextView) both.findViewById(R.id.updated_by_name)).getText().toString());
	}

	@Test
	public void withoutNumberTheDialogRefuses() {
		Tittle_bar_Dialog dlg = (Tittle_bar_Dialog) start(Tittle_bar_Dialog.class, new Intent().putExtra("code", ""));
		dlg.findViewById(R.id.llayout01).performClick();
		assertEquals("请添加运单编号", ShadowToast.getTextOfLatestToast());
		assertTrue(dlg.isFinishing());
		// With no number, the dialog finishes with a toast and never starts the camera.
		assertNull(shadowOf(dlg).getNextStartedActivityForResult());
	}

	@Test
	public void aPickedPictureWithoutAFileIsRefused() {
		Tittle_bar_Dialog dlg = (Tittle_bar_Dialog) start(Tittle_bar_Dialog.class, new Intent().putExtra("code", "RC5002"));
		// llayout02 is the picker row. It starts ACTION_PICK for a result.
		dlg.findViewById(R.id.llayout02).performClick();
		ShadowActivity.IntentForResult r = shadowOf(dlg).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_PICK, r.intent.getAction());
		// the media store has no row for the picked uri
		shadowOf(dlg).receiveResult(r.intent, Activity.RESULT_OK,
				new Intent().setData(Uri.parse("content://" + MediaStore.AUTHORITY + "/external/images/media/99")));
		assertEquals("选择图片文件出错", ShadowToast.getTextOfLatestToast());
		// A failed pick leaves the dialog open for another choice.
		assertFalse(dlg.isFinishing());
	}

	/**
	 * Builds one event from x,y pairs: n = xy.length / 2 pointers with ids 0 to n-1. For example,
	 * (100, 200, 200, 200) gives two pointers 100 apart. Down time and event time are both the
	 * current uptime.
	 */
	static MotionEvent touch(int action, float... xy) {
		int n = xy.length / 2;
		MotionEvent.PointerProperties[] pp = new MotionEvent.PointerProperties[n];
		MotionEvent.PointerCoords[] pc = new MotionEvent.PointerCoords[n];
		for (int i = 0; i < n; i++) {
			pp[i] = new MotionEvent.PointerProperties();
			pp[i].id = i;
			pc[i] = new MotionEvent.PointerCoords();
			pc[i].x = xy[2 * i];
			pc[i].y = xy[2 * i + 1];
		}
		long t = SystemClock.uptimeMillis();
		// After the pointer arrays, the arguments are meta state 0, button state 0, precision 1
		// for x and y, device 0, edge flags 0, source 0 and flags 0.
		return MotionEvent.obtain(t, t, action, n, pp, pc, 0, 0, 1, 1, 0, 0, 0, 0);
	}

	@Test
	public void bigPicControlPansAndZooms() {
		// Sets the bitmap BigPicControlActivity shows. It has to be set before the activity is
		// built.
		MyContext.setPicture(Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888));
		Activity a = start(BigPicControlActivity.class, new Intent());
		ImageControl ic = (ImageControl) a.findViewById(R.id.imageControl_big_pic);
		// Snapshot of the matrix before any touch. The drag below moves 50 right and 30 down.
		float[] m0 = values(ic.getImageMatrix());
		a.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 100, 100));
		a.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 150, 130));
		a.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, 150, 130));
		float[] m1 = values(ic.getImageMatrix());
		assertEquals(m0[Matrix.MTRANS_X] + 50, m1[Matrix.MTRANS_X], 0.01);
		assertEquals(m0[Matrix.MTRANS_Y] + 30, m1[Matrix.MTRANS_Y], 0.01);
		// two fingers 100 apart spread to 200: twice the size
		a.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 100, 200));
		a.dispatchTouchEvent(touch(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 100, 200, 200, 200));
		// The fingers move to 50 and 250, 200 apart. Against the 100 at pointer down that is a
		// factor of 2, so the scale doubles relative to m1.
		a.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 50, 200, 250, 200));
		assertEquals(m1[Matrix.MSCALE_X] * 2, values(ic.getImageMatrix())[Matrix.MSCALE_X], 0.01);
	}

	static float[] values(Matrix m) {
		float[] v = new float[9];
		// getValues fills the nine entries row by row, so Matrix.MSCALE_X and Matrix.MTRANS_X
		// index directly into the array.
		m.getValues(v);
		return v;
	}
}
