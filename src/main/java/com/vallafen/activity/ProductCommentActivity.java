/*
 * Lists the reviews of one product, five per page, and loads the next page when the user scrolls
 * to the end. onCreate sets up the list and the loading footer, then starts an AsyncTask that
 * calls loadComments. There, fetchComments waits on a worker thread to fill response, and
 * parseComments turns the JSON into ProductDetail rows that are posted to the UI thread and
 * appended to comments. When the first load finishes, the adapter is pointed at comments and
 * attached, or a no-reviews toast appears. The scroll listener requests later pages and raises
 * pageNo before each load; loadComments lowers it again after a failed request.
 */
package com.vallafen.activity;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Xml;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;

import com.android.geliapp.R;
import com.vallafen.adapter.CommentAdapter2;
import com.vallafen.model.ProductDetail;
import com.vallafen.utils.HttpUtil;
import com.vallafen.utils.SharedPrefs;
import com.umeng.analytics.MobclickAgent;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * 产品详情中显示评论列表的Activity
 *
 */
public class ProductCommentActivity extends BaseActivity{
	/**
	 * 保存所有评论
	 */
	private List<ProductDetail> comments;
	/**
	 *保存已显示的评论 
	 */
	private List<ProductDetail> displayedComments;
	/**
	 * 评论的适配器
	 */
	private CommentAdapter2 commentAdapter;	
	/**
	 * 用于区分商铺
	 */
	private String storeId;
	/**
	 * Product id from the launching Intent, sent as skuId in every comment request.
	 */
	private String skuId;
	private ListView listView;
	
	/**
	 * 记录页号
	 */
	private int pageNo = 1;
	/**
	 * ListView到达列表尾时显示
	 */
	private View loadingFooter;
	/**
	 * 记录最后一个可见列表项的索引以判断是否拉到底向下加载更多
	 */
	private int lastVisibleIndex;	
	/**
	 * 请求评论的结果
	 */
	private String response;
	
	
	/**
	 * 加载评论和解析评论
	 */
	private void loadComments(){
		fetchComments();
		// requestFailed is a static flag set by the fetch just made. The toast goes through
		// runOnUiThread because this runs in doInBackground. The page number goes back, so the
		// next scroll asks for the same page again.
		if (HttpUtil.requestFailed){
			pageNo--;
			runOnUiThread(new Runnable(){
				public void run(){
					HttpUtil.showToast(ProductCommentActivity.this, getResources().getString(R.string.connection_error));	
				}
			});					
		}else{
			if (!HttpUtil.isEmpty(response))
				parseComments();
		}
	}
	/**
	 * 解析评论
	 */
	private void parseComments() {
		XmlPullParser parser = Xml.newPullParser();
		// htmlEncode escapes characters such as < and & in the reply so the whole JSON stays one
		// text node. nextText returns the decoded text for JSONObject.
		String str = "<resultXml>" + TextUtils.htmlEncode(response) + "</resultXml>";
		try {
			parser.setInput(new StringReader(str));
			int event = parser.getEventType();
			while (event != XmlPullParser.END_DOCUMENT) {
				switch (event) {
				case XmlPullParser.START_DOCUMENT:
					break;

				case XmlPullParser.START_TAG:
					String name = parser.getName();
					if (null != name && "resultXml".equals(name)) {
						String content = parser.nextText();
						// The page's comments join the adapter's list on the UI thread, with its notify.
						List<ProductDetail> rows = new ArrayList<ProductDetail>();
						try {
							JSONObject jsonObject = new JSONObject(content);
							JSONArray commentLists = jsonObject.getJSONArray("commentList");
							for(int i=0;i<commentLists.length();i++){
								JSONObject subObject =commentLists.getJSONObject(i);
								ProductDetail productDetail = new ProductDetail();
								productDetail.setAverageGrade(subObject.getDouble("averageGrade"));
								String commentTime = subObject.getString("commentTime");
								String replyContent = subObject.getString("replyContent");
								// A null or blank reply is left unset on the row.
								if(replyContent!=null&&!replyContent.trim().equals("")){
									productDetail.setReplyContent(replyContent);
								}
								if(HttpUtil.isEmpty(commentTime)){
									productDetail.setCommentTime("");
								}else{
									// Only the part before the first dot is kept, so "10:20:30.0"
									// becomes "10:20:30"; an empty time is stored as "".
									productDetail.setCommentTime(commentTime.split("\\.")[0]);
								}
								String userName = subObject.getString("userName");
								//用户名
								if(userName.length()>6){
									// Names longer than 6 keep the first 3 and last 3 characters,
									// so "abcdefgh" becomes "abc***fgh". Shorter names keep only
									// the first and last character, so "abcd" becomes "a***d",
									// "ab" becomes "a***b" and "a" becomes "a***".
									userName = userName.substring(0, 3) + "***" + userName.substring(userName.length()-3);
								}else if(userName.length()>0){
									userName = userName.charAt(0) + "***" + userName.substring(Math.max(1, userName.length()-1));
								}
								productDetail.setUserName(userName);
								//评论内容
								productDetail.setContent(subObject.getString("content"));
								// Each comment must have an images array, which may be empty; each
								// entry adds its url.
								JSONArray imageLists = subObject.getJSONArray("images");
								List<String> imageUrls = new ArrayList<String>();
								for(int j=0;j<imageLists.length();j++){
									JSONObject object = imageLists.getJSONObject(j);
									imageUrls.add(object.getString("url"));
								}
								productDetail.setImageUrls(imageUrls);
								rows.add(productDetail);

							}
						} catch (JSONException e) {
							// A missing key stops the loop here; rows parsed before it are still
							// posted below.
							e.printStackTrace();
						}
						// Posted while doInBackground is still running, so it reaches the UI
						// thread queue ahead of onPostExecute, which then sees the new rows.
						runOnUiThread(() -> { comments.addAll(rows); commentAdapter.notifyDataSetChanged(); });
					}
					break;
				case XmlPullParser.END_TAG:
					break;

				default:
					break;
				}
				event = parser.next();
			}
		} catch (XmlPullParserException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	/**
	 * 抓取评论
	 */
	private void fetchComments() {
		// page comes from pageNo: 1 for the first load, raised by the scroll listener for each
		// later one. size is fixed at 5.
		final String url = HttpUtil.baseUrl + "/webapp/wcs/stores/servlet/getMobileCommentListByConditions?storeId="+storeId+"&catalogId=10001&langId=-7&skuId="+skuId+"&size=5&page="+pageNo;
		Thread th = new Thread(new Runnable() {
			@Override
			public void run() {
				response = HttpUtil.fetchString(url);
			}
		});
		try {
			th.start();
			// join makes loadComments wait until response holds this page's reply.
			th.join();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.commentlist_layout);
		setActionBarTitle(getString(R.string.product_comment));//修改标题内容
		comments = new ArrayList<ProductDetail>();
		displayedComments = new ArrayList<ProductDetail>();
		// The adapter starts over displayedComments; the first onPostExecute switches it to
		// comments through setComments.
		commentAdapter = new CommentAdapter2(displayedComments, ProductCommentActivity.this);
		storeId = (String) SharedPrefs.getPreference(this, "storeId", "10151");
		skuId = getIntent().getStringExtra("skuId");
		listView = (ListView) findViewById(R.id.listview);
		listView.setSelector(new ColorDrawable(Color.TRANSPARENT));
		loadingFooter = getLayoutInflater().inflate(R.layout.listview_loading,
				null);
		// The footer sits at index comments.size(), right after the last review; the scroll check
		// compares against that index.
		listView.addFooterView(loadingFooter);
		new AsyncTask<String, Void, String>() {
			@Override
			protected void onPreExecute() {
			}
			@Override
			protected String doInBackground(String... params) {
				loadComments();
				return "";
			}
			@Override
			protected void onPostExecute(String result) {
				// With no rows, only the toast is shown and the adapter is not attached to the
				// list.
				if (comments.size() <= 0){
					HttpUtil.showToast(ProductCommentActivity.this, "暂无评价");
				}else{
					commentAdapter.setComments(comments);
					commentAdapter.notifyDataSetChanged();				
					listView.setAdapter(commentAdapter);
				}
			}
		}.execute(null, null, null);		
		listView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				int listSize = comments.size();
				// The footer is the last visible row exactly when lastVisibleIndex equals
				// comments.size(). With 5 reviews, first visible row 2 and 4 rows on screen, 2 + 4
				// - 1 = 5. Loading starts only once scrolling has stopped.
				if (lastVisibleIndex == listSize && scrollState == this.SCROLL_STATE_IDLE) {
					loadingFooter.setVisibility(View.VISIBLE);
					// Raised before the request so fetchComments asks for the next page;
					// loadComments lowers it again if the request fails.
					pageNo++;
					new AsyncTask<String, Void, String>() {
						@Override
						protected void onPreExecute() {
						}
						@Override
						protected String doInBackground(String... params) {
							loadComments();
							return "";
						}
						@Override
						protected void onPostExecute(String result) {
							// The footer is hidden after each load, whether or not any rows
							// arrived.
							loadingFooter.setVisibility(View.GONE);
							commentAdapter.notifyDataSetChanged();
						}
					}.execute(null, null, null);
				}
			}			
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				// Index of the last row on screen, counting the footer as a row.
				lastVisibleIndex = firstVisibleItem + visibleItemCount - 1;			
			}
		});
	}
	@Override
	protected void onResume() {
		MobclickAgent.onResume(this);
		super.onResume();
	}
	@Override
	protected void onPause() {
		MobclickAgent.onPause(this);
		super.onPause();
	}
}
