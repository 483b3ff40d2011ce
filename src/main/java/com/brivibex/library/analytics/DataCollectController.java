/*
 * Sends analytics events, each a JSON string, to a collection server in a protobuf batch, and
 * keeps unsent events in SharedPreferences so they are retried with the next event. SendEvent
 * stamps the event and hands it to PostFromString. On a worker thread, PostFromString either parks
 * the event in a temp cache while another send is in flight, or merges the temp cache into the
 * main cache and posts all cached events plus the new one via CreateRequestBody. Only a reply
 * whose error field is 1 clears the main cache; any other outcome stores the whole batch back.
 * isSending and cacheLock coordinate these threads.
 */
package com.brivibex.library.analytics;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.brivibex.library.utils.BriviBexLog;
import com.umeng.analytics.MobclickAgent;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.locks.ReentrantLock;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

public class DataCollectController
{
    private Activity mActivity;

    private SharedPreferences mSharedPreferences;
    private SharedPreferences.Editor mSharedPreferencesEdit;

    private String mDataCollectServerUrl = "";
    private String mHouseAdServerUrl = "";
    private final String dataCollectKey = "data_collect_Key";
    /**
     * Events that arrive during a send go here instead of under dataCollectKey, so clearing
     * dataCollectKey after a successful send cannot drop them.
     */
    private final String tempDataCollectKey = "temp_data_collect_Key";
    private final String preferenceFileKey = "data_collect_file_key";
    /**
     * Separator between events in both cached strings; split treats it as a regex, which matches
     * it literally because it has no special characters.
     */
    private final String splitStr = "@##@";

    private String mAppId = "";
    private String mDeviceID = "";
    private String mVersion = "";

    /**
     * True from the start of a send until its outcome is stored; read under cacheLock to decide
     * between caching and sending.
     */
    private volatile boolean isSending = false;
    /**
     * Held from reading the caches until the event is cached or isSending is set, so two events
     * never send the same cache or overwrite each other's temp append.
     */
    private final ReentrantLock cacheLock = new ReentrantLock();
    private String TAG = "DataCollect";

    public DataCollectController(Activity activity, String dataCollectServerUrl,
                                 String houseAdServerUrl, String appId, String deviceID, String version)
    {
        mActivity = activity;
        mDataCollectServerUrl = dataCollectServerUrl;
        mHouseAdServerUrl = houseAdServerUrl;
        mAppId = appId;
        mDeviceID = deviceID;
        mVersion = version;
        //初始化SharedPreferences
        mSharedPreferences = mActivity.getSharedPreferences(preferenceFileKey, Context.MODE_PRIVATE);
        // One editor is shared by all worker threads, and each change is followed by apply().
        mSharedPreferencesEdit = mSharedPreferences.edit();
    }

    private void PostFromString(String eventData)
    {
        final OkHttpClient client = new OkHttpClient();
        new Thread(new Runnable() {
            @Override
            public void run() {
                cacheLock.lock();
                String cacheEventData = mSharedPreferences.getString(dataCollectKey, "");
                String tempCacheEventData = mSharedPreferences.getString(tempDataCollectKey, "");
                BriviBexLog.Debug(TAG, "eventData: " + eventData);
                if (isSending) {//正在数据传输过程中，直接缓存上报数据
                    // For example, temp "B" plus new "C" becomes "B@##@C"; the event then waits
                    // for the next send that finds isSending false.
                    if(!TextUtils.isEmpty(tempCacheEventData))
                    {
                        tempCacheEventData += splitStr + eventData;
                    }
                    else
                    {
                        tempCacheEventData = eventData;
                    }
                    mSharedPreferencesEdit.putString(tempDataCollectKey, tempCacheEventData);
                    mSharedPreferencesEdit.apply();
                    cacheLock.unlock();
                }
                else
                {
                    // For example, cache "A" and temp "B" merge to "A@##@B" and the temp key is
                    // removed, all before the lock is released.
                    if(!TextUtils.isEmpty(tempCacheEventData))
                    {
                        //把之前缓存的正数数据也加到列表中
                        if(!TextUtils.isEmpty(cacheEventData))
                        {
                            cacheEventData += splitStr + tempCacheEventData;
                        }
                        else
                        {
                            cacheEventData = tempCacheEventData;
                        }
                        mSharedPreferencesEdit.putString(dataCollectKey, cacheEventData);
                        mSharedPreferencesEdit.remove(tempDataCollectKey);
                        mSharedPreferencesEdit.apply();
                        BriviBexLog.Debug(TAG, "tempCacheEventData: " + mSharedPreferences.getString(dataCollectKey, ""));
                    }
                    try {
                        // Set before unlocking so that a concurrent event sees the send in
                        // progress and goes to the temp cache.
                        isSending = true;
                        cacheLock.unlock();
                        //从本地把数据取出来，放到需要传输的数据列表中
                        List<String> eventList = new ArrayList<>();
                        if(!TextUtils.isEmpty(cacheEventData))
                        {
                            // The -1 limit keeps empty trailing pieces, so the batch matches the
                            // stored string piece for piece. Continuing the example with new event
                            // "C", the list is [A, B, C] and cacheEventData becomes "A@##@B@##@C".
                            String[] eventArray = cacheEventData.split(splitStr, -1);
                            eventList.addAll(Arrays.asList(eventArray));
                            cacheEventData += splitStr + eventData;
                        }
                        else
                        {
                            cacheEventData = eventData;
                        }
                        eventList.add(eventData);
                        BriviBexLog.Debug(TAG, "eventList:" + eventList.toString());
                        //设置打包后的protobuf数据
                        RequestBody body = CreateRequestBody(eventList);
                        //通过URL Builder上传protobuf
                        Request request = new Request.Builder()
                                .url(mDataCollectServerUrl)
                                .post(body)
                                .build();
                        Response response = client.newCall(request).execute();
                        boolean isSuccessful = response.isSuccessful();
                        BriviBexLog.Debug(TAG, "isSuccessful: " + isSuccessful);
                        //如果失败，把这次数据加到本地缓存中
                        if (!isSuccessful) {
                            BriviBexLog.Debug(TAG, response.toString());
                            response.close();
                            // The new event is saved along with the cached ones so it is retried,
                            // and isSending is cleared only after the cache is written.
                            mSharedPreferencesEdit.putString(dataCollectKey, cacheEventData);
                            mSharedPreferencesEdit.apply();
                            isSending = false;
                        } else {
                            //收到服务器返回，如果为success，更新本地缓存
                            DataCollectMessage.Response dataCollectResponse = DataCollectMessage.Response.parseFrom(response.body().bytes());
                            if (dataCollectResponse != null) {
                                BriviBexLog.Debug(TAG, "Response:" + dataCollectResponse.getError());
                                // Only error code 1 means the server stored the batch; any other
                                // code keeps it for the next send.
                                if(dataCollectResponse.getError() == 1)//后台返回，已经成功写入上报数据，直接取消缓存
                                {
                                    mSharedPreferencesEdit.remove(dataCollectKey);
                                    mSharedPreferencesEdit.apply();
                                }
                                else
                                {
                                    //服务器上报异常，这里缓存本地处理
                                    mSharedPreferencesEdit.putString(dataCollectKey, cacheEventData);
                                    mSharedPreferencesEdit.apply();
                                }
                            }
                            isSending = false;
                        }
                    } catch (Exception e) {
                        //异常信息，这里上传不成功，缓存本地处理
                        mSharedPreferencesEdit.putString(dataCollectKey, cacheEventData);
                        mSharedPreferencesEdit.apply();
                        BriviBexLog.Debug(TAG, "Exception:" + e.getMessage());
                        isSending = false;
                    }

                }
            }
        }).start();
    }

    private RequestBody CreateRequestBody(List<String> data)
    {
        List<DataCollectMessage.Log> list = new ArrayList<>();
        for (int i=0;i<data.size();i++)
        {
            // One Log per string in list order, so cached events come before the new one.
            list.add(DataCollectMessage.Log.newBuilder().setData(data.get(i)).build());
        }
        DataCollectMessage.Request dataRequest = DataCollectMessage.Request.newBuilder()
                .setAppId(mAppId)
                .setDeviceId(mDeviceID)
                .setVersion(mVersion)
                .addAllLogs(list)
                .build();
        // Sent as raw protobuf bytes, not JSON.
        return RequestBody .create(MediaType.get("application/octet-stream"), dataRequest.toByteArray());
    }

    public void SendEvent(String eventID, String eventValue)
    {
        //获取系统时间
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        // Timestamps always use GMT+08 regardless of the device zone, so events from every device
        // share one clock.
        formatter.setTimeZone(TimeZone.getTimeZone("GMT+08"));
        String currentTime = formatter.format(new Date());
        //组装事件数据
        Map<String, String> eventHashMap = new HashMap<>();
        eventHashMap.put("eventId", eventID);
        // eventValue is already a JSON string, so it is nested as a string inside this object.
        eventHashMap.put("eventValue", eventValue);
        eventHashMap.put("eventTime", currentTime);
        //上传事件数据到服务器
        PostFromString(new JSONObject(eventHashMap).toString());
    }

    public void SendUMEvent(String eventId, String eventValue)
    {
        // Goes straight to MobclickAgent and is neither cached nor sent to the collection server.
        MobclickAgent.onEvent(mActivity, eventId, eventValue);
    }

    /**
     * Same as the two-argument SendEvent but without an eventValue key.
     */
    public void SendEvent(String eventID)
    {
        //获取系统时间
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        formatter.setTimeZone(TimeZone.getTimeZone("GMT+08"));
        String currentTime = formatter.format(new Date());
        //组装事件数据
        Map<String, String> eventHashMap = new HashMap<>();
        eventHashMap.put("eventId", eventID);
        eventHashMap.put("eventTime", currentTime);
        //上传事件数据到服务器
        PostFromString(new JSONObject(eventHashMap).toString());
    }
}
