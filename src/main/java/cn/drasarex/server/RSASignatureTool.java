/*
 * Signs order parameters with an RSA private key and verifies signed JSON from the payment service
 * with its public key. signOrderInfo fills the same eleven-key map as
 * MD5SignatureTool.signOrderInfo and passes it to sign, which sorts the keys, joins them as
 * key=value pairs with & and signs that text with SignatureUtils.sign. validateDrasarexSign parses
 * a JSON object, drops excluded keys, sorts the rest and URL-decodes each value. It rebuilds the
 * same key=value form and hands it, with the URL-decoded sign field, to SignatureUtils.doCheck.
 * OrderTool uses sign for its requests and validateDrasarexSign for every response.
 */
package cn.drasarex.server;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.type.TypeReference;

public class RSASignatureTool
{
    /**
     * 使用RSA对要发送给SDK客户端关键参数进行签名
     * @param amount          订单金额，单位为分 not null
     * @param appKey          app在mixpay平台的唯一标识 not null
     * @param extData         扩展数据 null(ignore)
     * @param appOrderId      由游戏平台生成的游戏订单号 not null 
     * @param notifyUrl       支付成功后mixpay服务器通知游戏的URL null(ignore)
     * @param orderDesc       订单描述 null(ignore)
     * @param orderTitle      订单标题 null(ignore)
     * @param productDesc     商品描述 null(ignore)
     * @param productId       商品ID null(ignore)
     * @param productName     商品名称 null(ignore)
     * @param appUserId       app平台内部的用户唯一标识 not null
     * @param privateKey      商户应用的私钥
     * @return                订单信息的RSA签名
     */
    public static String signOrderInfo(int amount,             
                                       String appKey,          
                                       String extData,         
                                       String appOrderId,      
                                       String notifyUrl,       
                                       String orderDesc,       
                                       String orderTitle,      
                                       String productDesc,     
                                       String productId,       
                                       String productName,     
                                       String appUserId,       
                                       String privateKey)       
    {
        // Optional fields are stored as empty strings instead of being left out, so all eleven
        // keys appear in the signed text.
        HashMap<String, String> params = new HashMap<String, String>();
        
        params.put("amount", amount + "");
        // appKey, appOrderId and appUserId are stored unchecked; sign writes a null one as an
        // empty value.
        params.put("app_key", appKey);
        
        if(extData != null && extData.length() > 0)
        {
            params.put("ext_data", extData);
        }
        else 
        {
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

        return RSASignatureTool.sign(params, privateKey);
    }
    
    public static String sign(HashMap<String, String> params,
                              String privateKey)
    {
        String[] paramsArray = params.keySet().toArray(new String[params.keySet().size()]);
        StringBuffer stringBuffer = new StringBuffer();
        // Sorting fixes the order independently of HashMap iteration, e.g. amount, app_key,
        // ext_data, merchant_order_id and so on.
        Arrays.sort(paramsArray);
        
        //字段名字从小到达排序拼装成字符串
        for (int i = 0, iMax = paramsArray.length; i < iMax; i++) 
        {
            String key = paramsArray[i];
            stringBuffer.append(key).append("=");
            
            String value = params.get(key);
            stringBuffer.append(value == null ? "" : value);
            
            // Pairs are separated by &, with none at the end.
            if(i + 1 < iMax)
            {
                stringBuffer.append("&");
            }
        }
        System.out.println("待签名串:" + stringBuffer.toString());
        // The signed text is exactly the printed string; unlike the MD5 variant, nothing is
        // appended.
        String sign = SignatureUtils.sign(stringBuffer.toString(), privateKey);
        System.out.println("RSA签名结果:" + sign);

        return sign;
    }
    
    
    public static boolean validateDrasarexSign(String jsonString, String publicKey, String[] excludeParamsArray)
    {
        // A null JSON string or key fails without parsing; a null exclusion array is allowed.
        if(jsonString == null || publicKey == null)
        {
            return false;
        }
        
        StringBuffer stringBuffer = new StringBuffer();
        Map<String, Object> map = new HashMap<String, Object>();
        ObjectMapper mapper = new ObjectMapper(); 
        // Used only as a set: the "yes" values are never read, only whether a key is present.
        HashMap<String, String> excludeParamsMap = new HashMap<String, String>();
        
        //所有需要排除的字段
        if(excludeParamsArray != null && excludeParamsArray.length > 0)
        {
            for (int i = 0, iMax = excludeParamsArray.length; i < iMax; i++) 
            {
                excludeParamsMap.put(excludeParamsArray[i], "yes");
            }
        }
        //默认排除的字段
        excludeParamsMap.put("sign", "yes");
        // These three keys are excluded on every call, whatever the caller passes.
        excludeParamsMap.put("sign_type", "yes");
        excludeParamsMap.put("pay_type", "yes");
        
        try
        {
            // Any parse failure or non-object input ends in the catch below and a false result.
            map = mapper.readValue(jsonString, new TypeReference<HashMap<String,Object>>(){});
            String[] paramsArray = map.keySet().toArray(new String[map.keySet().size()]);
            System.out.println(Arrays.toString(paramsArray));
            Arrays.sort(paramsArray);
            // The sign member must be a string; if it is missing or not a string, the decode or
            // the cast throws and the method returns false. Decoding turns %xx escapes back into
            // characters and + into a space.
            String sign = URLDecoder.decode((String)map.get("sign"), "utf-8");
            //所有需要的字段
            ArrayList<String> signParamsArray = new ArrayList<String>();
            
            // Filtering after the sort keeps the remaining keys in ascending order.
            for (int i = 0, iMax = paramsArray.length; i < iMax; i++) 
            {
                String key = paramsArray[i];
                //将排除了不需要的字段添加进来
                if(excludeParamsMap.get(key) == null)
                {
                    signParamsArray.add(key);
                }
            }

            //字段名字从小到达排序拼装成字符串
            for (int i = 0, iMax = signParamsArray.size(); i < iMax; i++) 
            {
                String key = signParamsArray.get(i);
                // A JSON null value makes value.getClass() throw, so such a response fails
                // validation.
                Object value = map.get(key);
                System.out.println(key + ":" + value.getClass().getName() + ":" + value);
                String strValue = "";
                // Nested JSON objects, which Jackson maps to LinkedHashMap, are written back as
                // compact JSON; numbers, booleans and arrays use toString, e.g. 100 gives 100 and
                // [1,2] gives [1, 2].
                if(value.getClass().getName().equals("java.util.LinkedHashMap"))
                {
                    strValue = URLDecoder.decode(mapper.writeValueAsString(value), "utf-8");
                }
                else 
                {
                    // Every value is URL-decoded before the check; a stray % not followed by two
                    // hex digits throws, which also yields false.
                    strValue = URLDecoder.decode(value.toString(), "utf-8");
                }
                
                // Example: {"amount":100,"app_key":"k","sign":"x"} builds amount=100&app_key=k,
                // since sign is excluded.
                stringBuffer.append(key).append("=").append(strValue);
                
                if(i + 1 < iMax)
                {
                    stringBuffer.append("&");
                }
            }
            System.out.println("签名串: " + stringBuffer.toString());
            System.out.println("mixpay签名: " + sign);
            
            // Returns the result of SignatureUtils.doCheck on the rebuilt text, the decoded
            // signature and the public key.
            return SignatureUtils.doCheck(stringBuffer.toString(), sign, publicKey);
        }
        catch (Exception e)
        {
            e.printStackTrace();
            
            return false;
        }
    }
}
