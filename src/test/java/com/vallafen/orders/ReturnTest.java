/*
 * Covers returns: BackActivity lists the returnable items page by page, and each row opens
 * BackDetailActivity, either as an editable request or read-only for a request already submitted.
 * Photos reach the request screen through a pick intent whose result Uri is served by one of two
 * local content providers registered under the media authority. The uploaded bytes are then
 * compared with what the server serves under PHOTOS. The validation, paging, failure and
 * expired-session cases reuse the helpers of OrderListTest and OrderDetailTest.
 */
package com.vallafen.orders;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import com.android.geliapp.R;
import com.vallafen.AppTest;
import com.vallafen.activity.BackActivity;
import com.vallafen.activity.BackDetailActivity;
import com.vallafen.activity.LoginActivity;
import com.vallafen.activity.ProductDetailActivity;
import com.vallafen.utils.HttpUtil;
import com.vallafen.utils.HttpUtils;
import com.vallafen.view.DeletableImageView;
import com.vallafen.view.NumberView;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** Returns: the returnable items (BackActivity), a return request with a photo, and a submitted return (BackDetailActivity). */
public class ReturnTest extends AppTest {

	/** Where the server keeps uploaded photos (the path the comment screen also knows). */
	static final String PHOTOS = "/wcsstore/GreeStorefrontAssetStore/images/comment/";

	/** The gallery: hands out one picture file by its content Uri, with its path in the DATA column. */
	public static class Gallery extends ContentProvider {
		/**
		 * The field is static so that the test and the provider instance Robolectric creates share
		 * the same file. It must be set before any query or openFile call.
		 */
		static File picked;

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
			// One row with only the DATA column comes back whatever the Uri, projection or
			// selection.
			MatrixCursor c = new MatrixCursor(new String[] { MediaStore.Images.Media.DATA });
			c.addRow(new Object[] { picked.getPath() });
			return c;
		}

		@Override
		public ParcelFileDescriptor openFile(Uri uri, String mode) throws java.io.FileNotFoundException {
			// Opens the file pickPhoto just wrote, read-only.
			return ParcelFileDescriptor.open(picked, ParcelFileDescriptor.MODE_READ_ONLY);
		}

		@Override
		public String getType(Uri uri) {
			return "image/png";
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	/** A file manager's provider: it hands out the picture but has no DATA column. */
	public static class FileManager extends Gallery {
		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
			// Only DISPLAY_NAME is offered, so a lookup of the DATA column finds no file path.
			MatrixCursor c = new MatrixCursor(new String[] { OpenableColumns.DISPLAY_NAME });
			c.addRow(new Object[] { picked.getName() });
			return c;
		}
	}

	/** A small picture the user picks in the gallery that the upload button opened; returns its bytes. */
	static byte[] pickPhoto(Activity a) throws Exception {
		return pickPhoto(a, Gallery.class);
	}

	/** The same, picked through the given provider. */
	static byte[] pickPhoto(Activity a, Class<? extends Gallery> provider) throws Exception {
		// Each call writes a fresh temp file holding a real 8x8 RGB PNG, so there are genuine
		// image bytes to compare after the upload.
		Gallery.picked = File.createTempFile("photo", ".png");
		ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", Gallery.picked);
		// Registers the provider under the authority media, which matches the content Uri sent
		// back below.
		Robolectric.setupContentProvider(provider, "media");
		a.findViewById(R.id.btn_upload).performClick();
		ShadowActivity.IntentForResult pick = shadowOf(a).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
		// Returns a picked-image result as a gallery would, which is what makes the screen upload
		// the file.
		shadowOf(a).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/media/7")));
		// The bytes are returned so callers can compare them with the copy the server stores.
		return Files.readAllBytes(Gallery.picked.toPath());
	}

	private static BackActivity openList() {
		BackActivity a = Robolectric.buildActivity(BackActivity.class).setup().get();
		ListView list = a.findViewById(R.id.listview);
		// The first page holds two returnable items.
		idleUntil(() -> OrderListTest.rows(list).getCount() == 2);
		return a;
	}

	private static View row(BackActivity a, int i) {
		ListView list = a.findViewById(R.id.listview);
		return OrderListTest.rows(list).getView(i, null, list);
	}

	private static BackDetailActivity openDetail(Intent intent) {
		BackDetailActivity d = Robolectric.buildActivity(BackDetailActivity.class, intent).setup().get();
		// imageIds is read reflectively, and its becoming non-null is taken as the sign that the
		// screen finished its initial load.
		idleUntil(() -> ReflectionHelpers.getField(d, "imageIds") != null);
		return d;
	}

	private static String text(Activity a, int id) {
		return OrderListTest.text(a.getWindow().getDecorView(), id);
	}

	@Test
	public void aReturnWithAPhotoIsSubmittedAndThenShownReadOnly() throws Exception {
		signIn();
		BackActivity list = openList();
		// Row 0 has already been applied for, while row 1 can still take a request.
		assertEquals("已申请", OrderListTest.text(row(list, 0), R.id.btn_apply));
		View cooker = row(list, 1);
		assertEquals("订单号：70001", OrderListTest.text(cooker, R.id.tv_number));
		assertEquals("智能电饭煲 4L", OrderListTest.text(cooker, R.id.tv_desc));
		assertEquals("立即申请", OrderListTest.text(cooker, R.id.btn_apply));
		cooker.findViewById(R.id.btn_apply_layout).performClick();
		// The request screen is started for a result so the list can update the row once the
		// request is submitted.
		ShadowActivity.IntentForResult apply = shadowOf(list).getNextStartedActivityForResult();

		BackDetailActivity d = openDetail(apply.intent);
		byte[] photo = pickPhoto(d);
		assertEquals("上传成功", ShadowToast.getTextOfLatestToast());
		DeletableImageView pic1 = d.findViewById(R.id.pic1);
		assertTrue(pic1.isHasPicture());
		// The stored photo is fetched back under the filename the image view records, and it must
		// match byte for byte.
		assertArrayEquals(photo, HttpUtils.downloadBytes(HttpUtil.baseUrl + PHOTOS + pic1.getFilename()));

		((Spinner) d.findViewById(R.id.spinner_reason)).setSelection(1);
		((EditText) d.findViewById(R.id.et_reasondetail)).setText("内胆涂层有划痕");
		d.findViewById(R.id.actionbar_right).performClick();
		assertEquals("提交成功", ShadowToast.getTextOfLatestToast());
		// Result code 1 with the screen finishing is the hand-back. receiveResult below delivers
		// it to the list.
		assertEquals(1, shadowOf(d).getResultCode());
		assertTrue(d.isFinishing());

		// After this result row 1 reads as applied, and clicking it again starts the detail with a
		// plain start, not for a result.
		shadowOf(list).receiveResult(apply.intent, 1, shadowOf(d).getResultIntent());
		View applied = row(list, 1);
		assertEquals("已申请", OrderListTest.text(applied, R.id.btn_apply));
		applied.findViewById(R.id.btn_apply_layout).performClick();
		BackDetailActivity view = openDetail(shadowOf(list).getNextStartedActivity());
		// The saved photo appears only after its own load, so it is awaited before the read-only
		// form is checked.
		idleUntil(() -> ((DeletableImageView) view.findViewById(R.id.pic1)).isHasPicture());
		// Spinner index 1, chosen when the request was filled in, comes back as the same reason.
		assertEquals("商品质量问题", ((Spinner) view.findViewById(R.id.spinner_reason)).getSelectedItem());
		assertEquals("内胆涂层有划痕", text(view, R.id.et_reasondetail));
		assertEquals(View.GONE, view.findViewById(R.id.actionbar_right).getVisibility());
		assertEquals(View.GONE, view.findViewById(R.id.btn_upload).getVisibility());
	}

	@Test
	public void aReturnNeedsAQuantityInRangeAReasonADescriptionAndAPhoto() throws Exception {
		signIn();
		BackActivity list = openList();
		row(list, 1).findViewById(R.id.btn_apply_layout).performClick();
		BackDetailActivity d = openDetail(shadowOf(list).getNextStartedActivityForResult().intent);
		NumberView number = d.findViewById(R.id.number);
		// Only one unit can be returned: plus raises the count to 2 and submitting names the limit
		// of 1, then minus brings the count back.
		number.getPlus().performClick();
		d.findViewById(R.id.actionbar_right).performClick();
		assertEquals("退货数量不能大于1", ShadowToast.getTextOfLatestToast());
		number.getMinus().performClick();
		d.findViewById(R.id.actionbar_right).performClick();
		assertEquals("请填写原因", ShadowToast.getTextOfLatestToast());
		((Spinner) d.findViewById(R.id.spinner_reason)).setSelection(2);
		((EditText) d.findViewById(R.id.et_reasondetail)).setText("不对");
		d.findViewById(R.id.actionbar_right).performClick();
		// The description must be 5 to 75 characters, so the two-character text is refused while
		// the longer one moves on to the photo check.
		assertEquals("退货描述在5~75字之间", ShadowToast.getTextOfLatestToast());
		((EditText) d.findViewById(R.id.et_reasondetail)).setText("颜色与图片不一致");
		d.findViewById(R.id.actionbar_right).performClick();
		assertEquals("请上传图片", ShadowToast.getTextOfLatestToast());
		// No submission succeeded, so the screen stays open.
		assertFalse(d.isFinishing());
	}

	@Test
	public void theListPagesOpensProductsAndNeedsASession() {
		signIn();
		BackActivity list = openList();
		ListView lv = list.findViewById(R.id.listview);
		// Clicking the row itself, rather than its apply button, opens the product.
		lv.performItemClick(row(list, 0), 0, 0);
		Intent product = shadowOf(list).getNextStartedActivity();
		assertEquals(ProductDetailActivity.class.getName(), product.getComponent().getClassName());
		assertEquals("20001", product.getStringExtra("productId"));
		assertFalse(lv.getAdapter().isEnabled(2)); // the loading footer is no row
		OrderListTest.scrollToEnd(lv, ReflectionHelpers.getField(lv, "mOnScrollListener"));
		// The second scroll finds no more pages and gets the all-loaded toast.
		idleUntil(() -> "已全部加载".equals(ShadowToast.getTextOfLatestToast()));

		OrderListTest.serverDown(() -> {
			// A list screen built while the server is unreachable reports the network failure.
			Robolectric.buildActivity(BackActivity.class).setup();
			idleUntil(() -> "网络连接失败，请稍后重试".equals(ShadowToast.getTextOfLatestToast()));
		});

		OrderDetailTest.signedOutNow();
		BackActivity expired = Robolectric.buildActivity(BackActivity.class).setup().get();
		idleUntil(() -> shadowOf(expired).peekNextStartedActivity() != null);
		assertEquals(LoginActivity.class.getName(), shadowOf(expired).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void aPageThatFailedIsAskedForAgain() {
		signIn();
		BackActivity[] a = new BackActivity[1];
		OrderListTest.serverDown(() -> {
			a[0] = Robolectric.buildActivity(BackActivity.class).setup().get();
			idleUntil(() -> "网络连接失败，请稍后重试".equals(ShadowToast.getTextOfLatestToast()));
		});
		ListView lv = a[0].findViewById(R.id.listview);
		// After the failed first load, scrolling to the footer asks for the page again, and this
		// time both rows arrive.
		OrderListTest.scrollToEnd(lv, ReflectionHelpers.getField(lv, "mOnScrollListener"));
		idleUntil(() -> OrderListTest.rows(lv).getCount() == 2);
	}

	@Test
	public void aSubmittedReturnOpenedWithTheServerDownShowsAnEmptyForm() {
		signIn();
		BackActivity list = openList();
		row(list, 0).findViewById(R.id.btn_apply_layout).performClick();
		Intent applied = shadowOf(list).getNextStartedActivity();
		OrderListTest.serverDown(() -> {
			BackDetailActivity view = Robolectric.buildActivity(BackDetailActivity.class, applied).setup().get();
			// The screen still turns read-only when the saved request cannot be fetched, leaving
			// the description empty.
			idleUntil(() -> view.findViewById(R.id.actionbar_right).getVisibility() == View.GONE);
			assertEquals("", text(view, R.id.et_reasondetail));
		});
		// The failure toast is still the latest one after the address has been restored.
		assertEquals("网络连接失败，请稍后重试", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void aPictureWithoutAFilePathIsNotUploaded() throws Exception {
		signIn();
		BackActivity list = openList();
		row(list, 1).findViewById(R.id.btn_apply_layout).performClick();
		BackDetailActivity d = openDetail(shadowOf(list).getNextStartedActivityForResult().intent);
		// The picture comes from the provider without a DATA column, so the picture view stays
		// empty and no toast is shown.
		pickPhoto(d, FileManager.class);
		assertFalse(((DeletableImageView) d.findViewById(R.id.pic1)).isHasPicture());
		assertNull(ShadowToast.getTextOfLatestToast());
	}
}
