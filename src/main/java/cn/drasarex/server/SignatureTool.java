/*
 * Builds order strings and signatures for a payment flow, and checks signatures carried in a JSON
 * payload. All methods are static and share no state. signOrderInfo puts each order field into a
 * map, using empty strings for missing optional fields, and hands it to sign. sign sorts the keys,
 * joins them as key=value pairs and passes the result to SignatureUtils.sign. validateDrasarexSign
 * rebuilds the same kind of sorted string from the parsed JSON, skipping signature-related and
 * caller-excluded keys. It then passes that string to SignatureUtils.doCheck.
 */
package cn.drasarex.server;

import java.net.URLDecoder;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.type.TypeReference;

public class SignatureTool {

    // 格式化amount为"#0.00"格式
    public static String formatAmountString(double amount) {
        // DecimalFormat uses HALF_EVEN rounding and the default locale's symbols, with no
        // grouping: 5 gives "5.00", 1234.567 gives "1234.57", and 0.125 gives "0.12".
        DecimalFormat df = new DecimalFormat("#0.00");
        return df.format(amount);
    }

    /**
     * Builds the unsigned key=value string by hand, in alphabetical key order. This is the order
     * sign produces by sorting, so the same fields line up the same way.
     */
    public static String generateOrderInfoString(double amount, String appKey,
                                                 String extData, String appOrderId,
                                                 String notifyUrl, String orderDesc,
                                                 String orderTitle, String productDesc,
                                                 String productId, String productName, String appUserId) {
        // appKey and appOrderId are required; if either is null or empty, no string is built and
        // null is returned.
        if (null == appKey || appKey.length() == 0) {
            return null;
        }

        if (null == appOrderId || appOrderId.length() == 0) {
            return null;
        }

        try {
            StringBuffer raw = new StringBuffer();
            raw.append("amount=")
                    .append(formatAmountString(amount) + "&");

            raw.append("app_key=")
                    .append(appKey + "&");

            // Empty or null optional fields still emit their key with an empty value, so the key
            // set never changes, e.g. "ext_data=&".
            if (extData != null && extData.length() > 0) {
                raw.append("ext_data=")
                        .append(extData + "&");
            } else {
                raw.append("ext_data=&");
            }

            raw.append("merchant_order_id=")
                    .append(appOrderId + "&");

            raw.append("merchant_user_id=")
                    .append(appUserId +"&");

            if (notifyUrl != null && notifyUrl.length() > 0) {
                raw.append("notify_url=")
                        .append(notifyUrl + "&");
            } else {
                raw.append("notify_url=&");
            }

            if (orderDesc != null && orderDesc.length() > 0) {
                raw.append("order_desc=")
                        .append(orderDesc + "&");
            } else {
                raw.append("order_desc=&");
            }

            if (orderTitle != null && orderTitle.length() > 0) {
                raw.append("order_title=")
                        .append(orderTitle + "&");
            } else {
                raw.append("order_title=&");
            }

            if (productDesc != null && productDesc.length() > 0) {
                raw.append("product_desc=")
                        .append(productDesc +"&");
            } else {
                raw.append("product_desc=&");
            }

            if (productId != null && productId.length() > 0) {
                raw.append("product_id=")
                        .append(productId +"&");
            } else {
                raw.append("product_id=&");
            }

            // product_name is the last key alphabetically, so it takes no trailing "&".
            if (productName != null && productName.length() > 0) {
                raw.append("product_name=")
                        .append(productName);
            } else {
                raw.append("product_name=");
            }

            return raw.toString();
        } catch (Exception e) {
            // Any failure is printed to stdout and reported as a null result instead of being
            // thrown.
            System.out.println(e.toString());
            return null;
        }
    }


    /**
     * Fills a map rather than a string, because sign does the ordering itself. Unlike
     * generateOrderInfoString, there is no required-field check: a null appKey goes into the map
     * as null.
     */
    public static String signOrderInfo(double amount, String appKey,
                                       String extData, String appOrderId,
                                       String notifyUrl, String orderDesc,
                                       String orderTitle, String productDesc,
                                       String productId, String productName,
                                       String appUserId, String privateKey) {
        HashMap<String, String> params = new HashMap<String, String>();

        params.put("amount", formatAmountString(amount));

        params.put("app_key", appKey);

        if (extData != null && extData.length() > 0) {
            params.put("ext_data", extData);
        } else {
            params.put("ext_data", "");
        }

        params.put("merchant_order_id", appOrderId);

        params.put("merchant_user_id", appUserId);

        if (notifyUrl != null && notifyUrl.length() > 0) {
            params.put("notify_url", notifyUrl);
        } else {
            params.put("notify_url", "");
        }

        if (orderDesc != null && orderDesc.length() > 0) {
            params.put("order_desc", orderDesc);
        } else {
            params.put("order_desc", "");
        }

        if (orderTitle != null && orderTitle.length() > 0) {
            params.put("order_title", orderTitle);
        } else {
            params.put("order_title", "");
        }

        if (productDesc != null && productDesc.length() > 0) {
            params.put("product_desc", productDesc);
        } else {
            params.put("product_desc", "");
        }

        if (productId != null && productId.length() > 0) {
            params.put("product_id", productId);
        } else {
            params.put("product_id", "");
        }

        if (productName != null && productName.length() > 0) {
            params.put("product_name", productName);
        } else {
            params.put("product_name", "");
        }

        return sign(params, privateKey);
    }

    /**
     * Keys are sorted in natural String order and joined with "&". For example, {b=2, a=1} becomes
     * "a=1&b=2", and a null value is written as "key=". An empty map signs the empty string.
     */
    public static String sign(HashMap<String, String> params,
                              String privateKey) {
        String[] paramsArray = params.keySet().toArray(
                new String[params.keySet().size()]);
        StringBuffer stringBuffer = new StringBuffer();
        String value = "";
        String key = "";

        Arrays.sort(paramsArray);
        final int iMax = paramsArray.length;
        for (int i = 0; i < iMax; i++) {
            key = paramsArray[i];
            stringBuffer.append(key).append("=");
            value = params.get(key);
            stringBuffer.append(value == null ? "" : value);
            // The separator is added only between pairs, so the string never ends with "&".
            if (i + 1 < iMax) {
                stringBuffer.append("&");
            }
        }

        System.out.println("待签名串:" + stringBuffer.toString());

        String sign = SignatureUtils.sign(stringBuffer.toString(), privateKey);

        System.out.println("签名结果:" + sign);

        return sign;
    }

    public static boolean validateDrasarexSign(String jsonString, String publicKey, String[] excludeParamsArray) {
        if (jsonString == null || publicKey == null) {
            return false;
        }

        StringBuffer stringBuffer = new StringBuffer();
        Map<String, Object> map = new HashMap<String, Object>();


        ObjectMapper mapper = new ObjectMapper();
        Object v = "";
        HashMap<String, String> hm = new HashMap<String, String>();
        // 加入不参与签名的字段
        if (excludeParamsArray != null && excludeParamsArray.length > 0) {
            final int iMax = excludeParamsArray.length;
            for (int i = 0; i < iMax; i++) {
                hm.put(excludeParamsArray[i], "yes");
            }
        }
        // sign, sign_type and pay_type are always excluded, whatever the caller passes.
        hm.put("sign", "yes");
        hm.put("sign_type", "yes");
        hm.put("pay_type", "yes");

        try {
            // Jackson binds JSON objects nested inside the payload as LinkedHashMap, which the
            // branch below relies on.
            map = mapper.readValue(jsonString, new TypeReference<HashMap<String, Object>>() {
            });

            String[] paramsArray = map.keySet().toArray(
                    new String[map.keySet().size()]);

            System.out.println(Arrays.toString(paramsArray));

            Arrays.sort(paramsArray);
            // The received signature is URL-decoded as UTF-8 before it is checked.
            String signature = URLDecoder.decode((String) map.get("sign"),"utf-8");
            ArrayList<String> signParamsArray = new ArrayList<String>();
            String key = "";
            String value = "";

            final int iMax = paramsArray.length;
            // Filtering while walking the already sorted key array keeps signParamsArray in sorted
            // order without a second sort.
            for (int i = 0; i < iMax; i++) {
                key = paramsArray[i];
                if (hm.get(key) == null) {
                    signParamsArray.add(key);
                }
            }

            final int iMax1 = signParamsArray.size();
            for (int i = 0; i < iMax1; i++) {
                key = signParamsArray.get(i);
                // A JSON null value makes v.getClass() throw, and the catch below turns that into
                // false.
                v = map.get(key);
                System.out.println(key + ":" + v.getClass().getName() + ":"
                        + v);
                // 嵌套对象先序列化回JSON再参与签名
                if (v.getClass().getName().equals("java.util.LinkedHashMap")) {
                    value = URLDecoder.decode(mapper.writeValueAsString(v), "utf-8");
                } else {
                    value = URLDecoder.decode(v.toString(), "utf-8");
                }
                stringBuffer.append(key).append("=").append(value);
                if (i + 1 < iMax1) {
                    stringBuffer.append("&");
                }

            }

            System.out.println("签名串: " + stringBuffer.toString());
            System.out.println("mixpay签名: " + signature);
            // The result depends entirely on SignatureUtils.doCheck comparing the rebuilt string
            // with the decoded signature under publicKey.
            return SignatureUtils.doCheck(stringBuffer.toString(), signature, publicKey);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }

    }
}
