/*
 * Runs the comment flow for a signed-in user: ShowCommentActivity lists order items, and a row's
 * comment area starts CommentActivity either for writing, for a result, or for viewing. A written
 * comment relabels its row once the result is handed back to the list. Row reading, paging, runs
 * with the server down, and photo picking come from static helpers in OrderListTest,
 * OrderDetailTest and ReturnTest, so these tests change with them. CommentActivity is treated as
 * ready once its uploadButtonIds field is set. Failures cover a missing rating, too-short text, a
 * network error, an expired session and a picker that gives no file path.
 */
package com.vallafen.orders;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RatingBar;

import com.android.geliapp.R;
import com.vallafen.AppTest;
import com.vallafen.activity.CommentActivity;
import com.vallafen.activity.LoginActivity;
import com.vallafen.activity.ProductDetailActivity;
import com.vallafen.activity.ShowCommentActivity;
import com.vallafen.utils.HttpUtil;
import com.vallafen.utils.HttpUtils;
import com.vallafen.view.DeletableImageView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

/** My comments (ShowCommentActivity), writing a comment with ratings and a photo, viewing one with the seller's reply (CommentActivity). */
public class CommentTest extends AppTest {

	/**
	 * Waits until OrderListTest.rows reports exactly the two comment items.
	 */
	private static ShowCommentActivity openList() {
		ShowCommentActivity a = Robolectric.buildActivity(ShowCommentActivity.class).setup().get();
		ListView list = a.findViewById(R.id.listview);
		idleUntil(() -> OrderListTest.rows(list).getCount() == 2);
		return a;
	}

	private static View row(ShowCommentActivity a, int i) {
		ListView list = a.findViewById(R.id.listview);
		return OrderListTest.rows(list).getView(i, null, list);
	}

	/**
	 * Waits for the private uploadButtonIds field, read reflectively, to be non-null before the
	 * test uses the photo slots.
	 */
	private static CommentActivity open(Intent intent) {
		CommentActivity c = Robolectric.buildActivity(CommentActivity.class, intent).setup().get();
		idleUntil(() -> org.robolectric.util.ReflectionHelpers.getField(c, "uploadButtonIds") != null);
		return c;
	}

	/**
	 * Sets the three rating bars in turn; a rating of 0 leaves that one unchosen, which the save
	 * rejects.
	 */
	private static void rate(CommentActivity c, float pack, float speed, float service) {
		((RatingBar) c.findViewById(R.id.ratingbar_pack)).setRating(pack);
		((RatingBar) c.findViewById(R.id.ratingbar_speed)).setRating(speed);
		((RatingBar) c.findViewById(R.id.ratingbar_service)).setRating(service);
	}

	@Test
	public void aCommentWithRatingsAndAPhotoIsWrittenAndThenShown() throws Exception {
		signIn();
		ShowCommentActivity list = openList();
		View cooker = row(list, 1);
		assertEquals("智能电饭煲 4L", OrderListTest.text(cooker, R.id.tv_finish));
		assertEquals("评价", OrderListTest.text(cooker, R.id.tv_status));
		cooker.findViewById(R.id.comment_layout).performClick();
		// Writing is started for a result, so its RESULT_OK can later be fed back to the list with
		// receiveResult.
		ShadowActivity.IntentForResult write = shadowOf(list).getNextStartedActivityForResult();
		assertEquals("71002", write.intent.getStringExtra("orderitemsId"));

		CommentActivity c = open(write.intent);
		assertEquals("智能电饭煲 4L", text(c, R.id.tv_description));
		// pickPhoto returns the bytes it fed to the picker; downloading pic1's filename from the
		// photo path must give back the same bytes.
		byte[] photo = ReturnTest.pickPhoto(c);
		assertEquals("上传成功", ShadowToast.getTextOfLatestToast());
		DeletableImageView pic1 = c.findViewById(R.id.pic1);
		assertTrue(pic1.isHasPicture());
		assertArrayEquals(photo, HttpUtils.downloadBytes(HttpUtil.baseUrl + ReturnTest.PHOTOS + pic1.getFilename()));
		// btn_confirm appears once a photo is uploaded and is pressed before the text is sent with
		// actionbar_right.
		assertEquals(View.VISIBLE, c.findViewById(R.id.btn_confirm).getVisibility());
		c.findViewById(R.id.btn_confirm).performClick();
		assertEquals("保存成功", ShadowToast.getTextOfLatestToast());

		rate(c, 5, 4, 3);
		((EditText) c.findViewById(R.id.et_comment)).setText("煮饭很香，操作简单");
		c.findViewById(R.id.actionbar_right).performClick();
		assertEquals("评价成功", ShadowToast.getTextOfLatestToast());
		assertEquals(Activity.RESULT_OK, shadowOf(c).getResultCode());
		assertTrue(c.isFinishing());
		// Robolectric does not deliver the result between these activities by itself;
		// receiveResult hands the list the written comment's result, and the list relabels the
		// row.
		shadowOf(list).receiveResult(write.intent, Activity.RESULT_OK, shadowOf(c).getResultIntent());
		assertEquals("已评价", OrderListTest.text(row(list, 1), R.id.tv_status));

		// A commented row opens the comment with startActivity, not for a result, and with modify
		// false; it shows the saved text, speed 4 and the photo, and hides actionbar_right.
		row(list, 1).findViewById(R.id.comment_layout).performClick();
		Intent view = shadowOf(list).getNextStartedActivity();
		assertFalse(view.getBooleanExtra("modify", true));
		CommentActivity shown = open(view);
		idleUntil(() -> "煮饭很香，操作简单".equals(text(shown, R.id.et_comment)));
		assertEquals(4f, ((RatingBar) shown.findViewById(R.id.ratingbar_speed)).getRating(), 0);
		assertTrue(((DeletableImageView) shown.findViewById(R.id.pic1)).isHasPicture());
		assertEquals(View.GONE, shown.findViewById(R.id.actionbar_right).getVisibility());
	}

	private static String text(Activity a, int id) {
		return OrderListTest.text(a.getWindow().getDecorView(), id);
	}

	@Test
	public void aCommentNeedsThreeRatingsAndFiveTo75Characters() {
		signIn();
		ShowCommentActivity list = openList();
		row(list, 1).findViewById(R.id.comment_layout).performClick();
		CommentActivity c = open(shadowOf(list).getNextStartedActivityForResult().intent);
		// Only speed is 0, so the star toast appears even though the text is long enough.
		rate(c, 5, 0, 5);
		((EditText) c.findViewById(R.id.et_comment)).setText("很好用的电饭煲");
		c.findViewById(R.id.actionbar_right).performClick();
		assertEquals("请选择星级", ShadowToast.getTextOfLatestToast());
		rate(c, 5, 5, 5);
		((EditText) c.findViewById(R.id.et_comment)).setText("  好用  ");
		c.findViewById(R.id.actionbar_right).performClick();
		assertEquals("评论内容在5~75字之间", ShadowToast.getTextOfLatestToast());
		assertFalse(c.isFinishing());
	}

	@Test
	public void aRepliedCommentShowsTheReplyAlsoWhenTheListDidNotKnowOfIt() {
		signIn();
		ShowCommentActivity list = openList();
		View replied = row(list, 0);
		assertEquals("已回复", OrderListTest.text(replied, R.id.tv_status));
		// Row 0 carries isReply, so the view fills id_client_comment and id_caller_reply_comment
		// and hides et_comment.
		replied.findViewById(R.id.comment_layout).performClick();
		Intent view = shadowOf(list).getNextStartedActivity();
		assertTrue(view.getBooleanExtra("isReply", false));
		CommentActivity c = open(view);
		idleUntil(() -> "感谢您的支持，祝您生活愉快！".equals(text(c, R.id.id_caller_reply_comment)));
		assertEquals("制冷很快，安装师傅很专业", text(c, R.id.id_client_comment));
		assertEquals(View.GONE, c.findViewById(R.id.et_comment).getVisibility());
		assertEquals(5f, ((RatingBar) c.findViewById(R.id.ratingbar_pack)).getRating(), 0);
		DeletableImageView pic1 = c.findViewById(R.id.pic1); // its one photo, once, and nothing to delete
		assertTrue(pic1.isHasPicture());
		// getDel gives the photo's delete control, which stays hidden when only viewing.
		assertEquals(View.GONE, pic1.getDel().getVisibility());
		assertFalse(((DeletableImageView) c.findViewById(R.id.pic2)).isHasPicture());
		c.findViewById(R.id.commodity_layout).performClick();
		Intent product = shadowOf(c).getNextStartedActivity();
		assertEquals(ProductDetailActivity.class.getName(), product.getComponent().getClassName());
		assertEquals("20001", product.getStringExtra("productId"));

		// a row loaded before the seller replied opens without isReply
		CommentActivity before = open(view.putExtra("isReply", false));
		// Without isReply the same comment is shown in et_comment, and the reply field stays
		// hidden.
		idleUntil(() -> "制冷很快，安装师傅很专业".equals(text(before, R.id.et_comment)));
		assertEquals(View.GONE, before.findViewById(R.id.id_caller_reply_comment).getVisibility());
	}

	@Test
	public void failuresAndAnExpiredSession() {
		signIn();
		ShowCommentActivity list = openList();
		ListView lv = list.findViewById(R.id.listview);
		// A plain item click opens the product detail with the productId, unlike a click on the
		// comment area.
		lv.performItemClick(row(list, 1), 1, 1);
		assertEquals("20006", shadowOf(list).getNextStartedActivity().getStringExtra("productId"));
		assertFalse(lv.getAdapter().isEnabled(2)); // the loading footer is no row
		// Scrolling to the end asks for the next page, which adds nothing, and the end toast
		// appears.
		OrderListTest.scrollToEnd(lv, org.robolectric.util.ReflectionHelpers.getField(lv, "mOnScrollListener"));
		idleUntil(() -> "已全部加载".equals(ShadowToast.getTextOfLatestToast()));

		row(list, 1).findViewById(R.id.comment_layout).performClick();
		CommentActivity c = open(shadowOf(list).getNextStartedActivityForResult().intent);
		rate(c, 5, 5, 5);
		((EditText) c.findViewById(R.id.et_comment)).setText("很好用的电饭煲");
		// serverDown runs the submit while the server is unreachable; the screen stays open so the
		// comment can be sent again.
		OrderListTest.serverDown(() -> c.findViewById(R.id.actionbar_right).performClick());
		assertEquals("网络连接失败，请稍后重试", ShadowToast.getTextOfLatestToast());
		assertFalse(c.isFinishing());

		// After signedOutNow, both screens send the user to LoginActivity from their first request
		// instead of loading.
		OrderDetailTest.signedOutNow();
		ShowCommentActivity expired = Robolectric.buildActivity(ShowCommentActivity.class).setup().get();
		idleUntil(() -> shadowOf(expired).peekNextStartedActivity() != null);
		assertEquals(LoginActivity.class.getName(), shadowOf(expired).getNextStartedActivity().getComponent().getClassName());
		CommentActivity write = Robolectric.buildActivity(CommentActivity.class, new Intent().putExtra("orderitemsId", "71002")).setup().get();
		idleUntil(() -> shadowOf(write).peekNextStartedActivity() != null);
		assertEquals(LoginActivity.class.getName(), shadowOf(write).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void aPageThatFailedIsAskedForAgain() {
		signIn();
		// A one-element array carries the activity out of the lambda, because captured locals must
		// be effectively final.
		ShowCommentActivity[] a = new ShowCommentActivity[1];
		OrderListTest.serverDown(() -> {
			a[0] = Robolectric.buildActivity(ShowCommentActivity.class).setup().get();
			idleUntil(() -> "网络连接失败，请稍后重试".equals(ShadowToast.getTextOfLatestToast()));
		});
		ListView lv = a[0].findViewById(R.id.listview);
		// Scrolling after the failed first page asks for that page again, and it fills the two
		// items.
		OrderListTest.scrollToEnd(lv, org.robolectric.util.ReflectionHelpers.getField(lv, "mOnScrollListener"));
		idleUntil(() -> OrderListTest.rows(lv).getCount() == 2);
	}

	@Test
	public void aPictureWithoutAFilePathIsNotUploaded() throws Exception {
		signIn();
		ShowCommentActivity list = openList();
		row(list, 1).findViewById(R.id.comment_layout).performClick();
		CommentActivity c = open(shadowOf(list).getNextStartedActivityForResult().intent);
		// Picking through ReturnTest.FileManager gives a picture without a file path, so nothing
		// is uploaded: pic1 stays empty and btn_confirm stays hidden.
		ReturnTest.pickPhoto(c, ReturnTest.FileManager.class);
		assertFalse(((DeletableImageView) c.findViewById(R.id.pic1)).isHasPicture());
		assertEquals(View.GONE, c.findViewById(R.id.btn_confirm).getVisibility());
	}
}
