/*
 * Runs the screen where a customer files or views a return for one order item. On creation, a
 * background task first fetches the item's earlier return record. It then opens a return order,
 * whose id and upload slot ids later requests need. Each request runs on a worker thread that the
 * caller joins, leaves its reply in the shared response field, and the matching parse method reads
 * that reply next. Gallery photos upload one at a time into up to three slots, and submitting
 * saves each filled slot before posting the return itself. When the intent's "modify" extra is
 * false, the screen instead shows the stored reason, description and photos read-only.
 */
package com.vallafen.activity;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Xml;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.android.geliapp.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.vallafen.model.CartItem;
import com.vallafen.utils.HttpUtil;
import com.vallafen.utils.HttpUtils;
import com.vallafen.utils.SharedPrefs;
import com.vallafen.view.DeletableImageView;
import com.vallafen.view.NumberView;
import com.umeng.analytics.MobclickAgent;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Handles clicks for the submit button, the upload button and the item row; each of the three
 * photo delete buttons gets its own listener in initViews.
 */
public class BackDetailActivity extends BaseActivity implements View.OnClickListener {
	
	private DisplayImageOptions imageOptions;
	private Button submitButton;
	private CartItem orderItem;
	private ImageLoader imageLoader = ImageLoader.getInstance();
	private NumberView numberView;
	private String storeId;
	private String returnOrderId;
	private String catEntryId;
	private String largeAppliances;
	
	private Spinner reasonSpinner;
	private EditText detailEditText;
	
	/**
	 * Spinner index taken at submit time; 0 is treated as no reason chosen.
	 */
	private int reasonPosition;
	private String reason;
	private String description;
	
	/**
	 * Last server reply, written by whichever worker thread ran most recently and read after join;
	 * each request overwrites it, so a parse method must run before the next request starts.
	 */
	private String response;
	
	/**
	 * Index into imageIds for the next upload; it grows on each successful upload and is held at
	 * 4, so it never passes the fifth id.
	 */
	private int photoIndex = 0;
	private String imagePath;
	private Bitmap bitmap;
	
	private DeletableImageView photoView1;
	private DeletableImageView photoView2;
	private DeletableImageView photoView3;
	private List<String> photoNames;
	private List<String> photoList;
	/**
	 * Upload slot ids of the return order, filled by parseGoToReturn; uploads index this array
	 * with photoIndex, so it must hold that index before an upload.
	 */
	private String[] imageIds;
	/**
	 * Set by a successful upload; onClick refuses to submit until it is true.
	 */
	private boolean uploaded;
	private Button uploadButton;
	
	private View itemView;
	
	/**
	 * Stored photo URLs of an earlier return request, at most five (field4 to field8), shown in
	 * read-only mode.
	 */
	private List<String> imageUrls;
	private int returnNum;
	/**
	 * Largest quantity the server allows for this return; it stays 0 if the return info could not
	 * be read.
	 */
	private int maxNum;
	private ArrayAdapter<String> reasonAdapter;
	/**
	 * Photos counted as uploaded: it rises on a successful upload and falls on a delete, and the
	 * upload button refuses once it reaches 3.
	 */
	private int uploadCount = 0;
	private TextView tipsLimit;
	
	/**
	 * Binds views and fills the item card. It must run before applyReturnData, which uses the
	 * spinner, adapter, edit text and photo slots set here; onCreate calls it right after starting
	 * the task, and onPostExecute is posted to the main thread, so it cannot run before onCreate
	 * returns.
	 */
	private void initViews() {
		submitButton = (Button) findViewById(R.id.actionbar_right);
		submitButton.setText(getString(R.string.submit));
		submitButton.setVisibility(View.VISIBLE);
		submitButton.setOnClickListener(this);
		
		findViewById(R.id.btn_apply).setVisibility(View.GONE);
		
		ImageView iv = (ImageView) findViewById(R.id.iv);
		TextView tvDesc = (TextView) findViewById(R.id.tv_desc);
		TextView tvNumber = (TextView) findViewById(R.id.tv_number);
		TextView tvPrice = (TextView) findViewById(R.id.tv_price);
		TextView tvTime = (TextView) findViewById(R.id.tv_time2);
		
		// The card reads the CartItem as stored: sku fills the number line, label the time line,
		// spec gives the 100 by 100 thumbnail URL, thumbnail the description text and detail the
		// price.
		tvNumber.setText(getString(R.string.order_numbe, orderItem.getSku()));
		
		
		
		tvTime.setText(orderItem.getLabel());
		
		imageLoader.displayImage(
				HttpUtil.getThumbnailUrl(orderItem.getSpec(), 100 + "", 100 + ""),
				iv, imageOptions);
		tvDesc.setText(orderItem.getThumbnail());
		tvPrice.setText(getString(R.string.rmb, orderItem.getDetail()));

		photoView1 = (DeletableImageView) findViewById(R.id.pic1);
		photoView2 = (DeletableImageView) findViewById(R.id.pic2);
		photoView3 = (DeletableImageView) findViewById(R.id.pic3);
		// Each delete button empties its slot, lowers uploadCount and clears that slot on the
		// server by saving an empty filename under the slot's image id.
		photoView1.getDel().setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				photoView1.getIv().setVisibility(View.GONE);
				photoView1.getDel().setVisibility(View.GONE);
				photoView1.setHasPicture(false);
				uploadCount--;
				// This blocks the main thread until the server answers, because postImage joins
				// its worker thread.
				saveImage(photoView1.getImageId(), "");
			}
		});
		photoView2.getDel().setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				photoView2.getIv().setVisibility(View.GONE);
				photoView2.getDel().setVisibility(View.GONE);
				photoView2.setHasPicture(false);
				uploadCount--;
				saveImage(photoView2.getImageId(), "");
			}
		});
		photoView3.getDel().setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				photoView3.getIv().setVisibility(View.GONE);
				photoView3.getDel().setVisibility(View.GONE);
				photoView3.setHasPicture(false);
				uploadCount--;
				saveImage(photoView3.getImageId(), "");
			}
		});
		
		uploadButton = (Button) findViewById(R.id.btn_upload);
		uploadButton.setOnClickListener(this);
		tipsLimit = (TextView) findViewById(R.id.tips_limit);
		
		reasonSpinner = (Spinner) findViewById(R.id.spinner_reason);
		// Position 0 of the back_reason array stands for no choice, which onClick rejects.
		reasonAdapter = new ArrayAdapter<String>(this, R.layout.spinner_item, getResources().getStringArray(R.array.back_reason));
		reasonAdapter.setDropDownViewResource( android.R.layout.simple_spinner_dropdown_item);
		reasonSpinner.setAdapter(reasonAdapter);
		detailEditText = (EditText) findViewById(R.id.et_reasondetail);
		numberView = (NumberView) findViewById(R.id.number);
		
		// Tapping the item row opens its product page.
		itemView = findViewById(R.id.item_back);
		itemView.setOnClickListener(this);
	}
	
	/**
	 * Sends one slot's filename to the return order and shows a toast when the save reports status
	 * "0". Connection failure is read from the static HttpUtil.requestFailed flag after the call;
	 * an empty reply is ignored without a message.
	 */
	private void saveImage(String fieldId, String filename) {
		postImage(fieldId, filename);
		if(HttpUtil.requestFailed) {
			HttpUtil.showToast(this, getResources().getString(R.string.connection_error));
		} else {
			if(!HttpUtil.isEmpty(response)) {
				handleSaveResult();
			}
		}
	}
	
	/**
	 * Posts the return and, on a non-empty reply, lets handleSubmitResult either close the screen
	 * or show the failure toast.
	 */
	private void submitReturn() {
		postReturnGoods();
		if(HttpUtil.requestFailed) {
			HttpUtil.showToast(this, getResources().getString(R.string.connection_error));
		} else {
			if(!HttpUtil.isEmpty(response)) {
				handleSubmitResult();
			}
		}
	}
	
	/**
	 * Builds the save-image form with the fixed catalogId and langId that every request here
	 * sends, then runs it on a new thread and joins it, so the reply is in response when this
	 * returns. An exception inside the thread is only printed, leaving response as it was.
	 */
	private void postImage(final String fieldId, final String filename) {
		final String url = HttpUtil.baseUrl + "/webapp/wcs/stores/servlet/GLXMobileOrderSaveImgCmd";
		final List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("storeId", storeId));
		params.add(new BasicNameValuePair("catalogId", "10001"));
		params.add(new BasicNameValuePair("langId", "-7"));
		params.add(new BasicNameValuePair("xorderId", returnOrderId));
		params.add(new BasicNameValuePair("fieldId", fieldId));
		params.add(new BasicNameValuePair("filename", filename));
		
		Thread thread = new Thread(new Runnable() {
			
			@Override
			public void run() {
				try {
					response = HttpUtils.request(url, params);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
		// join makes the call synchronous; without it the caller would read response before the
		// reply arrives.
		try {
			thread.start();
			thread.join();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * On status "0" it returns result code 1 with the list position the caller passed in,
	 * defaulting to 0, and finishes; any other status shows a failure toast. A reply without a
	 * status key throws JSONException, which is printed and nothing else happens.
	 */
	private void handleSubmitResult() {
		XmlPullParser pullParser = Xml.newPullParser();
		// The reply is escaped and wrapped in one root element so the pull parser accepts it, and
		// nextText on that root returns the whole JSON body again.
		String resultXml = "<resultXml>" + TextUtils.htmlEncode(response) + "</resultXml>";
		StringReader reader = new StringReader(resultXml);
		try {
			pullParser.setInput(reader);
			int eventType = pullParser.getEventType();
			while(eventType != XmlPullParser.END_DOCUMENT) {
				switch(eventType) {
				case XmlPullParser.START_TAG:
					String tag = pullParser.getName();
					if(tag != null) {
						if("resultXml".equals(tag)) {
							String text = pullParser.nextText();
							try {
								JSONObject result = new JSONObject(text);
								String status = result.getString("status");
								if("0".equals(status)) {
									HttpUtil.showToast(this, "提交成功");
									Intent data = new Intent();
									data.putExtra("position", getIntent().getIntExtra("position", 0));
									setResult(1, data);
									finish();
								} else {
									HttpUtil.showToast(this, "提交失败");
								}
								
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
					}
					break;
				default:
					break;
				}
				eventType = pullParser.next();
			}
		} catch (XmlPullParserException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Needs returnOrderId and catEntryId from the loads in onCreate and reason and description
	 * from onClick; the quantity is the number view's value sent as text.
	 */
	private void postReturnGoods() {
		final String url = HttpUtil.baseUrl + "/webapp/wcs/stores/servlet/GLXMobileSaveReturnGoodsCmd";
		final List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("storeId", storeId));
		params.add(new BasicNameValuePair("catalogId", "10001"));
		params.add(new BasicNameValuePair("langId", "-7"));
		params.add(new BasicNameValuePair("xorderId", returnOrderId));
		params.add(new BasicNameValuePair("orderitemId", orderItem.getSku()));
		params.add(new BasicNameValuePair("reason", reason));
		params.add(new BasicNameValuePair("description", description));
		params.add(new BasicNameValuePair("catentryId", catEntryId));
		params.add(new BasicNameValuePair("parentPartnum", orderItem.getSpec()));
		params.add(new BasicNameValuePair("num", numberView.getNumber() + ""));
		params.add(new BasicNameValuePair("Islargeappliances", largeAppliances));
		
		Thread thread = new Thread(new Runnable() {
			
			@Override
			public void run() {
				try {
					response = HttpUtils.request(url, params);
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
	 * Parses like handleSubmitResult but only shows a success toast; a non-zero status gives no
	 * message and the screen stays open.
	 */
	private void handleSaveResult() {
		XmlPullParser pullParser = Xml.newPullParser();
		String resultXml = "<resultXml>" + TextUtils.htmlEncode(response) + "</resultXml>";
		StringReader reader = new StringReader(resultXml);
		try {
			pullParser.setInput(reader);
			int eventType = pullParser.getEventType();
			while(eventType != XmlPullParser.END_DOCUMENT) {
				switch(eventType) {
				case XmlPullParser.START_TAG:
					String tag = pullParser.getName();
					if(tag != null) {
						if("resultXml".equals(tag)) {
							String text = pullParser.nextText();
							try {
								JSONObject result = new JSONObject(text);
								String status = result.getString("status");
								if("0".equals(status)) {
									HttpUtil.showToast(this, "保存成功");
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
					}
					break;
				default:
					break;
				}
				eventType = pullParser.next();
			}
		} catch (XmlPullParserException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Runs on the AsyncTask worker thread, so any UI work in parseReturnInfo has to be posted to
	 * the main thread.
	 */
	private void loadReturnInfo() {
		requestReturnInfo();
		if(HttpUtil.requestFailed) {
			HttpUtil.showToast(this, getResources().getString(R.string.connection_error));
		} else {
			if(!HttpUtil.isEmpty(response)) {
				parseReturnInfo();
			}
		}
	}
	
	/**
	 * Reads the item's earlier return record into description, imageUrls, returnNum, maxNum,
	 * largeAppliances and catEntryId. Keys are read in that order, so a missing key throws and
	 * leaves the later fields unset.
	 */
	private void parseReturnInfo() {
		XmlPullParser pullParser = Xml.newPullParser();
		String resultXml = "<resultXml>" + TextUtils.htmlEncode(response) + "</resultXml>";
		StringReader reader = new StringReader(resultXml);
		try {
			pullParser.setInput(reader);
			int eventType = pullParser.getEventType();
			while(eventType != XmlPullParser.END_DOCUMENT) {
				switch(eventType) {
				case XmlPullParser.START_TAG:
					String tag = pullParser.getName();
					if(tag != null) {
						if("resultXml".equals(tag)) {
							String text = pullParser.nextText();
							try {
								JSONObject resultObj = new JSONObject(text);
								// Error code "2500" or "CMN1039E" shows the relogin dialog on the
								// main thread and stops parsing, so every return field keeps its
								// default.
								if(resultObj.has("errorCode")) {
									if("2500".equals(resultObj.getString("errorCode")) || "CMN1039E".equals(resultObj.getString("errorCode"))) {
										runOnUiThread(new Runnable() {
											public void run() {
												HttpUtil.showReloginDialog(BackDetailActivity.this);
											}
										});
										return;
									}
								}
								
								JSONArray jsonArray = resultObj.getJSONArray("xorderReturnlist");
								// Only the first record is used: its "desc" becomes the stored
								// "reason_description" text, and each non-empty value of field4 to
								// field8 is added to imageUrls in that order.
								if(jsonArray.length() > 0) {//	提交过1次申请的
									description = jsonArray.getJSONObject(0).getString("desc");
									for(int i = 4; i < 9; i++) {
										String field = jsonArray.getJSONObject(0).getString("field" + i);
										if(!HttpUtil.isEmpty(field)) {
											imageUrls.add(field);
										}
									}
								}
								// num is read as a double and cast, so 2.0 becomes 2 and 2.7 is
								// cut to 2.
								returnNum = (int) resultObj.getDouble("num");
								maxNum = resultObj.getInt("maxNum");
								largeAppliances = resultObj.getString("islargeappliances");
								JSONObject orderItemObj = resultObj.getJSONObject("orderiteminfo");
								catEntryId = orderItemObj.getString("parent_catentryId");
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
					}
					break;
				default:
					break;
				}
				eventType = pullParser.next();
			}
		} catch (XmlPullParserException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Asks for the item's return list by its sku and leaves the reply in response for
	 * parseReturnInfo.
	 */
	private void requestReturnInfo() {
		final String url = HttpUtil.baseUrl + "/webapp/wcs/stores/servlet/GLXMobileItemxReturnListCmd";
		final List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("storeId", storeId));
		params.add(new BasicNameValuePair("catalogId", "10001"));
		params.add(new BasicNameValuePair("langId", "-7"));
		params.add(new BasicNameValuePair("orderitemsId", orderItem.getSku()));
		Thread thread = new Thread(new Runnable() {
			
			@Override
			public void run() {
				try {
					response = HttpUtils.request(url, params);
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
	 * Runs after loadReturnInfo on the same worker thread; both share response, so this order
	 * keeps each parse reading its own reply.
	 */
	private void loadGoToReturn() {
		requestGoToReturn();
		if(HttpUtil.requestFailed) {
			HttpUtil.showToast(this, getResources().getString(R.string.connection_error));
		} else {
			if(!HttpUtil.isEmpty(response)) {
				parseGoToReturn();
			}
		}
	}
	
	/**
	 * Stores the return order id and copies the orderitemUploadBtn array into imageIds in order; a
	 * three-element array gives imageIds of length 3, and each upload indexes it at photoIndex.
	 */
	private void parseGoToReturn() {
		XmlPullParser pullParser = Xml.newPullParser();
		String resultXml = "<resultXml>" + TextUtils.htmlEncode(response) + "</resultXml>";
		StringReader reader = new StringReader(resultXml);
		try {
			pullParser.setInput(reader);
			int eventType = pullParser.getEventType();
			while(eventType != XmlPullParser.END_DOCUMENT) {
				switch(eventType) {
				case XmlPullParser.START_TAG:
					String tag = pullParser.getName();
					if(tag != null) {
						if("resultXml".equals(tag)) {
							String text = pullParser.nextText();
							try {
								JSONObject resultObj = new JSONObject(text);
								returnOrderId = resultObj.getString("xreturnordersid");
								JSONArray jsonArray = resultObj.getJSONArray("orderitemUploadBtn");
								int size = jsonArray.length();
								imageIds = new String[size];
								for(int i = 0; i < size; i++) {
									imageIds[i] = jsonArray.getString(i);
								}
								
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
					}
					break;
				default:
					break;
				}
				eventType = pullParser.next();
			}
		} catch (XmlPullParserException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Fetches the return order for the item sku; parseGoToReturn reads the reply.
	 */
	private void requestGoToReturn() {
		final String url = HttpUtil.baseUrl + "/webapp/wcs/stores/servlet/GLXMobileGoToReturnGoodsCmd";
		final List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("storeId", storeId));
		params.add(new BasicNameValuePair("catalogId", "10001"));
		params.add(new BasicNameValuePair("langId", "-7"));
		params.add(new BasicNameValuePair("orderitemsId", orderItem.getSku()));
		Thread thread = new Thread(new Runnable() {
			
			@Override
			public void run() {
				try {
					response = HttpUtils.request(url, params);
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
	 * Sends the picked image and, on a non-empty reply, lets handleUploadResult place it in a
	 * slot.
	 */
	private void uploadPhoto() {
		requestUploadForm();
		if(HttpUtil.requestFailed) {
			HttpUtil.showToast(this, getResources().getString(R.string.connection_error));
		} else {
			if(!HttpUtil.isEmpty(response)) {
				handleUploadResult();
			}
		}
	}
	
	/**
	 * Only a "success" message counts. The bitmap goes into the first slot without a picture,
	 * checked in order 1, 2, 3, together with the server's finalfilename and the current slot id,
	 * which onClick later saves.
	 */
	private void handleUploadResult() {
		XmlPullParser pullParser = Xml.newPullParser();
		String resultXml = "<resultXml>" + TextUtils.htmlEncode(response) + "</resultXml>";
		StringReader reader = new StringReader(resultXml);
		try {
			pullParser.setInput(reader);
			int eventType = pullParser.getEventType();
			while(eventType != XmlPullParser.END_DOCUMENT) {
				switch(eventType) {
				case XmlPullParser.START_TAG:
					String tag = pullParser.getName();
					if(tag != null) {
						if("resultXml".equals(tag)) {
							String text = pullParser.nextText();
							try {
								JSONObject resultObj = new JSONObject(text);
								String message = resultObj.getString("message");
								if("success".equals(message)) {
									HttpUtil.showToast(this, "上传成功");
									uploaded = true;
									uploadCount++;
									// With all three slots full, the counters still advance but no
									// slot changes.
									if(bitmap != null) {
										if(!photoView1.isHasPicture()) {
											photoView1.setImageBitmap(bitmap);
											photoView1.setFilename(resultObj.getString("finalfilename"));
											photoView1.setImageId(imageIds[photoIndex]);
										} else if(!photoView2.isHasPicture()){
											photoView2.setImageBitmap(bitmap);
											photoView2.setFilename(resultObj.getString("finalfilename"));
											photoView2.setImageId(imageIds[photoIndex]);
										} else if(!photoView3.isHasPicture()) {
											photoView3.setImageBitmap(bitmap);
											photoView3.setFilename(resultObj.getString("finalfilename"));
											photoView3.setImageId(imageIds[photoIndex]);
										}
									}
									// Example: after five successful uploads photoIndex is 5, is
									// set back to 4, and every later upload reuses imageIds[4].
									photoIndex++;
									if(photoIndex >= 5) {//	超过5次取最后一个id
										photoIndex = 4;
									}
								}
								
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
					}
					break;
				default:
					break;
				}
				eventType = pullParser.next();
			}
		} catch (XmlPullParserException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Uploads the file at imagePath under the current imageIds entry; the target URL carries the
	 * item's spec as the partNum query parameter.
	 */
	private void requestUploadForm() {
		final String url = HttpUtil.baseUrl + "/webapp/wcs/stores/servlet/GLXMobilePhotoSaveUploadFormCmd";
		final List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("storeId", storeId));
		params.add(new BasicNameValuePair("catalogId", "10001"));
		params.add(new BasicNameValuePair("langId", "-7"));
		final String partUrl = HttpUtil.baseUrl + "/webapp/wcs/stores/servlet/GLXMobilePhotoSaveUploadFormCmd?partNum=" + orderItem.getSpec();
		Thread thread = new Thread(new Runnable() {
			
			@Override
			public void run() {
				try {
					response = HttpUtils.upload(partUrl, params, imagePath, imageIds[photoIndex]);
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
	 * Handles the gallery pick started with request code 1. The bitmap is decoded for display,
	 * then the file path is read from the media DATA column, because the upload sends a file path
	 * while the slot shows the bitmap.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if(requestCode == 1) {
			if(data == null) {
				return;
			}
			Uri selectedImage = data.getData();
			if(selectedImage != null) {
				Cursor cursor = null;
				String[] filePathColumn = { MediaStore.Images.Media.DATA };
				try {
					bitmap = MediaStore.Images.Media.getBitmap(this.getContentResolver(), selectedImage);
					cursor = this.getContentResolver().query(
							selectedImage, filePathColumn, null, null, null);  
					// An empty cursor or a missing column gives index -1, and the path becomes
					// null instead of reading a bad column.
					int columnIndex = cursor == null || !cursor.moveToFirst() ? -1 : cursor.getColumnIndex(filePathColumn[0]);
					this.imagePath = columnIndex < 0 ? null : cursor.getString(columnIndex);
					// An empty path, or a provider without the DATA column, means no file to send, so
					// nothing is uploaded and no slot changes.
					if(!HttpUtil.isEmpty(this.imagePath)) {
						uploadPhoto();
					}
				} catch (FileNotFoundException e) {
					
					// An image that cannot be opened is dropped without a message; finally still
					// closes the cursor.
					return;
				} catch (IOException e) {
					
					return;
				} finally {
					if(cursor != null) {
						cursor.close();
					}
				}
			}
		}
	}
	
	
	/**
	 * Submit checks in order: quantity at most maxNum, a reason other than position 0, a trimmed
	 * description of 5 to 75 characters, and a successful upload; the first failed check shows its
	 * toast and stops.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.actionbar_right:
			reasonPosition = reasonSpinner.getSelectedItemPosition();
			description = detailEditText.getText().toString().trim();
			// If the return info never loaded, maxNum is 0 and any positive quantity is refused.
			if(numberView.getNumber() > maxNum) {
				HttpUtil.showToast(this, "退货数量不能大于" + maxNum);
				break;
			}
			if(reasonPosition != 0) {
				reason = (String) reasonSpinner.getSelectedItem();
				if(!HttpUtil.isEmpty(description) && description.length() >= 5 && description.length() <= 75) {
					// Filled slots are saved before the return is posted, each by a blocking
					// request on the main thread.
					if(uploaded) {
						if(photoView1.isHasPicture()) {
							saveImage(photoView1.getImageId(), photoView1.getFilename());
						}
						if(photoView2.isHasPicture()) {
							saveImage(photoView2.getImageId(), photoView2.getFilename());
						}
						if(photoView3.isHasPicture()) {
							saveImage(photoView3.getImageId(), photoView3.getFilename());
						}
						submitReturn();
					} else {
						HttpUtil.showToast(this, "请上传图片");
					}
				} else {
					HttpUtil.showToast(this, "退货描述在5~75字之间");
				}
			} else {
				HttpUtil.showToast(this, "请填写原因");
			}
			break;
			
		case R.id.btn_upload:
			// uploadCount counts uploads less deletes, so with three photos shown the picker does
			// not open.
			if(uploadCount >= 3) {
				HttpUtil.showToast(this, "最多上传三张");
			} else {
				Intent photoPickerIntent = new Intent(Intent.ACTION_PICK, null);
				photoPickerIntent.setDataAndType(
						MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
				startActivityForResult(photoPickerIntent, 1);
			}
			break;
			
		case R.id.item_back:
			Intent intent = new Intent(this, ProductDetailActivity.class);
			intent.putExtra("productId", orderItem.getUnit());
			startActivity(intent);
			break;
		}
		
	}

	/**
	 * Creates the shared lists and sets up the image loader before the task starts, since
	 * parseReturnInfo adds to imageUrls on the worker thread. storeId falls back to a default when
	 * no preference is stored.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.backdetail_layout);
		setActionBarTitle(getString(R.string.back_modify));
		photoNames = new ArrayList<String>();
		photoList = new ArrayList<String>();
		imageUrls = new ArrayList<String>();
		imageLoader.init(ImageLoaderConfiguration.createDefault(this));
		imageOptions = new DisplayImageOptions.Builder().cacheInMemory(true).cacheOnDisk(true)
				.considerExifParams(true).displayer(new com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer())
				.bitmapConfig(Bitmap.Config.RGB_565).build();
		orderItem = (CartItem) getIntent().getSerializableExtra("orderItem");
		storeId = (String) SharedPrefs.getPreference(this, "storeId", "10151");
		
		// The task loads on a worker thread and applies results in onPostExecute on the main
		// thread, after initViews has run.
		new AsyncTask<String, Void, String>() {

			@Override
			protected void onPreExecute() {
				
			}
			
			protected String loadAll(String... args) {
				loadReturnInfo();
				loadGoToReturn();
				return "";
			};
			
			protected void applyReturnData(String result) {
				// Read-only mode happens only when "modify" is explicitly false; a missing extra
				// keeps the screen editable.
				if(!getIntent().getBooleanExtra("modify", true)) {
					// The stored text is "reason_description": for "A_B" the reason is "A",
					// selected in the spinner, and the description is "B". A failed load leaves
					// no text, and both stay empty.
					String[] reasonDescription = description == null ? new String[] { "", "" } : description.split("_");
					reason = reasonDescription[0];
					description = reasonDescription[1];
					// The reason is matched by its text against the back_reason entries to find
					// the spinner row to show.
					int position = reasonAdapter.getPosition(reason);
					reasonSpinner.setSelection(position);
					reasonSpinner.setEnabled(false);
					detailEditText.setText(description);
					detailEditText.setFocusable(false);
					submitButton.setVisibility(View.GONE);
					uploadButton.setVisibility(View.GONE);
					tipsLimit.setVisibility(View.GONE);
					numberView.getMinus().setClickable(false);
					numberView.getPlus().setClickable(false);
					// Only three slots exist, so a fourth or fifth stored URL finds no free slot
					// and is skipped; delete buttons stay hidden because the view is read-only.
					for(int i = 0; i < imageUrls.size(); i++) {
						if(!photoView1.isHasPicture()) {
							imageLoader.displayImage(imageUrls.get(i), photoView1.getIv(), imageOptions);
							photoView1.getIv().setVisibility(View.VISIBLE);
							photoView1.getDel().setVisibility(View.GONE);
							photoView1.setHasPicture(true);
						} else if(!photoView2.isHasPicture()){
							imageLoader.displayImage(imageUrls.get(i), photoView2.getIv(), imageOptions);
							photoView2.getIv().setVisibility(View.VISIBLE);
							photoView2.getDel().setVisibility(View.GONE);
							photoView2.setHasPicture(true);
						} else if(!photoView3.isHasPicture()) {
							imageLoader.displayImage(imageUrls.get(i), photoView3.getIv(), imageOptions);
							photoView3.getIv().setVisibility(View.VISIBLE);
							photoView3.getDel().setVisibility(View.GONE);
							photoView3.setHasPicture(true);
						}
					}
				}
			};
			
			@Override
			protected String doInBackground(String... params) {
				return loadAll(params);
			}
			
			@Override
			protected void onPostExecute(String result) {
				applyReturnData(result);
			}
			
		}.execute(null, null, null);
		initViews();
	}
	
	/**
	 * Analytics pause and resume are paired with the activity lifecycle.
	 */
	@Override
	protected void onPause() {
		MobclickAgent.onPause(this);
		super.onPause();
	}
	
	@Override
	protected void onResume() {
		MobclickAgent.onResume(this);
		super.onResume();
	}

}
