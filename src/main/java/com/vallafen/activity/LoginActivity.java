/*
 * Signs a shopper into the store with a password, through Weibo, or by starting WeChat
 * authorization. onCreate reads the store id and app version, builds the Weibo auth settings and
 * wires every button to onClick. onClick either opens the register, password-reset or
 * account-login screens or starts a login. Password login posts a form off the main thread. On
 * status 1 it saves the credentials, sets the static loggedIn flag and the ProfileActivity
 * employee and welfare flags, then opens MainTabActivity. Weibo login gets a token from the SSO
 * handler, which needs onActivityResult to pass results back to it, then posts that token to the
 * union logon endpoint.
 */
package com.vallafen.activity;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.geliapp.R;
import com.vallafen.utils.HttpUtil;
import com.vallafen.utils.HttpUtils;
import com.vallafen.utils.SharedPrefs;
import com.vallafen.view.LoadingDialog;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 登陆界面 <br>
 * 
 */
public class LoginActivity extends BaseActivity implements View.OnClickListener {
    
    private IWXAPI weixinApi;
    /**
     * Passed as the app key to the Weibo AuthInfo built in onCreate.
     */
    private static final String appId = "YOUR_WEIBO_APP_KEY";
    private ImageView weiboButton;
    private ImageView weixinButton;
    
    // 新浪微博SSO授权
    private com.sina.weibo.sdk.auth.sso.SsoHandler weiboSsoHandler;
    /**
     * Built in onCreate; onClick only creates weiboSsoHandler while this is non-null.
     */
    private com.sina.weibo.sdk.auth.AuthInfo weiboAuthInfo = null;
    private WeiboAuthListener authListener = new WeiboAuthListener();
    
    /**
     * Receives the outcome of weiboSsoHandler.authorize: a valid token continues to
     * loginWithToken, while cancel, an invalid session or an exception only shows a toast.
     */
    private class WeiboAuthListener implements com.sina.weibo.sdk.auth.WeiboAuthListener {
        
        @Override
        public void onCancel() {
            // 取消授权。
            HttpUtil.showToast(LoginActivity.this, "取消授权登录");
        }
        
        @Override
        public void onComplete(Bundle values) {
            com.sina.weibo.sdk.auth.Oauth2AccessToken token = com.sina.weibo.sdk.auth.Oauth2AccessToken.parseAccessToken(values);
            if (token.isSessionValid()) {
                String accessToken = token.getToken();
                loginWithToken(accessToken);
            } else {
                // When the bundle holds no usable session, the toast shows the raw code value from
                // the bundle, which is null if the key is absent.
                String code = values.getString("code");
                HttpUtil.showToast(LoginActivity.this, code);
            }
        }
        
        @Override
        public void onWeiboException(com.sina.weibo.sdk.exception.WeiboException e) {
            HttpUtil.showToast(LoginActivity.this, e.getMessage());
        }
    }
    
    /** 应用版本信息 */
    private PackageInfo packageInfo;
    
    private EditText usernameEdit, passwordEdit;
    
    private LoadingDialog progressDialog;
    
    /**
     * Read from preferences in onCreate, defaulting to 10151, and sent with both the password and
     * the Weibo logon forms.
     */
    private String storeId;
    
    /**
     * Runs on the background thread of attemptLogin and posts the logon form to the secure base
     * URL. It returns the raw response body, or null when postForm throws, which attemptLogin
     * reports as a failed login.
     */
    private String requestLogin(String logonId, String logonPassword, String version) {
        String url = HttpUtil.secureBaseUrl + "/webapp/wcs/stores/servlet/XLogon";
        String responseForm = null;
        List<NameValuePair> paramsList = new ArrayList<NameValuePair>();
        paramsList.add(new BasicNameValuePair("logonWay", "consumer"));
        paramsList.add(new BasicNameValuePair("storeId", storeId));
        paramsList.add(new BasicNameValuePair("catalogId", "10001"));
        paramsList.add(new BasicNameValuePair("langId", "-7"));
        paramsList.add(new BasicNameValuePair("reLogonURL", "LogonForm"));
        paramsList.add(new BasicNameValuePair("fromOrderId", "*"));
        paramsList.add(new BasicNameValuePair("toOrderId", "."));
        paramsList.add(new BasicNameValuePair("deleteIfEmpty", "*"));
        paramsList.add(new BasicNameValuePair("continue", "1"));
        paramsList.add(new BasicNameValuePair("createIfEmpty", "1"));
        paramsList.add(new BasicNameValuePair("calculationUsageId", "-1"));
        paramsList.add(new BasicNameValuePair("updatePrices", "0"));
        // The nested URL value carries its own fixed storeId of 10151 and does not follow the
        // storeId field.
        paramsList.add(new BasicNameValuePair("URL",
            "OrderItemMove?page=&URL=OrderCalculate?URL=AjaxLogonForm&calculationUsageId=-1&calculationUsageId=-2&calculationUsageId=-7&storeId=10151&catalogId=10001"));
        paramsList.add(new BasicNameValuePair("logonId", logonId));
        paramsList.add(new BasicNameValuePair("logonPassword", logonPassword));
        paramsList.add(new BasicNameValuePair("androidAppVersion", version));
        try {
            // Any exception, not only network ones, leaves responseForm null.
            responseForm = HttpUtils.postForm(url, paramsList);
        } catch (Exception e) {
            e.printStackTrace();
            System.out.println("执行登录请求时网络错误。" + e.getMessage());
        }
        return responseForm;
    }
    
    /**
     * Needs setContentView to have run first. The Weibo and WeChat buttons are wired separately in
     * onCreate.
     */
    private void initViews() {
        usernameEdit = (EditText)findViewById(R.id.et_username);
        passwordEdit = (EditText)findViewById(R.id.et_code);
        
        // 把密码编辑框显示为点号
        passwordEdit.setTransformationMethod(PasswordTransformationMethod.getInstance());
        
        TextView tvRegister = (TextView)findViewById(R.id.tv_register);
        TextView tvForgetCode = (TextView)findViewById(R.id.tv_forgetcode);
        TextView tvLoginWithGreeAccount = (TextView)findViewById(R.id.tv_login_with_greeaccount);
        tvRegister.setOnClickListener(this);
        tvForgetCode.setOnClickListener(this);
        tvLoginWithGreeAccount.setOnClickListener(this);
        findViewById(R.id.btn_login).setOnClickListener(this);
        
        // 初始化进度对话框
        progressDialog = LoadingDialog.createDialog(this);
        progressDialog.setCanceledOnTouchOutside(false);
        // Back dismisses the dialog, but the login task keeps running and onPostExecute still acts
        // on its result.
        progressDialog.setCancelable(true);
    }
    
    /**
     * 使用微博访问令牌登录商城
     * 
     * @param accessToken 微博访问令牌
     */
    private void loginWithToken(String accessToken) {
        // The token arrives as params[0]. A null or empty response is dropped with no message to
        // the user.
        new AsyncTask<String, Void, String>() {
            
            @Override
            protected String doInBackground(String... params) {
                return requestUnionLogon(params[0]);
            }
            
            @Override
            protected void onPostExecute(String result) {
                if (!HttpUtil.isEmpty(result)) {
                    handleUnionLoginResult(result);
                }
            }
            
        }.execute(accessToken, null, null);
    }
    
    /**
     * 请求联合登录接口
     * 
     * @param accessToken 微博访问令牌
     * @return JSON格式的响应
     */
    private String requestUnionLogon(String accessToken) {
        // Uses baseUrl rather than the secureBaseUrl used by requestLogin.
        String url = HttpUtil.baseUrl + "/webapp/wcs/stores/servlet/GLMobileWbUnionLogonCmd";
        String responseForm = null;
        try {
            List<NameValuePair> paramsList = new ArrayList<NameValuePair>();
            paramsList.add(new BasicNameValuePair("token", accessToken));
            paramsList.add(new BasicNameValuePair("storeId", storeId));
            responseForm = HttpUtils.postForm(url, paramsList);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return responseForm;
    }
    
    /**
     * Set by attemptLogin before the task starts, so doInBackground and onPostExecute work on the
     * same trimmed values even if the fields are edited meanwhile.
     */
    private String username, password;
    
    private void attemptLogin() {
        // 获取输入的用户名和密码
        username = usernameEdit.getText().toString().trim();
        // Trimming means a password with leading or trailing spaces is sent and stored without
        // them.
        password = passwordEdit.getText().toString().trim();
        if (HttpUtil.isEmpty(username) || HttpUtil.isEmpty(password)) {
            HttpUtil.showToast(this, "用户名或密码不能为空");
            return;
        }
        
        // 登录
        new AsyncTask<String, Void, String>() {
            
            @Override
            protected void onPreExecute() {
                progressDialog.show();
            }
            
            @Override
            protected String doInBackground(String... params) {
                // 用户名转换为小写后提交
                return requestLogin(username.toLowerCase(), password, packageInfo.versionName);
            }
            
            @Override
            protected void onPostExecute(String result) {
                progressDialog.dismiss();
                // Null or empty means the request threw or returned nothing; the generic failure
                // text is shown and the block below is skipped.
                if (HttpUtil.isEmpty(result)) {
                    HttpUtil.showToast(LoginActivity.this,
                        LoginActivity.this.getResources().getString(R.string.login_faild));
                }
                if (!HttpUtil.isEmpty(result)) {
                    try {
                        JSONObject json = new JSONObject(result);
                        // A status other than "1" or "0" falls through both branches and shows
                        // nothing.
                        String status = json.getString("status");
                        if ("1".equals(status)) {// 登录成功
                        				// 把用户名和密码保存在本地
                            SharedPrefs.putPreference(LoginActivity.this, "logonId", username);
                            SharedPrefs.putPreference(LoginActivity.this, "password", password);
                            loggedIn = true;
                            // The static ProfileActivity flags below are set on this same
                            // main-thread pass, before the new activity gets created.
                            startActivity(new Intent(LoginActivity.this, MainTabActivity.class));
                            // The response must carry isEmployee: json.get throws when it is
                            // absent, and the catch below then skips finish and the success toast
                            // after the main screen was already started.
                            if ("YES".equals(json.get("isEmployee"))) {
                                ProfileActivity.employeeMode = true;
                                try {
                                    // If empId is missing, employeeMode is still true and
                                    // employeeNumber keeps its previous value.
                                    ProfileActivity.employeeNumber = json.getString("empId");
                                } catch (Exception e) {
                                }
                            }
                            // The has check lets responses without this key pass; the flag is only
                            // ever set true here, never reset.
                            if (json.has("isShowFuliEntrance") && "YES".equals(json.get("isShowFuliEntrance"))) {
                                ProfileActivity.showWelfareEntrance = true;
                            }
                            finish();
                            HttpUtil.showToast(LoginActivity.this, "登录成功");
                        } else if ("0".equals(status)) {// 登录失败（用户名或密码错误）
                            HttpUtil.showToast(LoginActivity.this, "用户名或密码错误");
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
            
        }.execute(null, null, null);
    }
    
    /**
     * 处理联合登录接口的响应
     */
    private void handleUnionLoginResult(String json) {
        // A missing status counts as failure. Status 1 without logonId does nothing at all. Unlike
        // password login, only logonId is saved and this screen is not finished.
        try {
            JSONObject jsonObj = new JSONObject(json);
            String status = jsonObj.has("status") ? jsonObj.getString("status") : null;
            if ("1".equals(status)) {// 登录成功
                if (jsonObj.has("logonId")) {
                    SharedPrefs.putPreference(LoginActivity.this, "logonId", jsonObj.getString("logonId"));
                    loggedIn = true;
                    startActivity(new Intent(LoginActivity.this, MainTabActivity.class));
                    HttpUtil.showToast(LoginActivity.this, "登录成功");
                    
                }
            } else {
                HttpUtil.showToast(LoginActivity.this, "登录失败");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Static, so it outlives this screen; this class only ever sets it to true.
     */
    public static boolean loggedIn = false;
    
    /**
     * 初始化actionbar
     */
    public void initActionBar() {
        setActionBarTitle(getString(R.string.login));
        ImageView grid = (ImageView)findViewById(R.id.actionbar_grid);
        grid.setVisibility(View.GONE);
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 处理账号登录返回结果
        if (resultCode == 2) {
            // Any result code of 2 is handled, whatever the request code. The screen closes only
            // when the extra is true; a missing extra defaults to false.
            boolean result = data.getBooleanExtra("greeAccountLoginResult", false);
            if (result) {
                finish();
            }
        }
        
        // SSO 授权回调
        if (weiboSsoHandler != null) {
            // Every result is forwarded so the Weibo SSO flow can finish and reach authListener.
            weiboSsoHandler.authorizeCallBack(requestCode, resultCode, data);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
    
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_register:
                // 跳转到用户注册界面
                startActivity(new Intent(this, RegisterActivity.class));
                break;
            case R.id.tv_forgetcode:
                // 跳转到找回密码界面
                startActivity(new Intent(this, ForgetCodeActivity1.class));
                break;
            case R.id.tv_login_with_greeaccount:
                // 跳转到账号登录界面
                startActivityForResult(new Intent(this, GreeAccountLoginActivity.class), 1);
                break;
            case R.id.btn_login:
                // 发出请求，执行登录操作
                attemptLogin();
                break;
            case R.id.login_weibo:
                // 微博 SSO 授权
                if (weiboSsoHandler == null && weiboAuthInfo != null) {
                    weiboSsoHandler = new com.sina.weibo.sdk.auth.sso.SsoHandler(this, weiboAuthInfo);
                }
                if (weiboSsoHandler != null) {
                    weiboSsoHandler.authorize(authListener);
                }
                break;
            case R.id.login_weixin:
                // If openWXApp reports failure the user is told to install WeChat and no auth
                // request is sent.
                if (!weixinApi.openWXApp()) {
                    HttpUtil.showToast(this, "请先安装微信！");
                    return;
                }
                final SendAuth.Req req = new SendAuth.Req();
                req.scope = "snsapi_userinfo";
                // WeChat returns the state value with its auth response; nothing in this class
                // handles that response.
                req.state = "gree_mall_weixin_login";
                weixinApi.sendReq(req);
                System.out.println("发起微信登录请求成功");
                break;
        }
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.login_layout);
        initActionBar();
        // Must be read before any login form is built, since both requests send it.
        storeId = (String)SharedPrefs.getPreference(this, "storeId", "10151");
        
        try {
            // versionName is later sent as androidAppVersion on every password login.
            packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        
        // Weibo redirects to the given URL after authorization and asks for the listed scopes.
        weiboAuthInfo =
            new com.sina.weibo.sdk.auth.AuthInfo(this, appId, "https://api.weibo.com/oauth2/default.html",
                "email,direct_messages_read,direct_messages_write,"
                    + "friendships_groups_read,friendships_groups_write,statuses_to_me_read,"
                    + "follow_app_official_microblog," + "invitation_write");
        
        initViews();
        // The third argument asks the WeChat SDK to check the app signature.
        weixinApi = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID", true);
        
        weiboButton = (ImageView)findViewById(R.id.login_weibo);
        weixinButton = (ImageView)findViewById(R.id.login_weixin);
        weiboButton.setOnClickListener(this);
        weixinButton.setOnClickListener(this);
        
    }
    
    @Override
    protected void onPause() {
        // Pairs with MobclickAgent.onResume so analytics can time each visit to this screen.
        MobclickAgent.onPause(this);
    	super.onPause();
    }

    @Override
    protected void onResume() {
        MobclickAgent.onResume(this);
        // Clears the shared cookie store held in HttpUtils every time this screen comes to the
        // foreground.
        HttpUtils.cookieStore = null;
        super.onResume();
    }
    
}
