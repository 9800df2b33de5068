/*
 * Lets the user create a new delivery address or edit an existing one, posts the form to the store
 * server and reports the JSON status with a toast. onCreate reads the "type" extra and the stored
 * store and city ids, then initViews wires the views for either the "create" or the "modify" flow.
 * Province, district and village are picked in ProvinceSelectActivity, and onActivityResult copies
 * the returned ids and names into the fields that the save and update requests send. Every request
 * writes its reply into the shared serverResponse field, which the matching handler then reads, so
 * each request must finish before its result is handled. Save and update run on an AsyncTask,
 * while delete, set-primary and the region lookup start a thread and join it, which blocks the
 * calling thread until the reply arrives.
 */
package com.vallafen.activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Xml;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.android.geliapp.R;
import com.vallafen.activity.address.ProvinceSelectActivity;
import com.vallafen.model.ProductInfo;
import com.vallafen.model.SortableItem;
import com.vallafen.utils.HttpUtil;
import com.vallafen.utils.HttpUtils;
import com.vallafen.utils.SharedPrefs;
import com.umeng.analytics.MobclickAgent;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Pattern;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class CreateAddressActivity extends BaseActivity
{
    /**
     * Either "create" or "modify" selects the flow in initViews. It comes from the "type" extra
     * and must be present, because equals is called on it directly.
     */
    private String actionType;

    private EditText nameView, mobileView, postalCodeView, districtView, villageView,provinceView,detailView;

    /**
     * Set from the edited address, from onActivityResult, or from the last provInfo key in
     * parseRegionInfo.
     */
    private String provinceId;
    /**
     * Starts as the stored city id read in onCreate, which requestAddressInfo sends. It is
     * replaced by the edited address or by the selector result.
     */
    private String cityId;
    /**
     * Posted as the "region" parameter. It is set only by the edited address or by the selector
     * result.
     */
    private String districtId;
    /**
     * Posted as the "country" parameter. In the create flow it stays null until a selection
     * returns.
     */
    private String villageId;

    /**
     * These form values are trimmed from the inputs on each finish tap, just before the request is
     * sent.
     */
    private String consignee;
    private String mobile;
    /**
     * Holds either six digits as typed or the fallback "000000".
     */
    private String zipCode;
    // 街道
    private String detailAddress;

    /**
     * The action-bar finish button is disabled while a request is pending. It is re-enabled only
     * on the failure paths that call setEnabled(true).
     */
    private Button rightButton;

    /**
     * Shared reply buffer: each request overwrites it, and the handler that runs next reads it.
     */
    protected String serverResponse;

    /**
     * Sent with the region lookup. It is read from preferences in onCreate, with a default.
     */
    private String storeId;

    /**
     * parseRegionInfo fills this with one entry per regionList key, holding the id and display
     * name. Entries are appended and never cleared here.
     */
    private List<SortableItem> regions = new ArrayList<SortableItem>();

    /**
     * Name paired with provinceId, taken from the last provInfo entry parsed.
     */
    private String provinceName;

    /**
     * Id of the address currently in use, passed in by the caller. It stays null when the extra is
     * absent.
     */
    private String addressId;

    /**
     * Binds the form views and installs the click handlers for the current actionType. onCreate
     * must have set actionType, storeId and cityId first, because the create-from-submit path
     * fetches region info with them straight away.
     */
    private void initViews()
    {
        nameView = (EditText) findViewById(R.id.et_receive_name);
        mobileView = (EditText) findViewById(R.id.et_moblie);
        postalCodeView = (EditText) findViewById(R.id.et_postal_code);
        provinceView = (EditText) findViewById(R.id.et_province);
        districtView=(EditText) findViewById(R.id.et_district);
        villageView=(EditText) findViewById(R.id.et_village);
        detailView = (EditText) findViewById(R.id.et_detail_address);

        rightButton = (Button) findViewById(R.id.actionbar_right);
        // The action-bar button is shown in both flows and acts as the finish button.
        rightButton.setVisibility(View.VISIBLE);

        if (actionType.equals("create"))
        {
            // When opened from order submission, the province stays fixed and only the district
            // can be changed. The province text then comes from the server lookup below.
            if (getIntent().getBooleanExtra("fromSubmit", false))
            {
                provinceView.setClickable(false);
                // Runs synchronously: requestAddressInfo joins its thread, so the UI thread waits
                // until provinceView and regions are filled.
                loadAddressInfo();
                districtView.setOnClickListener(new OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        // 省份改变
                        Intent intent = new Intent(CreateAddressActivity.this, ProvinceSelectActivity.class);
                        // Passes the same fromSubmit flag on to the selector.
                        intent.putExtra("fromSubmit", true);
                        startActivityForResult(intent, 2);
                    }
                });
                
            }
            else
            {
                // Outside the submit flow, both province and district open the selector. Request
                // codes 1 and 2 end up handled alike, since onActivityResult checks only the
                // result code.
                provinceView.setOnClickListener(new OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        startActivityForResult(new Intent(CreateAddressActivity.this,
                                ProvinceSelectActivity.class), 1);
                    }
                });
                districtView.setOnClickListener(new OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        startActivityForResult(new Intent(CreateAddressActivity.this,
                                ProvinceSelectActivity.class), 2);
                    }
                });
            }

           

            rightButton.setText(R.string.finish);
            rightButton.setOnClickListener(new OnClickListener()
            {
                @Override
                public void onClick(View arg0)
                {
                    // Checking isEnabled and disabling at once stops a second tap from starting
                    // another save before this one answers.
                    if (rightButton.isEnabled())
                    {
                        rightButton.setEnabled(false);
                        consignee = nameView.getText().toString().trim();
                        mobile = mobileView.getText().toString().trim();
                        zipCode = postalCodeView.getText().toString().trim();
                        detailAddress = detailView.getText().toString().trim();

                        // matches needs the whole string to be exactly six digits. "100083" is
                        // kept, while "10008", "1000830" or an empty field become "000000".
                        Pattern p = Pattern.compile("[0-9]{6}");
                        if (!p.matcher(zipCode).matches())
                        {
                            zipCode = "000000";
                        }

                        new AsyncTask()
                        {
                            protected String runTask(String... params)
                            {
                                try
                                {
                                    // The network call happens here, off the UI thread.
                                    // saveNewAddress posts its own UI updates back with
                                    // runOnUiThread.
                                    saveNewAddress();
                                }
                                catch (Exception e)
                                {
                                    // An exception from the post is only logged, so the button
                                    // stays disabled and no toast appears.
                                    e.printStackTrace();
                                }
                                return null;
                            }

                            @Override
                            protected Object doInBackground(Object[] params)
                            {
                                // With the raw AsyncTask, execute receives this String[] itself as
                                // its varargs array, so the cast succeeds even for the empty
                                // array.
                                return runTask((String[]) params);
                            }
                        }.execute(new String[0]);
                    }
                }
            });
        }
        else if (actionType.equals("modify"))
        {
            // The caller must pass the address as a Serializable ProductInfo under "address".
            // Every field shown below is copied from it.
            final ProductInfo address = (ProductInfo) getIntent().getSerializableExtra("address");
            // The region id is the district id; the address id is used for update, delete and set-primary.
            provinceId = address.getProvinceId();
            cityId = address.getCityId();
            districtId=address.getRegionId();
            villageId=address.getVillageId();
            
            // Both flows use the same finish label; only the request behind the button differs.
            rightButton.setText(R.string.finish);
            rightButton.setOnClickListener(new OnClickListener()
            {
                @Override
                public void onClick(View arg0)
                {
                    if (rightButton.isEnabled())
                    {
                        rightButton.setEnabled(false);
                        consignee = nameView.getText().toString().trim();
                        mobile = mobileView.getText().toString().trim();
                        zipCode = postalCodeView.getText().toString().trim();
                        detailAddress = detailView.getText().toString().trim();

                        // Same six-digit zip rule and fallback as the create flow.
                        Pattern p = Pattern.compile("[0-9]{6}");
                        if (!p.matcher(zipCode).matches())
                        {
                            zipCode = "000000";
                        }

                        new AsyncTask()
                        {
                            protected String runTask(String... params)
                            {
                                try
                                {
                                    // The array given to execute is never read by runTask.
                                    updateAddress(address.getAddressId());
                                    // Returns "success" or the exception message, but onResult
                                    // ignores the value, so all user feedback comes from
                                    // updateAddress.
                                    return "success";
                                }
                                catch (Exception e)
                                {
                                    e.printStackTrace();
                                    return e.getMessage();
                                }
                            }

                            public void onResult(String result)
                            {

                            }

                            @Override
                            protected Object doInBackground(Object[] params)
                            {
                                return runTask((String[]) params);
                            }

                            @Override
                            public void onPostExecute(Object result)
                            {
                                // onPostExecute runs on the UI thread and casts the worker's
                                // result back to String for onResult.
                                onResult((String) result);
                            }
                        }.execute(new String[]{address.getAddressId()});
                    }
                }
            });

            // The delete and set-primary row appears only when modifying.
            findViewById(R.id.layout_modify).setVisibility(View.VISIBLE);
            TextView deleteTextView = (TextView) findViewById(R.id.tv_del);
            TextView setTextView = (TextView) findViewById(R.id.tv_set);
            deleteTextView.setOnClickListener(new OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // An address whose id equals the addressId extra is refused as in use. When
                    // that extra was absent, addressId is null, equals returns false, and deletion
                    // goes ahead.
                    if (address.getAddressId().equals(addressId))
                    {
                        HttpUtil.showToast(CreateAddressActivity.this, "当前地址正在被使用，不能删除！");
                    }
                    else
                    {
                        // Runs on the UI thread and blocks it until requestDelete's thread
                        // finishes.
                        deleteAddress(address.getAddressId());
                    }
                }
            });

            setTextView.setOnClickListener(new OnClickListener()
            {

                @Override
                public void onClick(View v)
                {
                    // This call also blocks the UI thread until the set-primary reply arrives.
                    setPrimaryAddress(address.getAddressId());
                }
            });

            // 填充数据
            nameView.setText(address.getConsignee());
            mobileView.setText(address.getMobile());
            postalCodeView.setText(address.getZipCode());

            // Province and city names are joined without a separator, matching how
            // onActivityResult and parseRegionInfo fill this field.
            provinceView.setText(address.getProvince()+ address.getCity());
            districtView.setText(address.getRegion());
            // An empty village means no village was chosen, so a placeholder is shown in place of a
            // name.
            villageView.setText(HttpUtil.isEmpty(address.getVillage())?"未选择乡镇街道":address.getVillage());
            findViewById(R.id.arrow).setVisibility(View.GONE);
            detailView.setText(address.getSmallAddress());

            // One listener serves district and village, and outside the submit flow the province
            // too. Every tap reopens the full selector with request code 2.
            OnClickListener provinceClickListener = new OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    Intent intent = new Intent(CreateAddressActivity.this, ProvinceSelectActivity.class);
                    startActivityForResult(intent, 2);
                }
            };

            // In the submit flow the province stays unclickable, as in the create flow.
            if (getIntent().getBooleanExtra("fromSubmit", false))
            {
                provinceView.setClickable(false);
                districtView.setOnClickListener(provinceClickListener);
                villageView.setOnClickListener(provinceClickListener);
            }
            else
            {
                provinceView.setOnClickListener(provinceClickListener);
                districtView.setOnClickListener(provinceClickListener);
                villageView.setOnClickListener(provinceClickListener);
            }
        }
    }

    /**
     * Posts the eight form fields to the save command, then switches to the UI thread to report
     * the result. It runs on the AsyncTask worker, which is why the UI work goes through
     * runOnUiThread.
     */
    private void saveNewAddress() throws IOException
    {
        String url = HttpUtil.baseUrl + "/webapp/wcs/stores/servlet/SaveAddressCmd?";
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        // The parameter names are the server's: the district goes as "region", the village as
        // "country" and the mobile number as "celphone".
        params.add(new BasicNameValuePair("province", provinceId));
        params.add(new BasicNameValuePair("city", cityId));
        params.add(new BasicNameValuePair("region", districtId));
        params.add(new BasicNameValuePair("country", villageId));
        params.add(new BasicNameValuePair("smallAddress", detailAddress));
        params.add(new BasicNameValuePair("consignee", consignee));
        params.add(new BasicNameValuePair("zipCode", zipCode));
        params.add(new BasicNameValuePair("celphone", mobile));
        serverResponse = HttpUtils.postForm(url, params);
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                // The static HttpUtil.requestFailed flag is read here as the outcome of the post
                // just made.
                if (HttpUtil.requestFailed)
                {
                    HttpUtil.showToast(CreateAddressActivity.this, "网络错误");
                }
                else
                {
                    JSONObject jsonRoot;
                    try
                    {
                        jsonRoot = new JSONObject(serverResponse);
                        // Status "1" sets RESULT_OK for the opener and closes the screen. Any
                        // other status shows the message mapped from errorCode and re-enables the
                        // button for another try.
                        if ("1".equals(jsonRoot.getString("status")))
                        {
                            HttpUtil.showToast(CreateAddressActivity.this, "添加成功");
                            // 返回修改结果
                            setResult(BaseActivity.RESULT_OK);
                            finish();
                        }
                        else
                        {
                            HttpUtil.showToast(CreateAddressActivity.this,
                                    HttpUtil.getErrorMessage(jsonRoot.getString("errorCode")));
                            rightButton.setEnabled(true);
                        }
                    }
                    catch (JSONException e)
                    {
                        // A reply that is not valid JSON is only logged, and the button stays
                        // disabled.
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    /**
     * Sends the same form as saveNewAddress plus addressId to the update command. Unlike
     * saveNewAddress, it parses the JSON before moving to the UI thread and gives no feedback when
     * the reply is empty.
     */
    private void updateAddress(final String addressId) throws IOException
    {
        String url = HttpUtil.baseUrl + "/webapp/wcs/stores/servlet/UpdateAddressCmd";
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("province", provinceId));
        params.add(new BasicNameValuePair("city", cityId));
        params.add(new BasicNameValuePair("region", districtId));
        params.add(new BasicNameValuePair("country", villageId));
        params.add(new BasicNameValuePair("smallAddress", detailAddress));
        params.add(new BasicNameValuePair("consignee", consignee));
        params.add(new BasicNameValuePair("zipCode", zipCode));
        params.add(new BasicNameValuePair("celphone", mobile));
        params.add(new BasicNameValuePair("addressId", addressId));
        serverResponse = HttpUtils.postForm(url, params);

        if (HttpUtil.requestFailed)
        {
            HttpUtil.showToast(CreateAddressActivity.this, getResources().getString(R.string.connection_error));
        }
        else if (!HttpUtil.isEmpty(serverResponse))
        {
            // Declared final so the Runnable posted below can read the parsed object.
            final JSONObject jsonRoot;
            try
            {
                jsonRoot = new JSONObject(serverResponse);
                runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        try
                        {
                            if ("1".equals(jsonRoot.getString("status")))
                            {
                                HttpUtil.showToast(CreateAddressActivity.this, "修改成功");
                                // 返回修改结果
                                setResult(BaseActivity.RESULT_OK);
                                finish();
                            }
                            else
                            {
                                HttpUtil.showToast(CreateAddressActivity.this,
                                        HttpUtil.getErrorMessage(jsonRoot.getString("errorCode")));
                                rightButton.setEnabled(true);
                            }
                        }
                        catch (JSONException e)
                        {
                            e.printStackTrace();
                        }
                    }
                });
            }
            catch (JSONException e)
            {
                e.printStackTrace();
            }
        }
    }

    /**
     * 处理删除结果
     */
    private void handleDeleteResult()
    {
        // Wraps the reply in a resultXml element, so the parser sees a single root whose text
        // content is the JSON reply. nextText at that start tag then returns the whole JSON
        // string.
        XmlPullParser xmlPullParser = Xml.newPullParser();
        String xml = "<resultXml>" + serverResponse + "</resultXml>";
        try
        {
            xmlPullParser.setInput(new StringReader(xml));
            int eventType = xmlPullParser.getEventType();
            // Only the resultXml start tag is acted on. After nextText the parser sits on that
            // element's end tag, so the following next() reaches END_DOCUMENT.
            while (eventType != XmlPullParser.END_DOCUMENT)
            {
                switch (eventType)
                {
                case XmlPullParser.START_DOCUMENT:
                    break;

                case XmlPullParser.START_TAG:
                    String tagName = xmlPullParser.getName();
                    if (tagName != null && "resultXml".equals(tagName))
                    {
                        JSONObject jsonRoot;
                        String response = xmlPullParser.nextText();
                        try
                        {
                            jsonRoot = new JSONObject(response);
                            // Status "1" shows the success toast and closes the screen without
                            // setting a result. Other statuses only show the failure toast.
                            if ("1".equals(jsonRoot.getString("status")))
                            {
                                HttpUtil.showToast(CreateAddressActivity.this, "删除成功");
                                finish();
                            }
                            else
                            {
                                HttpUtil.showToast(CreateAddressActivity.this, "删除失败");
                            }
                        }
                        catch (JSONException e)
                        {
                            e.printStackTrace();
                        }
                    }
                    break;
                }
                eventType = xmlPullParser.next();
            }
        }
        catch (XmlPullParserException e)
        {
            e.printStackTrace();
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * 删除地址
     */
    private void deleteAddress(String addrId)
    {
        // requestDelete returns only after its thread has stored the reply, so serverResponse
        // below holds this delete's answer.
        requestDelete(addrId);
        if (HttpUtil.requestFailed)
        {
            HttpUtil.showToast(CreateAddressActivity.this, getResources().getString(R.string.connection_error));
        }
        else if (!HttpUtil.isEmpty(serverResponse))
        {
            handleDeleteResult();
        }
    }

    /**
     * 处理设置主地址结果
     */
    private void handleSetPrimaryResult()
    {
        // Parses the set-primary reply the same way as the delete reply. A failure status here
        // also re-enables the finish button that setPrimaryAddress disabled.
        XmlPullParser xmlPullParser = Xml.newPullParser();
        String xml = "<resultXml>" + serverResponse + "</resultXml>";
        try
        {
            xmlPullParser.setInput(new StringReader(xml));
            int eventType = xmlPullParser.getEventType();
            while (eventType != XmlPullParser.END_DOCUMENT)
            {
                switch (eventType)
                {
                case XmlPullParser.START_DOCUMENT:
                    break;

                case XmlPullParser.START_TAG:
                    String tagName = xmlPullParser.getName();
                    if (tagName != null && "resultXml".equals(tagName))
                    {
                        JSONObject jsonRoot;
                        String response = xmlPullParser.nextText();
                        try
                        {
                            jsonRoot = new JSONObject(response);
                            if ("1".equals(jsonRoot.getString("status")))
                            {
                                HttpUtil.showToast(CreateAddressActivity.this, "设置成功");
                                // Success closes the screen without setting a result, as delete
                                // does.
                                finish();
                            }
                            else
                            {
                                HttpUtil.showToast(CreateAddressActivity.this, "设置失败");
                                rightButton.setEnabled(true);
                            }
                        }
                        catch (JSONException e)
                        {
                            e.printStackTrace();
                        }
                    }
                    break;
                }
                eventType = xmlPullParser.next();
            }
        }
        catch (XmlPullParserException e)
        {
            e.printStackTrace();
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * 向服务器发送请求，删除地址
     */
    private void requestDelete(final String addrId)
    {
        // The single "id" parameter carries the address id for the delete command.
        final String url = HttpUtil.baseUrl + "/webapp/wcs/stores/servlet/DeleteAddressCmd?";
        final List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("id", addrId));
        // The post runs on its own thread, which is joined at once, so the caller waits as if the
        // call were synchronous. join also makes the thread's write to serverResponse visible to
        // the caller.
        Thread deleteThread = new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    serverResponse = HttpUtils.postForm(url, params);
                }
                catch (Exception e)
                {
                    // A failed post leaves serverResponse holding whatever the previous request
                    // stored.
                    e.printStackTrace();
                }
            }
        });

        try
        {
            deleteThread.start();
            deleteThread.join();
        }
        catch (InterruptedException e)
        {
            // If the waiting thread is interrupted, the method returns before the reply is in, and
            // the caller reads serverResponse as it stands.
            e.printStackTrace();
        }
    }

    /**
     * Fetches the province and region list for the current cityId and fills provinceView and
     * regions. It is called only from the create-from-submit path.
     */
    private void loadAddressInfo()
    {
        requestAddressInfo();
        if (HttpUtil.requestFailed)
        {
            HttpUtil.showToast(CreateAddressActivity.this, getResources().getString(R.string.connection_error));
        }
        else if (!HttpUtil.isEmpty(serverResponse))
        {
            parseRegionInfo();
        }
    }

    /**
     * 设置主地址
     */
    private void setPrimaryAddress(String addrId)
    {
        // Disabling the finish button first keeps a save or update from starting while set-primary
        // is pending. It is re-enabled on request failure or on a failure status.
        rightButton.setEnabled(false);
        requestSetPrimary(addrId);
        if (HttpUtil.requestFailed)
        {
            HttpUtil.showToast(CreateAddressActivity.this, getResources().getString(R.string.connection_error));
            rightButton.setEnabled(true);
        }
        else if (!HttpUtil.isEmpty(serverResponse))
        {
            handleSetPrimaryResult();
        }
    }

    private void parseRegionInfo()
    {
        XmlPullParser xmlPullParser = Xml.newPullParser();
        // Uses the same resultXml wrapping as the delete and set-primary handlers, so nextText
        // yields the JSON reply.
        String xml = "<resultXml>" + serverResponse + "</resultXml>";
        try
        {
            xmlPullParser.setInput(new StringReader(xml));
            int eventType = xmlPullParser.getEventType();
            while (eventType != XmlPullParser.END_DOCUMENT)
            {
                switch (eventType)
                {
                case XmlPullParser.START_DOCUMENT:
                    break;

                case XmlPullParser.START_TAG:
                    String tagName = xmlPullParser.getName();
                    if (tagName != null && "resultXml".equals(tagName))
                    {
                        JSONObject jsonRoot;
                        String response = xmlPullParser.nextText();
                        try
                        {
                            jsonRoot = new JSONObject(response);
                            JSONObject provInfo = jsonRoot.getJSONObject("provInfo");
                            Iterator<String> keyIterator = provInfo.keys();
                            // Each key overwrites provinceId and provinceName, so with several
                            // entries the last key iterated wins. An empty provInfo leaves both
                            // unchanged.
                            while (keyIterator.hasNext())
                            {
                                provinceId = keyIterator.next().toString();
                                provinceName = provInfo.getString(provinceId);
                            }
                            // The city name comes from preferences, with a default, rather than
                            // from the reply, and is appended to the province name.
                            String name = (String) SharedPrefs.getPreference(this, "cityName", "北京市");
                            provinceView.setText(provinceName + name);

                            JSONObject regionList = jsonRoot.getJSONObject("regionList");
                            Iterator<String> ids = regionList.keys();
                            // Each regionList pair becomes one item; for example {"12":"A"} adds
                            // an item with id "12" and name "A".
                            while (ids.hasNext())
                            {
                                SortableItem item = new SortableItem();
                                String key = ids.next().toString();
                                item.setName(regionList.getString(key));
                                item.setId(key);
                                regions.add(item);
                            }
                        }
                        catch (JSONException e)
                        {
                            e.printStackTrace();
                        }
                    }
                    break;
                }
                eventType = xmlPullParser.next();
            }
        }
        catch (XmlPullParserException e)
        {
            e.printStackTrace();
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * 向服务器发送请求，设置主地址
     */
    private void requestSetPrimary(String addrId)
    {
        // The address id is sent as "addressId" here, unlike the "id" name the delete command
        // takes.
        final String url = HttpUtil.baseUrl + "/webapp/wcs/stores/servlet/SetPrimaryAddressCmd";
        final List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("addressId", addrId));
        Thread setPrimaryThread = new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    serverResponse = HttpUtils.postForm(url, params);
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
        });

        try
        {
            setPrimaryThread.start();
            setPrimaryThread.join();
        }
        catch (InterruptedException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * 向服务器发送请求，获取所在省份的地区列表
     */
    private void requestAddressInfo()
    {
        // Posts the fixed catalog and language ids with storeId and cityId, so the lookup is for
        // whichever city cityId holds at call time.
        final String url = HttpUtil.baseUrl + "/webapp/wcs/stores/servlet/GLMobileOrderAddressCmd";
        final List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("catalogId", "10001"));
        params.add(new BasicNameValuePair("langId", "-7"));
        params.add(new BasicNameValuePair("storeId", storeId));
        params.add(new BasicNameValuePair("cityId", cityId));
        Thread addressInfoThread = new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    serverResponse = HttpUtils.postForm(url, params);
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
        });

        try
        {
            addressInfoThread.start();
            addressInfoThread.join();
        }
        catch (InterruptedException e)
        {
            e.printStackTrace();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Only result code 2 is acted on, whatever the request code; any other result leaves the
        // fields unchanged. The selector must then return an intent carrying all eight extras,
        // since data and its extras are used without null checks.
        if (resultCode == 2)
        {
            provinceId = data.getExtras().getString("provId");
            cityId = data.getExtras().getString("cityId");
            provinceView.setText(data.getExtras().getString("provName") + data.getExtras().getString("cityName"));
            districtId = data.getExtras().getString("districtId");
            districtView.setText(data.getExtras().getString("districtName"));
            villageId = data.getExtras().getString("villageId");
            villageView.setText(data.getExtras().getString("villageName"));
        }
    }

    /**
     * Order matters here: actionType, addressId, storeId and cityId must be set before initViews,
     * which reads them and may issue the region request at once.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.create_address_layout);

        actionType = getIntent().getStringExtra("type");
        if(getIntent().hasExtra("addressId")){
            addressId = getIntent().getStringExtra("addressId");
        }
        // Preferences supply the store and city ids, with fixed defaults when nothing is stored.
        storeId = (String) SharedPrefs.getPreference(this, "storeId", "10151");
        cityId = (String) SharedPrefs.getPreference(this, "cityId", "110");
        // Any type other than "create" or "modify" leaves the title unset, and initViews then
        // installs no handlers.
        if (actionType.equals("create"))
        {
            setActionBarTitle(getString(R.string.create_address));
        }
        else if (actionType.equals("modify"))
        {
            setActionBarTitle(getString(R.string.modify_address));
        }
        initViews();
    }

    
    @Override
    protected void onPause()
    {
        // The analytics agent is told of the pause before the superclass handles it, and of the
        // resume in onResume.
        MobclickAgent.onPause(this);
        super.onPause();
    }

    @Override
    protected void onResume()
    {
        MobclickAgent.onResume(this);
        super.onResume();
    }
}
