/*
 * Queries one order from the payment service's HTTP API and builds the unsigned order string. Each
 * query method picks the develop or release root from the debug flag and signs app_key and
 * order_id, with an RSA private key or an MD5 secret. It sends a GET with app_key and sign in the
 * query string and reads the whole body. It then re-serializes the body's data object with Jackson
 * and checks it with RSASignatureTool.validateDrasarexSign and Constants.DRASAREX_PUBLIC_KEY,
 * returning that JSON on success and null otherwise. generateOrderInfoString spells out by hand
 * the sorted key=value text that the signOrderInfo methods sign.
 */
package cn.drasarex.server;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.type.TypeReference;

public class OrderTool
{
    
    /**
     * API root used when debug is true.
     */
    private static String apiRootDevelop = "http://engine.qa.drasarex.cn:18000/v1";
    
    /**
     * API root used when debug is false; same text as Constants.DRASAREX_API_ROOT.
     */
    private static String apiRootRelease = "http://api.drasarex.cn/v1";
    
    /**
     * 根据mixpay订单ID查询订单,采用RSA签名算法
     * @param appKey           申请的APP唯一标识
     * @param drasarexOrderId    订单的mixpay订单ID
     * @param privateKey       申请的RSA私钥
     * @param debug            是否为开发环境,true为开发环境,false为正式环境
     * @return                 签名验证通过时返回订单详情字符串,否则返回null
     */
    public static String queryOrderByRSASign(String appKey, Long drasarexOrderId, String privateKey, boolean debug)
    {
        // Stays empty if the request fails, in which case the JSON parse below throws and the
        // method returns null.
        String result = "";
        StringBuffer stringBuffer = new StringBuffer();
        // The final URL has the form root/order/query/{id}?app_key={appKey}&sign={encoded sign}.
        stringBuffer.append(debug ? apiRootDevelop : apiRootRelease).append("/order/query/");
        
        // Only these two entries are signed; with appKey k and id 42 the signed text is
        // app_key=k&order_id=42, although order_id travels in the path rather than the query
        // string.
        HashMap<String, String> queryParams = new HashMap<String, String>();
        queryParams.put("app_key", appKey);
        // This runs outside the try blocks, so a null drasarexOrderId throws NullPointerException
        // to the caller instead of returning null.
        queryParams.put("order_id", drasarexOrderId.toString());
        URL url;
        HttpURLConnection conn;
        
        try
        {  
            String sign = RSASignatureTool.sign(queryParams, privateKey);
            stringBuffer.append(drasarexOrderId.toString() + "?");
            // Only the signature is URL-encoded; appKey is inserted as-is.
            stringBuffer.append("app_key=" + appKey + "&");
            stringBuffer.append("sign=" + URLEncoder.encode(sign, "utf-8"));
        
            url = new URL(stringBuffer.toString());
            conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("GET");
            // For an HTTP error status getInputStream throws IOException, so no error body is
            // read; the body is decoded with the platform default charset.
            BufferedReader rd = new BufferedReader(new InputStreamReader(conn.getInputStream()));
            String line;
            while ((line = rd.readLine()) != null)
            {
                // Line breaks are dropped, so a body spread over two lines arrives as one string.
                result = result + line;
            }
            rd.close();

            System.out.print("原始数据: " + result);
        }
        catch (IOException e)
        {
            // Failures are only printed; execution still falls through to the parse below.
            e.printStackTrace();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        Map<String, Object> map = new HashMap<String, Object>();
        ObjectMapper mapper = new ObjectMapper(); 
        // The response is checked with the service's RSA public key, excluding sign, sign_type and
        // pay_type, the same three names validateDrasarexSign always excludes on its own.
        try
        {
            // The top-level body must be a JSON object; only its data member is checked and
            // returned.
            map = mapper.readValue(result, new TypeReference<HashMap<String,Object>>(){});
            // data is re-serialized rather than cut out of the raw text, so the returned string is
            // Jackson's output; a missing data member becomes the text null, which validation
            // rejects.
            String jsonOrderString = mapper.writeValueAsString(map.get("data"));
            
            //验证Mixpay服务器返回结果签名的正确性
            if(RSASignatureTool.validateDrasarexSign(jsonOrderString, 
                                          Constants.DRASAREX_PUBLIC_KEY, 
                                          new String[]{"sign", "sign_type", "pay_type"}) == true)
            {
                System.out.println("验证签名成功");
                return jsonOrderString;
            }
            else 
            {
                System.out.println("验证签名失败");
            }
        }
        catch (Exception e)
        {
            System.out.println("解析数据异常");
            e.printStackTrace();
        }

        // Reached on a failed signature check or any parse error; the caller gets the same null
        // for both.
        return null;
    }
    
    /**
     * 根据mixpay订单ID查询订单,采用MD5签名算法
     * @param appKey           申请的APP唯一标识
     * @param drasarexOrderId    订单的mixpay订单ID
     * @param secretKey        申请的秘钥
     * @param debug            是否为开发环境,true为开发环境,false为正式环境
     * @return                 签名验证通过时返回订单详情字符串,否则返回null
     */
    public static String queryOrderByMD5Sign(String appKey, Long drasarexOrderId, String secretKey, boolean debug)
    {
        String result = "";
        StringBuffer stringBuffer = new StringBuffer();
        stringBuffer.append(debug ? apiRootDevelop : apiRootRelease).append("/order/query/");
        
        HashMap<String, String> queryParams = new HashMap<String, String>();
        queryParams.put("app_key", appKey);
        queryParams.put("order_id", drasarexOrderId.toString());
        URL url;
        HttpURLConnection conn;
        
        try
        {  
            // Same request as queryOrderByRSASign, except that the two parameters are hashed by
            // MD5SignatureTool.sign; with appKey k, id 42 and secret s the hashed text is
            // app_key=k&order_id=42s.
            String sign = MD5SignatureTool.sign(queryParams, secretKey);
            stringBuffer.append(drasarexOrderId.toString() + "?");
            stringBuffer.append("app_key=" + appKey + "&");
            stringBuffer.append("sign=" + URLEncoder.encode(sign, "utf-8"));
        
            url = new URL(stringBuffer.toString());
            conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("GET");
            BufferedReader rd = new BufferedReader(new InputStreamReader(conn.getInputStream()));
            String line;
            while ((line = rd.readLine()) != null)
            {
                result = result + line;
            }
            rd.close();

            System.out.print("原始数据: " + result);
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        Map<String, Object> map = new HashMap<String, Object>();
        ObjectMapper mapper = new ObjectMapper(); 
        // Even on this MD5 path the response is verified with RSA and the service public key, not
        // with the secret key.
        try
        {
            map = mapper.readValue(result, new TypeReference<HashMap<String,Object>>(){});
            String jsonOrderString = mapper.writeValueAsString(map.get("data"));
                
            //验证Mixpay服务器返回结果签名的正确性
            if(RSASignatureTool.validateDrasarexSign(jsonOrderString, 
                                                   Constants.DRASAREX_PUBLIC_KEY, 
                                                   new String[]{"sign", "sign_type", "pay_type"}) == true)
            {
                System.out.println("验证签名成功");
                return jsonOrderString;
            }
            else 
            {
                System.out.println("验证签名失败");
            }
        }
        catch (Exception e)
        {
            System.out.println("解析数据异常");
            e.printStackTrace();
        }

        // Null means the request, the parse or the signature check failed.
        return null;
    }

    
    /**
     * 生成订单字符串
     * @param amount            订单金额，单位为分
     * @param appKey            app在mixpay平台的唯一标识
     * @param extData           扩展数据
     * @param appOrderId        由游戏平台生成的游戏订单号
     * @param notifyUrl         支付成功后mixpay服务器通知游戏的URL
     * @param orderDesc         订单描述
     * @param orderTitle        订单标题
     * @param productDesc       商品描述
     * @param productId         商品ID
     * @param productName       商品名称
     * @param appUserId         app平台内部的用户唯一标识
     * @return 待签名字符串
     */
    public static String generateOrderInfoString(int amount, 
                                                 String appKey, 
                                                 String extData, 
                                                 String appOrderId, 
                                                 String notifyUrl, 
                                                 String orderDesc, 
                                                 String orderTitle, 
                                                 String productDesc, 
                                                 String productId, 
                                                 String productName, 
                                                 String appUserId)
    {
        //检查关键参数
        if(appKey == null || appKey.length() == 0)
        {
            // A null or empty appKey or appOrderId yields null; amount and appUserId are not
            // checked.
            return null;
        }
        
        if(appOrderId == null || appOrderId.length() == 0)
        {
            return null;
        }
        
        // Fields are written in the same sorted key order that sign produces, and values are not
        // URL-encoded, so an & or = inside a value appears literally. appUserId is appended with
        // +, so a null one appears as the text null, whereas sign writes an empty value for null.
        try
        {
            //拼装待签名字段
            StringBuffer stringBuffer = new StringBuffer();
            //拼装订单金额
            stringBuffer.append("amount=").append(amount + "&");
            //拼装appkey
            stringBuffer.append("app_key=").append(appKey + "&");
            //拼装扩展数据
            if(extData != null && extData.length() > 0)
            {
                stringBuffer.append("ext_data=").append(extData + "&");
            }
            else 
            {
                // An absent optional field still contributes its key with an empty value, e.g.
                // ext_data=&.
                stringBuffer.append("ext_data=&");
            }
            //拼装商户订单号
            stringBuffer.append("merchant_order_id=").append(appOrderId + "&");
            //拼装用户ID
            stringBuffer.append("merchant_user_id=").append(appUserId + "&");
            //拼装回调地址
            if(notifyUrl != null && notifyUrl.length() > 0)
            {
                stringBuffer.append("notify_url=").append(notifyUrl + "&");
            }
            else 
            {
                stringBuffer.append("notify_url=&");
            }
            //拼装订单描述
            if(orderDesc != null && orderDesc.length() > 0)
            {
                stringBuffer.append("order_desc=").append(orderDesc + "&");
            }
            else 
            {
                stringBuffer.append("order_desc=&");
            }
            //拼装订单标题
            if(orderTitle != null && orderTitle.length() > 0)
            {
                stringBuffer.append("order_title=").append(orderTitle + "&");
            }
            else 
            {
                stringBuffer.append("order_title=&");
            }
            //拼装商品描述
            if(productDesc != null && productDesc.length() > 0)
            {
                stringBuffer.append("product_desc=").append(productDesc + "&");
            }
            else 
            {
                stringBuffer.append("product_desc=&");
            }
            //拼装商品id
            if(productId != null && productId.length() > 0)
            {
                stringBuffer.append("product_id=").append(productId + "&");
            }
            else 
            {
                stringBuffer.append("product_id=&");
            }
            //拼装商品名字
            if(productName != null && productName.length() > 0)
            {
                // product_name comes last, so no ampersand follows it.
                stringBuffer.append("product_name=").append(productName);
            }
            else 
            {
                stringBuffer.append("product_name=");
            }
            
            // Example: amount 100, appKey k, appOrderId o, appUserId u and every optional field
            // null give
            // amount=100&app_key=k&ext_data=&merchant_order_id=o&merchant_user_id=u&notify_url=&order_desc=&order_title=&product_desc=&product_id=&product_name=.
            return stringBuffer.toString();
        }
        catch(Exception exception)
        {
            System.out.println(exception.toString());
            // Any exception during building is printed and turned into null.
            return null;
        }
    }

}
