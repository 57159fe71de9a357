/*
 * Reaches Youzan coupon and customer APIs through a relay servlet on the EPB AP server rather than
 * calling Youzan directly. Each public request method derives the servlet URL from the SOAP
 * endpoint URL and posts a JSON body holding an apiType and the Youzan credentials. It logs that
 * body with the client secret masked and turns the reply into a result map keyed by msgId and msg.
 * msgId is "OK" on success, "200" when HTTP succeeded but the service reported failure, and "FAIL"
 * for other HTTP statuses or any exception. Each call creates its own HTTP client and closes it in
 * finally.
 */
package com.bririren.epbcrm.youzan;

import com.bririren.epbcrm.utl.CLog;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class YouzanApi {

    /**
     * Keys and values used in the result maps; the methods below write the same strings as
     * literals.
     */
    public static final String MSG_ID = "msgId";
    public static final String MSG = "msg";
    
    public static final String OK = "OK";
    public static final String FAIL = "FAIL";

    public static final String EMPTY = "";
    public static final String PM_ID_YOUZAN = "YZQ";
    
    /**
     * Looks up one coupon by couponNo. On success the map also carries id (from data.code), value
     * as a BigDecimal, coupon_group_id, discount and preferential_type, each defaulting to 0 when
     * the field is absent.
     */
    public static Map<String,Object> queryCoupon(
        String epbApUrl
        , String basicUrl
        , String clientId
        , String clientSecret
        , String grantId
        , String posNO
        , String couponNo
        , String userId
    ) {
        Map<String,Object> returnMap = new HashMap<>();
        CloseableHttpClient closeableHttpClient = null;
        CloseableHttpResponse httpResponse = null;
        try {
            closeableHttpClient = HttpClients.createDefault();
            // Swaps the SOAP endpoint suffix for the servlet, so .../app/EPB_AP?wsdl becomes
            // .../app/OtherServlet?method=youzanapi; a URL without that suffix is used unchanged.
            String callUrl = epbApUrl.replace("EPB_AP?wsdl", "OtherServlet?method=youzanapi");
            CLog.fLogToFile(CLog.FILE_YOUZAN, "callUrl:" + callUrl);
            CLog.fLogToFile(CLog.FILE_YOUZAN, "action:queryCoupon");
            HttpPost httpPost = new HttpPost(callUrl);
            httpPost.addHeader("Content-Type", "application/json;charset=UTF-8");
            JSONObject requestJSONObject = new JSONObject();
            requestJSONObject.put("apiType", "queryCoupon");
            requestJSONObject.put("basicUrl", basicUrl);
            requestJSONObject.put("clientId", clientId);
            requestJSONObject.put("clientSecret", clientSecret);
            requestJSONObject.put("grantId", grantId);
            requestJSONObject.put("couponNo", couponNo);
            String requestJson = requestJSONObject.toString();
            // Re-parses the serialized text into a separate object, so masking the secret for the
            // log leaves the body that is actually sent untouched.
            JSONObject logJSONObject = new JSONObject(requestJson);
            logJSONObject.put("clientSecret", "***");
            CLog.fLogToFile(CLog.FILE_YOUZAN, "requestJson:" + logJSONObject.toString());
            StringEntity entity = new StringEntity(requestJson, "UTF-8");
            httpPost.setEntity(entity);
            httpResponse = closeableHttpClient.execute(httpPost);
            int statusCode = httpResponse.getStatusLine().getStatusCode();
            String response = "";
            HttpEntity entityResponse = httpResponse.getEntity();
            // With no entity the body stays empty, and new JSONObject("") below then throws, which
            // ends in the FAIL branch of the catch.
            if(entityResponse != null) {
                response =  EntityUtils.toString(entityResponse);
                CLog.fLogToFile(CLog.FILE_YOUZAN, response);
            }
            CLog.fLogToFile(CLog.FILE_YOUZAN, "statusCode:" + statusCode);
            if(statusCode==200) {
                JSONObject responseJson = new JSONObject(response);
                // Both a code of 200 and success true are required; optInt accepts either a
                // numeric 200 or the string "200".
                if(200 == responseJson.optInt("code")&&responseJson.optBoolean("success")) {
                    // A missing data object throws a JSONException, and a missing coupon object
                    // makes the next reads throw a NullPointerException; the catch returns either
                    // one as FAIL with the exception message.
                    JSONObject dataJSONObject = responseJson.getJSONObject("data");
                    String id = dataJSONObject.optString("code", "");
                    JSONObject couponJSONObject =  dataJSONObject.optJSONObject("coupon");
                    long coupon_group_id = couponJSONObject.optLong("group_id", 0l);
                    int discount = couponJSONObject.optInt("discount", 0);
                    int preferential_type = couponJSONObject.optInt("preferential_type", 0);
                    // Parsed from its string form, so "12.50" stays exactly 12.50; a non-numeric
                    // value throws NumberFormatException and ends as FAIL.
                    BigDecimal value = new BigDecimal(couponJSONObject.optString("value", "0"));
                    CLog.fLogToFile(CLog.FILE_YOUZAN, "return OK");
                    returnMap.put("msgId", "OK");
                    returnMap.put("id", id);
                    returnMap.put("value", value);
                    returnMap.put("coupon_group_id", coupon_group_id);
                    returnMap.put("discount", discount);
                    returnMap.put("preferential_type", preferential_type);
                    return returnMap;
                } else {
                    CLog.fLogToFile(CLog.FILE_YOUZAN, "return Fail:"+statusCode);
                    // Only reachable when statusCode is 200, so msgId is always "200" here, with
                    // the service's message text in msg.
                    returnMap.put("msgId", statusCode+"");
                    returnMap.put("msg", responseJson.optString("message"));
                    return returnMap;
                }
            } else {
                // Caps the error text at 2000 characters: a 5000-character error page keeps only
                // its first 2000.
                if(response.length()>2000) {
                    response = response.substring(0, 2000);
                }
                returnMap.put("msgId", "FAIL");
                returnMap.put("msg", response);
                return returnMap;
            }
        } catch(Throwable ex) {
            CLog.fLogToFile(CLog.FILE_YOUZAN, "Failed to queryCoupon:" + ex);
            returnMap.put("msgId", "FAIL");
            returnMap.put("msg", ex.getMessage());
            return returnMap;
        } finally {
            // Runs after the return in the try or catch has built its map, so the client is closed
            // on every path.
            realseCloseableHttpClient(closeableHttpClient);
        }
    }

    /**
     * Clears off (redeems) a coupon through the EPB AP servlet.
     */
    public static Map<String,Object> clearOffCoupon(
        String epbApUrl
        , String basicUrl
        , String clientId
        , String clientSecret
        , String grantId
        , String posNO
        , String docId
        , String couponNo
        , String userId
    ) {
        // Sends the same credential fields as queryCoupon with apiType clearOffCoupon; on success
        // the map holds only msgId "OK".
        Map<String,Object> returnMap = new HashMap<String,Object>();
        CloseableHttpClient closeableHttpClient = null;
        CloseableHttpResponse httpResponse = null;
        try {
            closeableHttpClient = HttpClients.createDefault();
            String callUrl = epbApUrl.replace("EPB_AP?wsdl", "OtherServlet?method=youzanapi");
            CLog.fLogToFile(CLog.FILE_YOUZAN, "callUrl:" + callUrl);
            CLog.fLogToFile(CLog.FILE_YOUZAN, "action:clearOffCoupon");
            HttpPost httpPost = new HttpPost(callUrl);
            httpPost.addHeader("Content-Type", "application/json;charset=UTF-8");
            JSONObject requestJSONObject = new JSONObject();
            requestJSONObject.put("apiType", "clearOffCoupon");
            requestJSONObject.put("basicUrl", basicUrl);
            requestJSONObject.put("clientId", clientId);
            requestJSONObject.put("clientSecret", clientSecret);
            requestJSONObject.put("grantId", grantId);
            requestJSONObject.put("couponNo", couponNo);
            String requestJson = requestJSONObject.toString();
            JSONObject logJSONObject = new JSONObject(requestJson);
            logJSONObject.put("clientSecret", "***");
            CLog.fLogToFile(CLog.FILE_YOUZAN, "requestJson:" + logJSONObject.toString());
            StringEntity entity = new StringEntity(requestJson, "UTF-8");
            httpPost.setEntity(entity);
            httpResponse = closeableHttpClient.execute(httpPost);
            int statusCode = httpResponse.getStatusLine().getStatusCode();
            String response = "";
            HttpEntity entityResponse = httpResponse.getEntity();
            if(entityResponse != null) {
                response =  EntityUtils.toString(entityResponse);
                CLog.fLogToFile(CLog.FILE_YOUZAN, response);
            }
            
            if(statusCode==200) {
                JSONObject responseJson = new JSONObject(response);
                // Compares code as text; org.json's optString turns a numeric 200 into "200", so
                // both numeric and string codes match.
                if("200".equals(responseJson.optString("code"))&&responseJson.optBoolean("success")) {
                    returnMap.put("msgId", "OK");
                    return returnMap;
                } else {
                    returnMap.put("msgId", statusCode+"");
                    returnMap.put("msg", responseJson.optString("message"));
                    return returnMap;
                }
            } else {
                if(response.length()>2000) {
                    response = response.substring(0, 2000);
                }
                returnMap.put("msgId", "FAIL");
                returnMap.put("msg", response);
                return returnMap;
            }
        } catch(Throwable ex) {
            returnMap.put("msgId", "FAIL");
            returnMap.put("msg", ex.getMessage());
            return returnMap;
        } finally {
            realseCloseableHttpClient(closeableHttpClient);
        }
    }
    
    /**
     * Requests one page of customers in a time window. Paging and time values are passed through
     * as strings without checks, and the servlet receives them under the same names.
     */
    public static Map<String,Object> getCustomer(
        String epbApUrl
        , String basicUrl
        , String clientId
        , String clientSecret
        , String grantId
        , String pageNo
        , String pageSize
        , String lBeginTime
        , String lEndTime
    ) {
        Map<String,Object> returnMap = new HashMap<String,Object>();
        CloseableHttpClient closeableHttpClient = null;
        CloseableHttpResponse httpResponse = null;
        try {
            closeableHttpClient = HttpClients.createDefault();
            String callUrl = epbApUrl.replace("EPB_AP?wsdl", "OtherServlet?method=youzanapi");
            CLog.fLogToFile(CLog.FILE_YOUZAN, "callUrl:" + callUrl);
            CLog.fLogToFile(CLog.FILE_YOUZAN, "action:getCustomer");
            HttpPost httpPost = new HttpPost(callUrl);
            httpPost.addHeader("Content-Type", "application/json;charset=UTF-8");
            JSONObject requestJSONObject = new JSONObject();
            requestJSONObject.put("apiType", "getCustomer");
            requestJSONObject.put("basicUrl", basicUrl);
            requestJSONObject.put("clientId", clientId);
            requestJSONObject.put("clientSecret", clientSecret);
            requestJSONObject.put("grantId", grantId);
            requestJSONObject.put("pageNo", pageNo);
            requestJSONObject.put("pageSize", pageSize);
            requestJSONObject.put("lBeginTime", lBeginTime);
            requestJSONObject.put("lEndTime", lEndTime);
            String requestJson = requestJSONObject.toString();
            JSONObject logJSONObject = new JSONObject(requestJson);
            logJSONObject.put("clientSecret", "***");
            CLog.fLogToFile(CLog.FILE_YOUZAN, "requestJson:" + logJSONObject.toString());
            StringEntity entity = new StringEntity(requestJson, "UTF-8");
            httpPost.setEntity(entity);
            httpResponse = closeableHttpClient.execute(httpPost);
            int statusCode = httpResponse.getStatusLine().getStatusCode();
            String response = "";
            HttpEntity entityResponse = httpResponse.getEntity();
            if (entityResponse != null) {
                response =  EntityUtils.toString(entityResponse);
                CLog.fLogToFile(CLog.FILE_YOUZAN, response);
            }
            if(statusCode==200) {
                JSONObject responseJson = new JSONObject(response);
                if("200".equals(responseJson.optString("code"))&&responseJson.optBoolean("success")) {
                    // On success msg carries the whole raw response body, which the caller must
                    // parse itself.
                    returnMap.put("msgId", "OK");
                    returnMap.put("msg", response);
                    return returnMap;
                } else {
                    // As in the other methods, msgId is "200" here and msg holds the service's
                    // message.
                    returnMap.put("msgId", statusCode+"");
                    returnMap.put("msg", responseJson.optString("message"));
                    return returnMap;
                }
            } else {
                if(response.length()>2000) {
                    response = response.substring(0, 2000);
                }
                returnMap.put("msgId", "FAIL");
                returnMap.put("msg", response);
                return returnMap;
            }
        } catch(Throwable ex) {
            returnMap.put("msgId", "FAIL");
            returnMap.put("msg", ex.getMessage());
            return returnMap;
        } finally {
            realseCloseableHttpClient(closeableHttpClient);
        }
    }
    
    /**
     * Closes a response when it is non-null and ignores any error from closing.
     */
    public static void realseCloseableHttpResponse(CloseableHttpResponse response) {
        try {
            if(response!=null) {
                response.close();
                response = null;
            }
        } catch(Throwable e) {
            
        }
    }

    /**
     * Closes the client when it is non-null and ignores errors, so cleanup in a finally block
     * never replaces the result map being returned.
     */
    public static void realseCloseableHttpClient(CloseableHttpClient closeableHttpClient) {
        try {
            if(closeableHttpClient!=null) {
                closeableHttpClient.close();
                closeableHttpClient = null;
            }
        } catch(Throwable e) {
            
        }
    }

}
