/*
 * Drives the task detail screen for its three kinds of task (accept or reject, pickup, delivery
 * sign-off) and the photo grid it carries, against the test server that TestEnv exposes. TaskKit
 * opens a task from its list tab and later reloads the list; start builds the detail screen from
 * that Intent. The photo helpers walk the real path: tapping the grid's first cell, picking a
 * source in the popup, answering the camera or album request with a JPEG, then uploading through
 * the data-use confirmation. Because work is posted to the main looper or done in the background,
 * every tap is followed by idling the looper or by a TestEnv.waitFor on a visible result.
 */
package com.ralledor.android56.ems;

import static com.ralledor.android56.ems.OrderUi.waitToast;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.ralledor.android56.MyContext;
import com.ralledor.android56.TestEnv;
import com.ralledor.android56.base.DisplayFullImageActivity;
import com.ralledor.android56.component.CustomLabelEditView;
import com.ralledor.android56.component.MatrixImageView;
import com.ralledor.android56.dao.ImageDao;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** The task detail (accept/reject, pickup, delivery sign-off) and its photos; and their rules. */
@RunWith(RobolectricTestRunner.class)
public class OrderTaskTest extends TestEnv.Settled {

	static OrderTaskActivity start(Intent it) {
		// setup runs the full create, start and resume sequence, so the screen has loaded its
		// order data from the Intent before the test reads any view.
		return Robolectric.buildActivity(OrderTaskActivity.class, it).setup().get();
	}

	static void click(Activity a, int id) {
		a.findViewById(id).performClick();
		// Idling runs whatever the click posted, such as showing a dialog or a toast, so the
		// caller can read it right away.
		ShadowLooper.idleMainLooper();
	}

	/** OK on the latest confirm dialog. */
	static void confirm() {
		// Pressing the positive button runs the action the dialog guarded; idling then runs what
		// that action posted.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
	}

	static GridView grid(Activity a) {
		return (GridView) a.findViewById(R.id.gvImageList);
	}

	@SuppressWarnings("unchecked")
	static Map<String, Object> gridItem(Activity a, int i) {
		return (Map<String, Object>) grid(a).getAdapter().getItem(i);
	}

	/** Taps the grid's "+" cell and takes the photo source popup's button. */
	static void addPhoto(Activity a, int sourceButton) {
		GridView g = grid(a);
		// Cell 0 is the "+" cell while the grid has room for more photos; its image opens the
		// source popup.
		g.getAdapter().getView(0, null, g).findViewById(R.id.iv_grid_item_image).performClick();
		ShadowLooper.idleMainLooper();
		PopupWindow menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		menu.getContentView().findViewById(sourceButton).performClick();
	}

	/** The host's camera: writes the picture where asked and returns RESULT_OK. */
	static void takePhoto(Activity a) throws Exception {
		addPhoto(a, R.id.btn_from_photograph);
		// The camera request carries EXTRA_OUTPUT; the screen expects the picture at that path
		// once RESULT_OK comes back, so the file is written first.
		Intent camera = shadowOf(a).getNextStartedActivityForResult().intent;
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		Uri out = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		writeJpeg(new File(out.getPath()), Color.BLUE);
		shadowOf(a).receiveResult(camera, Activity.RESULT_OK, null);
		ShadowLooper.idleMainLooper();
	}

	static void writeJpeg(File f, int color) throws Exception {
		// A small 80 by 64 bitmap in one colour is enough for the screen to make a thumbnail;
		// quality 90 only sets the JPEG size.
		Bitmap b = Bitmap.createBitmap(80, 64, Bitmap.Config.ARGB_8888);
		b.eraseColor(color);
		try (FileOutputStream out = new FileOutputStream(f)) {
			b.compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
	}

	/** Uploads the pending photos (mobile network: the data-use warning is accepted). */
	static void upload(Activity a, String uploaded) throws Exception {
		click(a, R.id.tv_upload_image);
		// The confirm answers the warning about mobile data; without it the upload would not
		// start.
		confirm();
		// Waits for the uploaded-count label to reach the expected total, which is the only sign
		// that the background upload finished.
		TestEnv.waitFor(() -> uploaded.equals(((TextView) a.findViewById(R.id.tv_upload_image_count)).getText().toString()));
	}

	static void finished(Activity a) throws Exception {
		TestEnv.waitFor(() -> a.isFinishing());
		// Result code 1 is what tells the list screen to reload.
		assertEquals(1, shadowOf(a).getResultCode());
	}

	@Test
	public void acceptOneRejectAnotherThenPickUpTheAccepted() throws Exception {
		TaskKit k = new TaskKit();
		Intent it = k.open("SD2026120012");
		assertEquals("accept", it.getStringExtra("trxType"));
		OrderTaskActivity a = start(it);
		assertEquals("我要接单", ((TextView) a.findViewById(R.id.tv_common_title)).getText().toString());
		assertEquals("朱十二", ((TextView) a.findViewById(R.id.tv_contact_name)).getText().toString());
		assertEquals("五金, 7件, 20公斤, 0.2方", ((TextView) a.findViewById(R.id.tv_cargo_info)).getText().toString());
		assertEquals("深圳市.南山区->广州市.天河区", ((TextView) a.findViewById(R.id.tv_region_info)).getText().toString());
		click(a, R.id.btn_accept_order);
		confirm();
		finished(a);
		assertEquals("你已接受所选的任务，请及时上门揽货!", ShadowToast.getTextOfLatestToast());
		// 60012 is the order id behind SD2026120012; after accepting, its status on the server is
		// 035.
		assertEquals("035", TaskKit.status("60012"));
		// The load runnable hands the detail screen's result to the list host, which reloads the
		// tab; the accepted order has left it.
		k.load(() -> shadowOf(k.host).receiveResult(it, 1, null));
		assertFalse(k.orderNos().contains("SD2026120012"));

		OrderTaskActivity b = start(k.open("SD2026120011"));
		click(b, R.id.btn_reject_order);
		confirm();
		finished(b);
		assertEquals("你已拒绝所选的任务!", ShadowToast.getTextOfLatestToast());
		// Rejecting sets status 032 and finishes the screen in the same way as accepting.
		assertEquals("032", TaskKit.status("60011"));

		// the list was stale: accepting the accepted order again is refused by the server
		OrderTaskActivity c = start(it);
		click(c, R.id.btn_accept_order);
		confirm();
		waitToast("该任务已经处理过了！");
		assertFalse(c.isFinishing());

		// the accepted order picked up: its pickup timeliness has both times and the hours between them
		k.tab(1);
		OrderTaskActivity p = start(k.open("SD2026120012"));
		((CustomLabelEditView) p.findViewById(R.id.cle_order_no)).setText("SD2026129912");
		click(p, R.id.btn_confirm_pickup);
		confirm();
		waitToast("已成功完成【揽件】操作!");
		OrderTimeActivity t = Robolectric.buildActivity(OrderTimeActivity.class).setup().get();
		ListAdapter times = OrderRemindTimeTest.await(t, null);
		((EditText) t.findViewById(R.id.et_delivery_orderno)).setText("SD2026129912");
		t.findViewById(R.id.btn_query).performClick();
		times = OrderRemindTimeTest.await(t, times);
		assertEquals(1, OrderRemindTimeTest.rows(times));
		// Both times are formatted as yyyy-MM-dd HH:mm, and the hours between them are shown with
		// two decimals and an "h".
		assertTrue(OrderRemindTimeTest.field(times, 0, "pickup_receipt_date").matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d"));
		assertTrue(OrderRemindTimeTest.field(times, 0, "pickup_date").matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d"));
		assertTrue(OrderRemindTimeTest.field(times, 0, "pickup_times").matches("\\d+\\.\\d\\dh"));
	}

	/** A failure before the server is asked (here an order id that is a number) is shown, for accept and reject. */
	@Test
	public void acceptAndRejectFailuresAreShown() throws Exception {
		// This class has no @Before, so this test starts the environment and logs in itself.
		TestEnv.start();
		TestEnv.login("zhangsan", "123456");
		HashMap<String, Object> order = new HashMap<String, Object>();
		// order_id is given as a Long rather than a String, which makes the action fail before any
		// request is sent.
		order.put("order_id", 60013L);
		order.put("order_no", "SD2026120013");
		for (int button : new int[] { R.id.btn_accept_order, R.id.btn_reject_order }) {
			// Resetting toasts makes the wait below see only the toast from this button, not the
			// one left by the previous loop.
			ShadowToast.reset();
			OrderTaskActivity a = start(new Intent().putExtra("trxType", "accept").putExtra("orderData", order));
			click(a, button);
			confirm();
			TestEnv.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
			assertFalse(a.isFinishing());
		}
	}

	@Test
	public void pickupWithEditorPhotoAndConfirm() throws Exception {
		TaskKit k = new TaskKit();
		k.tab(1);
		Intent it = k.open("SD2026120021");
		assertEquals("pickup", it.getStringExtra("trxType"));
		OrderTaskActivity a = start(it);
		assertEquals("上门揽货", ((TextView) a.findViewById(R.id.tv_common_title)).getText().toString());

		// the order opens in the editor of the app mode (2: line haul) with its data from the server
		MyContext.APP_MODE = 2;
		while (shadowOf(a).getNextStartedActivity() != null) ; // the tab's own start of this screen
		click(a, R.id.btn_input_order);
		TestEnv.waitFor(() -> shadowOf(a).peekNextStartedActivity() != null);
		Intent editor = shadowOf(a).getNextStartedActivity();
		assertEquals(LtlOrderActivity.class.getName(), editor.getComponent().getClassName());
		assertEquals("editOrder", editor.getStringExtra("orderType"));
		assertEquals("pickup", editor.getStringExtra("trxType"));
		Map<?, ?> bound = (Map<?, ?>) editor.getSerializableExtra("orderBindData");
		// The editor gets the order's server data as orderBindData, with the id as the string
		// "60021".
		assertEquals("60021", bound.get("id"));
		assertEquals("秦二一", bound.get("origin_contact_name"));
		// edited there: the cargo name is changed and saved on the same order, still being picked up
		LtlOrderActivity ed = Robolectric.buildActivity(LtlOrderActivity.class, editor).setup().get();
		assertEquals("日用品", ((TextView) ed.findViewById(R.id.cet_cargo_name)).getText().toString());
		((TextView) ed.findViewById(R.id.cet_cargo_name)).setText("日用品两箱");
		click(ed, R.id.tv_order_new_save);
		waitToast("订单提交成功！");
		assertEquals("日用品两箱", TestEnv.server.db.scalar("SELECT cargo_name FROM lms_order WHERE id = '60021'"));
		// Saving from the editor changes the cargo name but leaves the order in status 035, so the
		// pickup can still be confirmed.
		assertEquals("035", TaskKit.status("60021"));

		// a photo from the camera, kept locally, then uploaded
		takePhoto(a);
		assertEquals("1", ((TextView) a.findViewById(R.id.tv_total_image_count)).getText().toString());
		// The photo is stored locally under the order id and the trx type Pickup before any
		// upload.
		List<Map<String, Object>> local = new ImageDao(a, null).findImagesLocal("60021", "Pickup");
		assertEquals(1, local.size());
		// The local thumbnail path is kept so its bytes can be compared with what the image host
		// serves later.
		File thumb = new File(local.get(0).get("image_thumb_url").toString());
		upload(a, "1");

		// the waybill number from the scanner's broadcast, then confirm
		a.findViewById(R.id.cle_order_no).findViewById(R.id.iv_icon).performClick();
		// The scanner is started with the broadcast action it must answer on; the test then sends
		// that broadcast itself in place of the scanner.
		assertEquals("com.ralledor.broadcast.newOrder.yongTuo", shadowOf(a).getNextStartedActivity().getStringExtra("broadcast_name"));
		// setPackage keeps the broadcast within the app; idling delivers it, and the receiver
		// writes order_no into the waybill field.
		a.sendBroadcast(new Intent("com.ralledor.broadcast.newOrder.yongTuo").setPackage(a.getPackageName()).putExtra("order_no", "SD2026129901"));
		ShadowLooper.idleMainLooper();
		click(a, R.id.btn_confirm_pickup);
		confirm();
		waitToast("已成功完成【揽件】操作!");
		JSONObject o = TestEnv.server.db.one("SELECT * FROM lms_order WHERE id = '60021'");
		assertEquals("040", o.getString("status"));
		// Confirming the pickup moves the order to 040 and stores the scanned number as its
		// order_no.
		assertEquals("SD2026129901", o.getString("order_no"));

		// reopened, the task shows the photo from the server; the image host serves the uploaded thumbnail
		HashMap<String, Object> data = new HashMap<String, Object>((Map<String, Object>) it.getSerializableExtra("orderData"));
		data.put("status", "040");
		// The copy of orderData with status 040 makes the reopened screen show the order as picked
		// up.
		OrderTaskActivity again = start(new Intent(it).putExtra("orderData", data));
		// Two cells: the first cell plus the one photo now loaded from the server.
		TestEnv.waitFor(() -> grid(again).getAdapter().getCount() == 2);
		Map<String, Object> img = gridItem(again, 1);
		assertEquals(Boolean.TRUE, img.get("from_server"));
		try (InputStream in = new URL(MyContext.IMAGE_HOST + "/" + img.get("image_thumb_url")).openStream()) {
			// The host must return exactly the local thumbnail's bytes, which proves the upload
			// sent the thumbnail unchanged.
			assertArrayEquals(java.nio.file.Files.readAllBytes(thumb.toPath()), readAll(in));
		}
	}

	static byte[] readAll(InputStream in) throws Exception {
		java.io.ByteArrayOutputStream b = new java.io.ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		// Reads until read returns no more bytes (-1 at end of stream) and appends each chunk as
		// it was read.
		for (int n; (n = in.read(buf)) > 0; ) b.write(buf, 0, n);
		return b.toByteArray();
	}

	@Test
	public void deliverySignOff() throws Exception {
		TaskKit k = new TaskKit();
		k.tab(2);
		Intent it = k.open("SD2026120031");
		OrderTaskActivity a = start(it);
		assertEquals("派送签收", ((TextView) a.findViewById(R.id.tv_common_title)).getText().toString());
		assertEquals("吕三一", ((TextView) a.findViewById(R.id.tv_contact_name)).getText().toString());
		// the call goes to the destination contact shown
		click(a, R.id.btn_phone_call);
		// The phone button starts a tel: URI built from the order's dest_phones.
		assertEquals("tel:" + TestEnv.server.db.scalar("SELECT dest_phones FROM lms_order WHERE id = '60031'"), shadowOf(a).getNextStartedActivity().getDataString());
		click(a, R.id.btn_confirm_receipt);
		// Without a signer's name, the check stops the sign-off before any confirmation dialog.
		assertEquals("请输入签收人姓名!", ShadowToast.getTextOfLatestToast());

		takePhoto(a);
		upload(a, "1");
		((EditText) a.findViewById(R.id.ed_sign_man_name)).setText("吕三一");
		click(a, R.id.btn_confirm_receipt);
		confirm();
		finished(a);
		assertEquals("已成功完成【签收】操作!", ShadowToast.getTextOfLatestToast());
		JSONObject o = TestEnv.server.db.one("SELECT * FROM lms_order WHERE id = '60031'");
		assertEquals("370", o.getString("status"));
		assertEquals("吕三一", o.getString("receipt_man_name"));
		// The server writes the receipt note as a fixed prefix with the order number in brackets.
		assertEquals("PDA派送签收【SD2026120031】", o.getString("receipt_description"));
		// The uploaded photo is stored as an attachment of the order with trx type Receipt.
		assertNotNull(TestEnv.server.db.one("SELECT * FROM attachments WHERE owner_id = '60031' AND trx_type = 'Receipt'"));
		k.load(() -> shadowOf(k.host).receiveResult(it, 1, null));
		assertFalse(k.orderNos().contains("SD2026120031"));
	}

	@Test
	public void photosFromAlbumViewedAndDeleted() throws Exception {
		TaskKit k = new TaskKit();
		k.tab(1);
		OrderTaskActivity a = start(k.open("SD2026120022"));
		// The album answer is a file URI in the cache dir, so the screen reads the picture
		// straight from that file.
		File picked = new File(a.getCacheDir(), "album.jpg");
		writeJpeg(picked, Color.RED);
		addPhoto(a, R.id.btn_from_album);
		Intent album = shadowOf(a).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_GET_CONTENT, album.getAction());
		shadowOf(a).receiveResult(album, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
		ShadowLooper.idleMainLooper();
		// Two cells: the first cell plus the album photo.
		assertEquals(2, grid(a).getAdapter().getCount());

		// tapping the photo shows it full size
		View cell = grid(a).getAdapter().getView(1, null, grid(a));
		assertEquals("等待上传", ((TextView) cell.findViewById(R.id.tv_grid_item_text)).getText().toString());
		cell.findViewById(R.id.iv_grid_item_image).performClick();
		Intent full = shadowOf(a).getNextStartedActivity();
		assertTrue(full.getStringExtra("image_url").startsWith("file://"));
		DisplayFullImageActivity shown = Robolectric.buildActivity(DisplayFullImageActivity.class, full).setup().get();
		assertTrue(shown.findViewById(R.id.iv_orgin_image) instanceof MatrixImageView);

		// deleting asks first, then drops it from the grid and from m56_image
		cell.findViewById(R.id.iv_grid_item_image_delete).performClick();
		ShadowLooper.idleMainLooper();
		confirm();
		// After the delete only the first cell is left, the total label drops to 0, and the local
		// record is gone.
		assertEquals(1, grid(a).getAdapter().getCount());
		assertEquals("0", ((TextView) a.findViewById(R.id.tv_total_image_count)).getText().toString());
		assertTrue(new ImageDao(a, null).findImagesLocal("60022", "Pickup").isEmpty());
	}

	@Test
	public void imageSaveAnnouncesOnlyAStoredRecord() {
		final List<Object> said = new ArrayList<Object>();
		// The Handler on the main looper collects msg.obj of every message the DAO sends, so the
		// test sees exactly what it announces.
		ImageDao dao = new ImageDao(RuntimeEnvironment.getApplication(), new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				said.add(msg.obj);
			}
		});
		Map<String, Object> image = new HashMap<String, Object>();
		image.put("id", "IMG-1");
		image.put("image_thumb_url", "/photos/IMG-1_thumb.jpg");
		image.put("image_origin_url", "/photos/IMG-1.jpg");
		image.put("origin_filename", "IMG-1.jpg");
		// Without master_id the image has no order to belong to: it is not stored, and no message
		// is sent.
		dao.saveImage(image, true); // no order yet: not stored
		ShadowLooper.idleMainLooper();
		assertTrue(said.isEmpty());
		image.put("master_id", "60022");
		dao.saveImage(image, true);
		ShadowLooper.idleMainLooper();
		// With master_id set, saving sends exactly one message, the success text.
		assertEquals(Arrays.asList("保存成功。"), said);
	}

	static void deletePhoto(Activity a, int i) {
		// Deleting opens a confirmation; idling shows it and confirm accepts it.
		grid(a).getAdapter().getView(i, null, grid(a)).findViewById(R.id.iv_grid_item_image_delete).performClick();
		ShadowLooper.idleMainLooper();
		confirm();
	}

	static String label(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** The photo counts: an uploaded photo deleted, a failed upload passed over, the twelfth photo deleted. */
	@Test
	public void photoCountsAfterDeletesAndAFailedUpload() throws Exception {
		TaskKit k = new TaskKit();
		k.tab(1);
		OrderTaskActivity a = start(k.open("SD2026120022"));
		// deleting an uploaded photo while another waits: the waiting one is still uploaded
		takePhoto(a);
		upload(a, "1");
		takePhoto(a);
		// Deleting the uploaded photo at index 2 takes the uploaded count back to 0.
		deletePhoto(a, 2);
		assertEquals("0", label(a, R.id.tv_upload_image_count));
		upload(a, "1");
		// upload_status "1" is what a photo holds after a successful upload.
		assertEquals("1", gridItem(a, 1).get("upload_status").toString());

		// the newest photo's file came out empty: its upload fails, the one behind it is still sent
		takePhoto(a);
		takePhoto(a);
		// Truncating the newest photo's thumbnail to zero bytes makes its upload fail.
		new FileOutputStream((String) gridItem(a, 1).get("image_thumb_url")).close();
		// The count goes from 1 to 2: the older waiting photo is still uploaded even though the
		// newest fails.
		upload(a, "2");
		// The failed photo at index 1 ends with upload_status "2".
		assertEquals("2", gridItem(a, 1).get("upload_status").toString());

		// twelve photos leave no "+" cell; deleting one brings it back
		while (!"12".equals(label(a, R.id.tv_total_image_count)))
			takePhoto(a);
		// With twelve photos, cell 0 is a photo, not the "+" cell, whose id is "0".
		assertNotEquals("0", gridItem(a, 0).get("id"));
		deletePhoto(a, 0);
		assertEquals("0", gridItem(a, 0).get("id"));
		// 11 photos plus the "+" cell that comes back make 12 cells.
		assertEquals(12, grid(a).getAdapter().getCount());
	}

	/** Rules: the status gates on photos and confirm, pending uploads, the waybill number. */
	@Test
	public void statusGatesOnPhotosAndConfirm() throws Exception {
		TaskKit k = new TaskKit();
		k.tab(1);
		OrderTaskActivity a = start(k.open("SD2026120022"));
		click(a, R.id.btn_confirm_pickup);
		// The missing waybill number is checked first, before the photos are checked.
		assertEquals("请输入该单对应的运单号!", ShadowToast.getTextOfLatestToast());
		takePhoto(a);
		click(a, R.id.btn_confirm_pickup);
		// A photo still waiting to be uploaded blocks the pickup.
		assertEquals("还有图片没有上传！请先上传。", ShadowToast.getTextOfLatestToast());
		// a photo left locally comes back when the task is opened again
		OrderTaskActivity again = start(a.getIntent());
		assertEquals("1", ((TextView) again.findViewById(R.id.tv_total_image_count)).getText().toString());

		// picked up already (040): no new photos, no second pickup
		Intent done = new Intent(a.getIntent());
		HashMap<String, Object> data = new HashMap<String, Object>((Map<String, Object>) done.getSerializableExtra("orderData"));
		// A different order id means no local photos, so the grid holds only what the 040 status
		// allows.
		data.put("order_id", "60041");
		data.put("status", "040");
		OrderTaskActivity p = start(done.putExtra("orderData", data));
		// The grid adapter is set asynchronously, so the test waits for it before tapping cell 0.
		TestEnv.waitFor(() -> grid(p).getAdapter() != null);
		grid(p).getAdapter().getView(0, null, grid(p)).findViewById(R.id.iv_grid_item_image).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals("已确认揽件，不能再增加图片！", ShadowToast.getTextOfLatestToast());
		click(p, R.id.btn_confirm_pickup);
		assertEquals("该订单已经完成【揽货】，不能重复操作！", ShadowToast.getTextOfLatestToast());

		// signed for already (370): no second sign-off
		data.put("order_id", "60042");
		data.put("status", "370");
		// The delivery trx type with status 370 checks the sign-off gate; the signer's name is
		// filled in so that the status check is what stops it.
		OrderTaskActivity d = start(new Intent(done).putExtra("trxType", "delivery").putExtra("orderData", data));
		((EditText) d.findViewById(R.id.ed_sign_man_name)).setText("严四二");
		click(d, R.id.btn_confirm_receipt);
		assertEquals("该订单已经完成【签收】，不能重复操作！", ShadowToast.getTextOfLatestToast());
	}
}
