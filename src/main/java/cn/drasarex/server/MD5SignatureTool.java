/*
 * Signs payment order fields with MD5 and a shared secret key. signOrderInfo puts all eleven order
 * fields into a map, writing empty strings for null or empty optional ones, and hands the map to
 * sign. sign sorts the keys, joins them as key=value pairs separated by &, appends the secret key
 * and hashes the result with SignatureUtils.getMD5. OrderTool.queryOrderByMD5Sign calls sign
 * directly with its own two-entry map. The class extends RSASignatureTool, and its static sign
 * hides the parent's, so unqualified calls here get the MD5 version.
 */
package cn.drasarex.server;

import java.util.Arrays;
import java.util.HashMap;

public class MD5SignatureTool extends RSASignatureTool
{
    /**
     * 使用MD5对要发送给SDK客户端关键参数进行签名
     */
    public static String signOrderInfo(int amount,              //订单金额，单位为分 not null
                                       String appKey,           //app在mixpay平台的唯一标识 not null
                                       String extData,          //扩展数据 null(ignore)
                                       String appOrderId,       //由游戏平台生成的游戏订单号 not null
                                       String notifyUrl,        //支付成功后mixpay服务器通知游戏的URL null(ignore)
                                       String orderDesc,        //订单描述 null(ignore)
                                       String orderTitle,       //订单标题 null(ignore)
                                       String productDesc,      //商品描述 null(ignore)
                                       String productId,        //商品ID null(ignore)
                                       String productName,      //商品名称 null(ignore)
                                       String appUserId,        //app平台内部的用户唯一标识 not null
                                       String secretKey)        //商户应用的秘钥
    {
        HashMap<String, String> params = new HashMap<String, String>();
        
        // The amount in cents is stored as its decimal text, e.g. 1999 becomes "1999"; there is no
        // range check, so zero or negative amounts are signed too.
        params.put("amount", amount + "");
        // app_key, merchant_order_id and merchant_user_id are stored unchecked; sign writes a null
        // one as an empty value.
        params.put("app_key", appKey);
        
        if(extData != null && extData.length() > 0)
        {
            params.put("ext_data", extData);
        }
        else 
        {
            // The key is kept with an empty value rather than left out, so the signed string still
            // contains ext_data=; every optional field below follows the same pattern.
            params.put("ext_data", "");
        }
        
        params.put("merchant_order_id", appOrderId);
        params.put("merchant_user_id", appUserId);
        
        if(notifyUrl != null && notifyUrl.length() > 0)
        {
            params.put("notify_url", notifyUrl);
        }
        else 
        {
            params.put("notify_url", "");
        }
        
        if(orderDesc != null && orderDesc.length() > 0)
        {
            params.put("order_desc", orderDesc);
        }
        else 
        {
            params.put("order_desc", "");
        }
        
        if(orderTitle != null && orderTitle.length() > 0)
        {
            params.put("order_title", orderTitle);
        }
        else 
        {
            params.put("order_title", "");
        }
        
        if(productDesc != null && productDesc.length() > 0)
        {
            params.put("product_desc", productDesc);
        }
        else 
        {
            params.put("product_desc", "");
        }
        
        if(productId != null && productId.length() > 0)
        {
            params.put("product_id", productId);
        }
        else 
        {
            params.put("product_id", "");
        }
        
        if(productName != null && productName.length() > 0)
        {
            params.put("product_name", productName);
        }   
        else 
        {
            params.put("product_name", "");
        }

        return sign(params, secretKey);
    }
    
    public static String sign(HashMap<String, String> params,
                              String secretKey)
    {
        String[] paramsArray = params.keySet().toArray(new String[params.keySet().size()]);
        StringBuffer stringBuffer = new StringBuffer();
        // Keys are sorted in String natural order (amount, app_key, ext_data, ...), which fixes
        // the field order regardless of HashMap iteration order.
        Arrays.sort(paramsArray);
        
        //字段名字从小到达排序拼装成字符串
        for (int i = 0, iMax = paramsArray.length; i < iMax; i++) 
        {
            String key = paramsArray[i];
            stringBuffer.append(key).append("=");
            
            String value = params.get(key);
            stringBuffer.append(value == null ? "" : value);
            
            // No trailing ampersand is written: for amount=100 and app_key=k the string is
            // amount=100&app_key=k.
            if(i + 1 < iMax)
            {
                stringBuffer.append("&");
            }
        }
        // 只打印不含密钥的部分
        System.out.println("待签名串:" + stringBuffer.toString());
        // 最后拼装上密钥
        stringBuffer.append(secretKey);
        // The secret is appended straight after the last value with no separator, so with secret s
        // the hashed text becomes amount=100&app_key=ks.
        String sign = SignatureUtils.getMD5(stringBuffer.toString());
        System.out.println("MD5签名结果:" + sign);

        return sign;
    }
}
