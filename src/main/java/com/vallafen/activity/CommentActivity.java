/*
 * Lets the user rate one order item, write a review and attach up to three photos, or view a saved
 * review read-only. onCreate reads the intent extras, fetches the item's upload field ids and
 * saved images in the background, then builds the views in initViews. Each request runs on a new
 * thread that its caller joins; the thread writes the body into the shared response field, and the
 * caller checks HttpUtil.requestFailed before parsing. Each parser wraps the body in one XML
 * element, reads it back and parses it as JSON. The three picture slots fill in order pic1, pic2,
 * pic3 by their hasPicture flags, while uploadedCount and uploadIndex track how many photos are
 * attached and which server field the next upload uses.
 */
package com.vallafen.activity;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.StrictMode;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Xml;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import com.android.geliapp.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.vallafen.model.ProductDetail;
import com.vallafen.utils.HttpUtil;
import com.vallafen.utils.HttpUtils;
import com.vallafen.utils.SharedPrefs;
import com.vallafen.view.DeletableImageView;
import com.umeng.analytics.MobclickAgent;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * 评论和晒货页面
 */
public class CommentActivity extends BaseActivity implements OnClickListener,
		OnLongClickListener {
	private Button submitButton;
	private RatingBar packRatingBar;
	private RatingBar speedRatingBar;
	private RatingBar serviceRatingBar;
	private LinearLayout bottomTipsLayout;
	/**
	 * Read from preferences in onCreate and sent with the save, load and upload requests.
	 */
	private String storeId;
	private String orderItemsId;
	private String partNumber;
	private String productName;
	private DeletableImageView picView1;
	private DeletableImageView picView2;
	private DeletableImageView picView3;
	private Button confirmButton;
	private EditText commentEdit;
	private Bitmap selectedBitmap;
	/**
	 * Filesystem path of the picked image, taken from the MediaStore DATA column; the upload
	 * request sends the file at this path.
	 */
	protected String picturePath;
	/**
	 * Body of the most recent request, shared by every request method; each caller must parse it
	 * right after its own request returns, before another request overwrites it.
	 */
	private String response;// 请求返回结果

	/**
	 * Upload field ids from the order item response, in server order; uploadIndex selects the one
	 * used by the next upload.
	 */
	private String[] uploadButtonIds;

	private List<String> uploadedFileNames;
	private List<String> imageIds;
	private LinearLayout commodityLayout;

	/**
	 * False when the intent extra modify is false; the page then only shows the saved review.
	 */
	private boolean editable = true;
	private boolean replyMode;
	private ImageLoader imageLoader = ImageLoader.getInstance();
	private DisplayImageOptions displayOptions;
	/**
	 * Stays null until parseCommentDetail sees status "0"; onPostExecute in initViews only fills
	 * the widgets when it is set.
	 */
	private ProductDetail commentInfo;

	/**
	 * Image URLs of the saved review, appended by parseCommentDetail and shown in read-only mode.
	 */
	private List<String> imageUrls;

	private TextView callerReplyText;

	private TextView callerReplyCommentText;
	private TextView clientCommentText;

	/**
	 * Binds the views and their listeners. It reads editable, commentEdit, partNumber, productName
	 * and displayOptions, so onCreate must set them first. In read-only mode it also starts
	 * loading the saved review.
	 */
	private void initViews() {
		submitButton = (Button) findViewById(R.id.actionbar_right);
		submitButton.setVisibility(View.VISIBLE);
		submitButton.setBackgroundColor(Color.TRANSPARENT);
		submitButton.setText(getString(R.string.submit));
		submitButton.setOnClickListener(this);
		packRatingBar = (RatingBar) findViewById(R.id.ratingbar_pack);
		speedRatingBar = (RatingBar) findViewById(R.id.ratingbar_speed);
		serviceRatingBar = (RatingBar) findViewById(R.id.ratingbar_service);
		ImageView img = (ImageView) findViewById(R.id.iv_img);
		TextView description = (TextView) findViewById(R.id.tv_description);
		bottomTipsLayout = (LinearLayout) findViewById(R.id.bottom_tips);
		// Read-only mode turns the ratings into indicators, disables the text box and hides submit
		// and the tips.
		if (!editable) {// 不可编辑，只可查看
			packRatingBar.setIsIndicator(true);
			speedRatingBar.setIsIndicator(true);
			serviceRatingBar.setIsIndicator(true);
			commentEdit.setEnabled(false);
			submitButton.setVisibility(View.GONE);
			bottomTipsLayout.setVisibility(View.GONE);
			// loadComments blocks the background thread until its request finishes; onPostExecute
			// then copies commentInfo into the widgets on the UI thread.
			new AsyncTask<String, Void, String>() {// 加载信息
				@Override
				protected String doInBackground(String... params) {
					loadComments();
					return "";
				}

				@Override
				protected void onPostExecute(String result) {
					onResult(result);
				}

				@Override
				protected void onPreExecute() {

				}

				protected void onResult(String result) {
					// commentInfo is still null when the request failed or the status was not "0";
					// the widgets then stay empty.
					if (commentInfo != null) {
						packRatingBar.setRating((float) commentInfo
								.getPackageGrade());
						speedRatingBar.setRating((float) commentInfo
								.getDeliverGrade());
						serviceRatingBar.setRating((float) commentInfo
								.getServiceGrade());
						commentEdit.setText(commentInfo.getContent());
						// The client comment and reply views are bound only in reply mode, hence
						// the null checks.
						if (clientCommentText != null)
							clientCommentText.setText(commentInfo.getContent());
						String replyString = commentInfo.getReplyContent();
						if (!HttpUtil.isEmpty(replyString) && callerReplyCommentText != null)
							callerReplyCommentText.setText(replyString);
						// Each URL goes into the first slot without a picture. With four URLs, the
						// first three fill pic1 to pic3; the fourth matches no branch and is not
						// shown. Delete buttons stay hidden because the review cannot be changed.
						for (int i = 0; i < imageUrls.size(); i++) {
							if (!picView1.isHasPicture()) {
								imageLoader.displayImage(imageUrls.get(i),
										picView1.getIv(), displayOptions);
								picView1.getIv().setVisibility(View.VISIBLE);
								picView1.getDel().setVisibility(View.GONE);
								picView1.setHasPicture(true);
							} else if (!picView2.isHasPicture()) {
								imageLoader.displayImage(imageUrls.get(i),
										picView2.getIv(), displayOptions);
								picView2.getIv().setVisibility(View.VISIBLE);
								picView2.getDel().setVisibility(View.GONE);
								picView2.setHasPicture(true);
							} else if (!picView3.isHasPicture()) {
								imageLoader.displayImage(imageUrls.get(i),
										picView3.getIv(), displayOptions);
								picView3.getIv().setVisibility(View.VISIBLE);
								picView3.getDel().setVisibility(View.GONE);
								picView3.setHasPicture(true);
							}
						}
					}

				}
			}.execute(null, null, null);
		}
		// Shows the product thumbnail at 100 by 100 for the part number; the loader was
		// initialised in onCreate.
		imageLoader.displayImage(
				HttpUtil.getThumbnailUrl(partNumber, "100", "100"),
				img, displayOptions);
		description.setText(productName);
		// 上传的图片
		picView1 = (DeletableImageView) findViewById(R.id.pic1);
		picView2 = (DeletableImageView) findViewById(R.id.pic2);
		picView3 = (DeletableImageView) findViewById(R.id.pic3);
		// 单个图片的删除监听
		picView1.getDel().setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Removing a picture frees the slot and lowers uploadedCount so another photo may
				// be picked. It then sends the slot's field id with an empty file name, for which
				// parseSaveResult shows no toast.
				picView1.getIv().setVisibility(View.GONE);
				picView1.getDel().setVisibility(View.GONE);
				picView1.setHasPicture(false);
				uploadedCount--;
				uploadImage(picView1.getImageId(), "");
			}
		});
		picView2.getDel().setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				picView2.getIv().setVisibility(View.GONE);
				picView2.getDel().setVisibility(View.GONE);
				picView2.setHasPicture(false);
				uploadedCount--;
				uploadImage(picView2.getImageId(), "");
			}
		});
		picView3.getDel().setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				picView3.getIv().setVisibility(View.GONE);
				picView3.getDel().setVisibility(View.GONE);
				picView3.setHasPicture(false);
				uploadedCount--;
				uploadImage(picView3.getImageId(), "");
			}
		});
		// onLongClick only consumes the event, so long presses on the slots do nothing else.
		picView1.setOnLongClickListener(this);
		picView2.setOnLongClickListener(this);
		picView3.setOnLongClickListener(this);
		confirmButton = (Button) findViewById(R.id.btn_confirm);
		confirmButton.setOnClickListener(this);
		findViewById(R.id.btn_upload).setOnClickListener(this);
		// This second read-only check runs after the slots are bound, since setDeleteHidden needs
		// them.
		if (!editable) {
			confirmButton.setVisibility(View.GONE);
			findViewById(R.id.btn_upload).setVisibility(View.GONE);
			picView1.setDeleteHidden(true);
			picView2.setDeleteHidden(true);
			picView3.setDeleteHidden(true);
		}
		commodityLayout = (LinearLayout) findViewById(R.id.commodity_layout);
		commodityLayout.setOnClickListener(this);
	}

	/**
	 * 保存评论
	 */
	private void submitComment(float packageRating, float deliverRating,
			float serviceRating, String comment) {
		// saveComment returns only after its worker thread has written response, so the flag and
		// the body can be checked right away. A failed request shows the connection error; an
		// empty body does nothing.
		saveComment(packageRating, deliverRating, serviceRating, comment);
		if (HttpUtil.requestFailed) {
			HttpUtil.showToast(
					CommentActivity.this,
					getResources().getString(
							R.string.connection_error));
		} else if (!HttpUtil.isEmpty(response))
			finishWithResult();
	}

	/**
	 * 上传晒货图片
	 * 
	 * @param imageId
	 *            上传的Button的id
	 * @param finalFileName
	 *            服务端保存的名字
	 */
	private void uploadImage(String imageId, String finalFileName) {
		// Serves two cases: binding an uploaded file to its field id when confirming, and, with an
		// empty name, removing a picture.
		saveImage(imageId, finalFileName);
		if (HttpUtil.requestFailed) {
			HttpUtil.showToast(
					CommentActivity.this,
					getResources().getString(
							R.string.connection_error));
		} else if (!HttpUtil.isEmpty(response))
			parseSaveResult(finalFileName);
	}

	/**
	 * 加载评论的详细内容
	 */
	private void loadComments() {
		// Runs on the AsyncTask background thread, so the error toast has to be posted to the UI
		// thread.
		requestComments();
		if (HttpUtil.requestFailed) {
			this.runOnUiThread(new Runnable() {

				@Override
				public void run() {
					HttpUtil.showToast(
							CommentActivity.this,
							getResources().getString(
									R.string.connection_error));
				}
			});
		} else if (!HttpUtil.isEmpty(response))
			parseCommentDetail();
	}

	/**
	 * 提交评论
	 * 
	 * @param packageRating
	 *            包装评分
	 * @param deliverRating
	 *            配送评分
	 * @param serviceRating
	 *            服务评分
	 * @param comment
	 *            评论内容
	 */
	private void saveComment(final float packageRating,
			final float deliverRating, final float serviceRating,
			final String comment) {
		final String url = HttpUtil.baseUrl
				+ "/webapp/wcs/stores/servlet/GLXMobileSaveCommentCmd";
		final List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("storeId", storeId));
		params.add(new BasicNameValuePair("catalogId", "10001"));
		params.add(new BasicNameValuePair("langId", "-7"));
		// Ratings are truncated to int before sending; 3.5 stars is sent as "3".
		params.add(new BasicNameValuePair("packagegrade", (int) packageRating + ""));
		params.add(new BasicNameValuePair("delivergrade", (int) deliverRating + ""));
		params.add(new BasicNameValuePair("servicegrade", (int) serviceRating + ""));
		params.add(new BasicNameValuePair("commentcontent", comment));
		params.add(new BasicNameValuePair("orderitemsId", orderItemsId));
		// The worker writes the shared response field, and join makes this method synchronous, so
		// when called from onClick the UI thread waits for the network. If postForm throws,
		// response keeps the body of the previous request.
		Thread thread = new Thread(new Runnable() {
			public void run() {
				try {
					response = HttpUtils.postForm(url, params);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
		try {
			thread.start();
			thread.join();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 保存晒货的图片
	 * 
	 * @param imageId
	 *            上传的Button的id
	 * @param finalFileName
	 *            服务端保存的名字
	 */
	private void saveImage(String imageId, String finalFileName) {
		// Sends the order item id, the field id and the server file name; the delete listeners
		// send an empty file name.
		final String url = HttpUtil.baseUrl
				+ "/webapp/wcs/stores/servlet/GLXMobileCommentsSaveImgCmd";
		final List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("orderitemId", orderItemsId));
		params.add(new BasicNameValuePair("fieldId", imageId));
		params.add(new BasicNameValuePair("filename", finalFileName));
		Thread thread = new Thread(new Runnable() {
			public void run() {
				try {
					response = HttpUtils.postForm(url, params);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
		try {
			thread.start();
			thread.join();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 解析保存成功请求所返回的数据
	 * 
	 * @param fileName
	 *            服务端保存的名字
	 */
	private void parseSaveResult(String fileName) {
		// A success toast appears only for status "0" with a non-empty file name; other statuses
		// and removals stay silent.
		XmlPullParser parser = Xml.newPullParser();
		// The body is escaped and wrapped in a single root element so the pull parser accepts it.
		// The JSON payload is then read as that element's text by nextText().
		String data = "<resultXml>" + TextUtils.htmlEncode(response) + "</resultXml>";
		try {
			parser.setInput(new StringReader(data));
			int eventType = parser.getEventType();
			while (eventType != XmlPullParser.END_DOCUMENT) {
				switch (eventType) {
				case XmlPullParser.START_TAG:
					String name = parser.getName();
					if (name != null && "resultXml".equals(name)) {
						// nextText returns the element text with entities decoded, that is, the
						// original response body.
						String result = parser.nextText();
						try {
							JSONObject jsonObject = new JSONObject(result);
							if ("0".equals(jsonObject.getString("status"))
									&& !TextUtils.isEmpty(fileName)) {
								HttpUtil.showToast(CommentActivity.this, "保存成功");
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}
				eventType = parser.next();
			}
		} catch (XmlPullParserException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 解析评论详情请求的返回结果
	 */
	private void parseCommentDetail() {
		// When status is "0", fills commentInfo and imageUrls from the "comment" object; both are
		// read later on the UI thread in initViews.
		XmlPullParser parser = Xml.newPullParser();
		// Escaping keeps characters such as < or & in the body from being read as markup; nextText
		// turns them back.
		String data = "<resultXml>" + TextUtils.htmlEncode(response) + "</resultXml>";
		try {
			parser.setInput(new StringReader(data));
			int eventType = parser.getEventType();
			while (eventType != XmlPullParser.END_DOCUMENT) {
				switch (eventType) {
				case XmlPullParser.START_TAG:
					String name = parser.getName();
					if (name != null && "resultXml".equals(name)) {
						String result = parser.nextText();
						try {
							JSONObject jsonObject = new JSONObject(result);
							if ("0".equals(jsonObject.getString("status"))) {
								JSONObject comment;
								// commentInfo is assigned before its fields are read. A missing
								// key makes getDouble or getString throw, which leaves it partly
								// filled and skips the images.
								commentInfo = new ProductDetail();
								comment = jsonObject.getJSONObject("comment");
								commentInfo.setPackageGrade(comment
										.getDouble("packageGrade"));
								commentInfo.setDeliverGrade(comment
										.getDouble("deliverGrade"));
								commentInfo.setServiceGrade(comment
										.getDouble("serviceGrade"));
								commentInfo.setContent(comment
										.getString("comment_content"));
								commentInfo.setReplyContent(comment
										.getString("replyContent"));
								// Reads keys image1 to image5. A value equal to the base URL plus
								// the bare comment images path is skipped; every other value is
								// appended in key order.
								for (int i = 1; i <= 5; i++) {
									String imageUrl = comment.getString("image"
											+ i);
									if (!(HttpUtil.baseUrl + "/wcsstore/GreeStorefrontAssetStore/images/comment")
											.equals(imageUrl))
										imageUrls.add(imageUrl);
								}
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}
				eventType = parser.next();
			}
		} catch (XmlPullParserException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 获取评论详情
	 */
	private void requestComments() {
		// Fetches the saved review for this order item; parseCommentDetail reads the body.
		final String url = HttpUtil.baseUrl
				+ "/webapp/wcs/stores/servlet/GLXMobileShowCommentsCmd";
		final List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("storeId", storeId));
		params.add(new BasicNameValuePair("catalogId", "10001"));
		params.add(new BasicNameValuePair("langId", "-7"));
		params.add(new BasicNameValuePair("orderitemsId", orderItemsId));
		Thread thread = new Thread(new Runnable() {
			public void run() {
				try {
					response = HttpUtils.postForm(url, params);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
		try {
			thread.start();
			thread.join();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 解析保存评论的结果，成功则返回到前一页面
	 */
	private void finishWithResult() {
		// Here status "1" means saved. The result carries the caller's position extra (0 if
		// absent) and the activity finishes. The server's message is shown as a toast whatever the
		// status.
		XmlPullParser parser = Xml.newPullParser();
		String data = "<resultXml>" + TextUtils.htmlEncode(response) + "</resultXml>";
		try {
			parser.setInput(new StringReader(data));
			int eventType = parser.getEventType();
			while (eventType != XmlPullParser.END_DOCUMENT) {
				switch (eventType) {
				case XmlPullParser.START_TAG:
					String name = parser.getName();
					if (name != null && "resultXml".equals(name)) {
						String result = parser.nextText();
						try {
							JSONObject jsonObject = new JSONObject(result);
							if ("1".equals(jsonObject.getString("status"))) {
								Intent intent = new Intent();
								intent.putExtra("position", getIntent()
										.getIntExtra("position", 0));
								setResult(RESULT_OK, intent);
								finish();
							}
							HttpUtil.showToast(CommentActivity.this,
									jsonObject.getString("message"));
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}
				eventType = parser.next();
			}
		} catch (XmlPullParserException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 上传图片
	 */
	private void uploadPhoto() {
		// Called from onActivityResult on the UI thread, which waits for the upload thread to
		// finish.
		requestUpload();
		if (HttpUtil.requestFailed) {
			HttpUtil.showToast(
					CommentActivity.this,
					getResources().getString(
							R.string.connection_error));
		} else if (!HttpUtil.isEmpty(response))
			parseUploadResult();
	}

	/**
	 * Advanced after each successful upload and held at 4, so after five successes the next upload
	 * uses the fifth field id again.
	 */
	private int uploadIndex = 0;
	/**
	 * Counts attached pictures. It rises once for each saved image from parseOrderItems and for
	 * each successful upload, falls with each delete, and the upload button refuses new photos at
	 * 3.
	 */
	private int uploadedCount = 0;

	/**
	 * 解析上传商品图片后返回的结果
	 */
	private void parseUploadResult() {
		// The upload reply signals success with message "success" rather than a status field.
		XmlPullParser parser = Xml.newPullParser();
		String data = "<resultXml>" + TextUtils.htmlEncode(response) + "</resultXml>";
		try {
			parser.setInput(new StringReader(data));
			int eventType = parser.getEventType();
			while (eventType != XmlPullParser.END_DOCUMENT) {
				switch (eventType) {
				case XmlPullParser.START_TAG:
					String name = parser.getName();
					if (name != null && "resultXml".equals(name)) {
						String result = parser.nextText();
						try {
							JSONObject jsonObject = new JSONObject(result);
							if ("success".equals(jsonObject
									.getString("message"))) {
								uploadedFileNames.add(jsonObject
										.getString("finalfilename"));
								imageIds.add(uploadButtonIds[uploadIndex]);
								HttpUtil.showToast(CommentActivity.this, "上传成功");
								uploadedCount++;
								// The bitmap picked in onActivityResult goes into the first empty
								// slot together with the server file name and field id, which
								// confirming later sends through uploadImage.
								if (selectedBitmap != null) {
									if (!picView1.isHasPicture()) {
										picView1.setImageBitmap(selectedBitmap);
										picView1.setFilename(jsonObject
												.getString("finalfilename"));
										picView1.setImageId(uploadButtonIds[uploadIndex]);
									} else if (!picView2.isHasPicture()) {
										picView2.setImageBitmap(selectedBitmap);
										picView2.setFilename(jsonObject
												.getString("finalfilename"));
										picView2.setImageId(uploadButtonIds[uploadIndex]);
									} else if (!picView3.isHasPicture()) {
										picView3.setImageBitmap(selectedBitmap);
										picView3.setFilename(jsonObject
												.getString("finalfilename"));
										picView3.setImageId(uploadButtonIds[uploadIndex]);
									}
									// Shows the confirm button so the new picture can be saved
									// against its field.
									confirmButton.setVisibility(View.VISIBLE);
								}
								uploadIndex++;
								if (uploadIndex >= 5) {
									uploadIndex = 4;
								}
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}
				eventType = parser.next();
			}
		} catch (XmlPullParserException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 上传商品图片的请求
	 */
	private void requestUpload() {
		// Sends the file at picturePath to the upload command, with partNum in the query string,
		// under the field name uploadButtonIds[uploadIndex]. That array is assigned only in
		// parseOrderItems.
		String url = HttpUtil.baseUrl
				+ "/webapp/wcs/stores/servlet/GLXMobilePhotoSaveUploadFormCmd";
		final List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("storeId", storeId));
		params.add(new BasicNameValuePair("catalogId", "10001"));
		params.add(new BasicNameValuePair("langId", "-7"));
		final String partUrl = HttpUtil.baseUrl
				+ "/webapp/wcs/stores/servlet/GLXMobilePhotoSaveUploadFormCmd?partNum="
				+ partNumber;
		Thread thread = new Thread(new Runnable() {
			public void run() {
				try {
					response = HttpUtils.uploadFile(partUrl, params,
							picturePath, uploadButtonIds[uploadIndex]);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
		try {
			thread.start();
			thread.join();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 加载订单商品列表，这里需要orderitemsId
	 */
	private void loadOrderItems() {
		// Runs in the background task started by onCreate, so the error toast is posted to the UI
		// thread.
		requestOrderItems();
		if (HttpUtil.requestFailed) {
			this.runOnUiThread(new Runnable() {

				@Override
				public void run() {
					HttpUtil.showToast(
							CommentActivity.this,
							getResources().getString(
									R.string.connection_error));
				}
			});
		} else if (!HttpUtil.isEmpty(response))
			parseOrderItems();
	}

	/**
	 * 解析订单详情的请求的返回结果
	 */
	private void parseOrderItems() {
		// Reads the upload field ids and the images already saved for this order item, and fills
		// the slots through runnables posted to the UI thread.
		XmlPullParser parser = Xml.newPullParser();
		String data = "<resultXml>" + TextUtils.htmlEncode(response) + "</resultXml>";
		try {
			parser.setInput(new StringReader(data));
			int eventType = parser.getEventType();
			while (eventType != XmlPullParser.END_DOCUMENT) {
				switch (eventType) {
				case XmlPullParser.START_TAG:
					String name = parser.getName();
					if (name != null && "resultXml".equals(name)) {
						String result = parser.nextText();
						try {
							JSONObject jsonObject = new JSONObject(result);
							// Error code 2500 or CMN1039E shows the re-login dialog and returns at
							// once, so nothing else in the body is read.
							if (jsonObject.has("errorCode")) {
								if ("2500"
										.equals(jsonObject
												.getString("errorCode"))
										|| "CMN1039E".equals(jsonObject
												.getString("errorCode"))) {
									runOnUiThread(new Runnable() {

										@Override
										public void run() {
											HttpUtil.showReloginDialog(CommentActivity.this);
										}
									});

									return;
								}
							}
							JSONArray uploadButtons = jsonObject
									.getJSONArray("orderitemUploadBtn");
							uploadButtonIds = new String[uploadButtons.length()];
							for (int i = 0; i < uploadButtons.length(); i++) {
								uploadButtonIds[i] = uploadButtons.getString(i);
							}
							// Only the first map in orderitemMapList is read. Each key is a field
							// id and its value an image URL.
							JSONObject orderItemMap = jsonObject
									.getJSONArray("orderitemMapList")
									.getJSONObject(0);
							Iterator<String> keys = orderItemMap.keys();
							while (keys.hasNext()) {
								final String key = keys.next();
								final String value = orderItemMap
										.getString(key);
								// Counted on the background thread at once, while the slot itself
								// is filled later on the UI thread.
								uploadedCount++;
								// Each runnable takes the first free slot when it runs. It gives
								// that slot a delete listener bound to this key, which replaces
								// the one from initViews so that deleting sends the right field
								// id.
								runOnUiThread(new Runnable() {

									@Override
									public void run() {
										if (!picView1.isHasPicture()) {
											imageLoader.displayImage(value,
													picView1.getIv(),
													displayOptions);
											picView1.getIv().setVisibility(
													View.VISIBLE);
											picView1.getDel().setVisibility(
													View.VISIBLE);
											picView1.getDel()
													.setOnClickListener(
															new OnClickListener() {

																@Override
																public void onClick(
																		View v) {
																	picView1.getIv()
																			.setVisibility(
																					View.GONE);
																	picView1.getDel()
																			.setVisibility(
																					View.GONE);
																	picView1.setHasPicture(false);
																	uploadedCount--;
																	uploadImage(
																			key,
																			"");
																}
															});
											picView1.setHasPicture(true);
										} else if (!picView2.isHasPicture()) {
											imageLoader.displayImage(value,
													picView2.getIv(),
													displayOptions);
											picView2.getIv().setVisibility(
													View.VISIBLE);
											picView2.getDel().setVisibility(
													View.VISIBLE);
											picView2.getDel()
													.setOnClickListener(
															new OnClickListener() {

																@Override
																public void onClick(
																		View v) {
																	picView2.getIv()
																			.setVisibility(
																					View.GONE);
																	picView2.getDel()
																			.setVisibility(
																					View.GONE);
																	picView2.setHasPicture(false);
																	uploadedCount--;
																	uploadImage(
																			key,
																			"");
																}
															});
											picView2.setHasPicture(true);
										} else if (!picView3.isHasPicture()) {
											imageLoader.displayImage(value,
													picView3.getIv(),
													displayOptions);
											picView3.getIv().setVisibility(
													View.VISIBLE);
											picView3.getDel().setVisibility(
													View.VISIBLE);
											picView3.getDel()
													.setOnClickListener(
															new OnClickListener() {

																@Override
																public void onClick(
																		View v) {
																	picView3.getIv()
																			.setVisibility(
																					View.GONE);
																	picView3.getDel()
																			.setVisibility(
																					View.GONE);
																	picView3.setHasPicture(false);
																	uploadedCount--;
																	uploadImage(
																			key,
																			"");
																}
															});
											picView3.setHasPicture(true);
										}
									}
								});
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}
				eventType = parser.next();
			}
		} catch (XmlPullParserException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 获取订单详情
	 */
	private void requestOrderItems() {
		// Fetches the order item data for the page; parseOrderItems reads the body.
		final String url = HttpUtil.baseUrl
				+ "/webapp/wcs/stores/servlet/GLXMobileGoToCommentCmd";
		final List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("storeId", storeId));
		params.add(new BasicNameValuePair("catalogId", "10001"));
		params.add(new BasicNameValuePair("langId", "-7"));
		params.add(new BasicNameValuePair("orderitemsId", orderItemsId));
		Thread thread = new Thread(new Runnable() {
			public void run() {
				try {
					response = HttpUtils.postForm(url, params);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
		try {
			thread.start();
			thread.join();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Request code 1 is the gallery pick started by the upload button.
		if (requestCode == 1 && null != data) {
			Uri selectedImage = data.getData();
			if (null != selectedImage) {
				String[] filePathColumn = { MediaStore.Images.Media.DATA };
				try {
					// The decoded bitmap is kept so parseUploadResult can show it in a slot.
					selectedBitmap = MediaStore.Images.Media.getBitmap(
							getContentResolver(), selectedImage);
					Cursor cursor = getContentResolver().query(selectedImage,
							filePathColumn, null, null, null);
					// The file path comes from the DATA column. If it is empty, or the provider
					// has no such column, nothing is uploaded.
					int columnIndex = cursor == null || !cursor.moveToFirst() ? -1 : cursor.getColumnIndex(filePathColumn[0]);
					picturePath = columnIndex < 0 ? null : cursor.getString(columnIndex);
					// The cursor is closed before uploading; the VM policy set in onCreate ends
					// the process when a leaked closable object is detected.
					if (cursor != null)
						cursor.close();
					if (!HttpUtil.isEmpty(picturePath)) {
						uploadPhoto();
					}
				} catch (FileNotFoundException e) {
				} catch (IOException e) {
				}
			}
		}
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.actionbar_right:// 提交评论
		{
			// Submitting needs all three ratings and a review text.
			float packageRating = packRatingBar.getRating();
			float deliverRating = speedRatingBar.getRating();
			float serviceRating = serviceRatingBar.getRating();
			String comment = commentEdit.getText().toString().trim();
			// Every rating must be above zero stars.
			if (packageRating <= 0f || deliverRating <= 0f
					|| serviceRating <= 0f) {
				HttpUtil.showToast(CommentActivity.this, "请选择星级");
				return;
			}
			// The trimmed text must be 5 to 75 characters long; "good" (4) is refused, and a
			// five-character text passes.
			if (HttpUtil.isEmpty(comment) || comment.length() < 5
					|| comment.length() > 75) {
				HttpUtil.showToast(CommentActivity.this, "评论内容在5~75字之间");
				return;
			}
			submitComment(packageRating, deliverRating, serviceRating, comment);
		}
			break;
		case R.id.btn_confirm:// 保存
		{
			// Hides every delete button and the confirm button itself, then binds each filled
			// slot's file name to its field id, one blocking request per slot.
			picView1.setDeleteHidden(true);
			picView2.setDeleteHidden(true);
			picView3.setDeleteHidden(true);
			view.setVisibility(View.GONE);
			if (picView1.isHasPicture())
				uploadImage(picView1.getImageId(), picView1.getFilename());
			if (picView2.isHasPicture())
				uploadImage(picView2.getImageId(), picView2.getFilename());
			if (picView3.isHasPicture())
				uploadImage(picView3.getImageId(), picView3.getFilename());
		}
			break;
		case R.id.btn_upload:
		{
			// The limit of three also counts images saved earlier, since parseOrderItems raises
			// uploadedCount for each of them.
			if (uploadedCount >= 3) {
				HttpUtil.showToast(this, "最多上传三张");
				return;
			}
			// Request code 1 must match the check in onActivityResult.
			Intent photoPickerIntent = new Intent(Intent.ACTION_PICK, null);

			photoPickerIntent.setDataAndType(
					MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
			startActivityForResult(photoPickerIntent, 1);
		}
			break;
		case R.id.commodity_layout:// 跳转到商品详情界面
			// Opens the product page with the productId extra passed to this activity.
			Intent pIntent = new Intent(this, ProductDetailActivity.class);
			pIntent.putExtra("productId", getIntent()
					.getStringExtra("productId"));
			startActivity(pIntent);
			break;
		default:
			break;
		}

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.comment_layout);
		setActionBarTitle(getString(R.string.comment_order));
		// The thread policy only logs disk and network access; the VM policy ends the process on
		// leaked SQLite or closable objects.
		StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder()
				.detectDiskReads().detectDiskWrites().detectNetwork()
				.penaltyLog().build());
		StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder()
				.detectLeakedSqlLiteObjects().detectLeakedClosableObjects()
				.penaltyLog().penaltyDeath().build());
		// The lists are created before initViews can start the comment load, whose parsing appends
		// to imageUrls.
		uploadedFileNames = new ArrayList<String>();
		imageIds = new ArrayList<String>();
		imageUrls = new ArrayList<String>();
		// storeId falls back to "10151" when no preference is saved.
		storeId = (String) SharedPrefs.getPreference(this, "storeId",
				"10151");
		// The modify extra defaults to true (editable) and isReply to false.
		editable = getIntent().getBooleanExtra("modify", true);
		replyMode = getIntent().getBooleanExtra("isReply", false);
		commentEdit = ((EditText) this.findViewById(R.id.et_comment));
		// Reply mode shows the client comment and reply views instead of the edit box; these views
		// stay null otherwise.
		if (replyMode) {
			callerReplyText = ((TextView) this.findViewById(R.id.id_caller_reply));
			callerReplyCommentText = ((TextView) this
					.findViewById(R.id.id_caller_reply_comment));
			clientCommentText = ((TextView) this
					.findViewById(R.id.id_client_comment));
			clientCommentText.setVisibility(View.VISIBLE);
			callerReplyText.setVisibility(View.VISIBLE);
			callerReplyCommentText.setVisibility(View.VISIBLE);
			commentEdit.setVisibility(View.GONE);
		}
		orderItemsId = getIntent().getStringExtra("orderitemsId");
		partNumber = getIntent().getStringExtra("partNumber");
		productName = getIntent().getStringExtra("name");
		// The loader and displayOptions are set up before initViews displays the thumbnail.
		imageLoader.init(ImageLoaderConfiguration.createDefault(this));
		displayOptions = new DisplayImageOptions.Builder()
				.cacheInMemory(true).cacheOnDisk(true).considerExifParams(true).displayer(new com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer())
				.bitmapConfig(Config.RGB_565).build();
		// Loads the upload field ids and saved images off the UI thread; parseOrderItems posts its
		// own UI work, so onPostExecute does nothing. Runnables posted to the UI thread run only
		// after onCreate returns, by which time initViews has bound the slots they use.
		new AsyncTask<String, Void, String>() {

			@Override
			protected String doInBackground(String... params) {
				loadOrderItems();
				return "";
			}

			@Override
			protected void onPostExecute(String result) {
				onResult(result);
			}

			@Override
			protected void onPreExecute() {

			}

			protected void onResult(String result) {
			}
		}.execute(null, null, null);
		initViews();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Consumes long presses on the picture slots and does nothing else.
	 */
	@Override
	public boolean onLongClick(View v) {
		return true;
	}

	@Override
	protected void onPause() {
		// Reports the pause to the analytics agent before the base class handles it.
		MobclickAgent.onPause(this);
		super.onPause();
	}

	@Override
	protected void onResume() {
		MobclickAgent.onResume(this);
		super.onResume();
	}
}
