/*
 * Builds an order string of key=value pairs joined by "&" and signs it with a private key through
 * SignatureUtils.sign. The keys always come in the same alphabetical order, and each optional
 * value that is null or empty still appears as a bare "key=" entry, so the layout never varies.
 * The eleven-argument signOrderInfo chains the two steps: it builds the string, then signs it.
 */
package cn.drasarex.server;

import java.text.DecimalFormat;

public class ServerUtil {
    public static String formatAmountString(double amount) {
        // The pattern "#0.00" keeps at least one integer digit and exactly two decimals, so 5
        // becomes "5.00" and 0.456 becomes "0.46".
        DecimalFormat df = new DecimalFormat("#0.00");
        return df.format(amount);
    }

    public static String generateOrderInfoString(double amount, String appKey, String extData,
            String appOrderId, String notifyUrl, String orderDesc, String orderTitle,
            String productDesc, String productId, String productName) {
        String orderInfo = null;

        // The app key and order id are required, and if either is missing the method returns null
        // without building anything.
        if (appKey == null || appKey.length() == 0 || appOrderId == null
                || appOrderId.length() == 0) {
            return null;
        }
        try {
            StringBuffer sb = new StringBuffer();
            // Every field but product_name ends in "&", so there is no trailing separator. For
            // amount 12.5, key "k" and order "o" with the rest empty, the result is
            // "amount=12.50&app_key=k&ext_data=&merchant_order_id=o&notify_url=&order_desc=&order_title=&product_desc=&product_id=&product_name=".
            sb.append("amount=").append(formatAmountString(amount) + "&");
            sb.append("app_key=").append(appKey + "&");
            if (extData != null && extData.length() > 0) {
                sb.append("ext_data=").append(extData + "&");
            } else {
                sb.append("ext_data=&");
            }
            sb.append("merchant_order_id=").append(appOrderId + "&");
            if (notifyUrl != null && notifyUrl.length() > 0) {
                sb.append("notify_url=").append(notifyUrl + "&");
            } else {
                sb.append("notify_url=&");
            }
            if (orderDesc != null && orderDesc.length() > 0) {
                sb.append("order_desc=").append(orderDesc + "&");
            } else {
                sb.append("order_desc=&");
            }
            if (orderTitle != null && orderTitle.length() > 0) {
                sb.append("order_title=").append(orderTitle + "&");
            } else {
                sb.append("order_title=&");
            }
            if (productDesc != null && productDesc.length() > 0) {
                sb.append("product_desc=").append(productDesc + "&");
            } else {
                sb.append("product_desc=&");
            }
            if (productId != null && productId.length() > 0) {
                sb.append("product_id=").append(productId + "&");
            } else {
                sb.append("product_id=&");
            }
            if (productName != null && productName.length() > 0) {
                sb.append("product_name=").append(productName);
            } else {
                sb.append("product_name=");
            }
            orderInfo = sb.toString();
        } catch (Exception e) {
            // After an exception orderInfo is still null, so callers get null.
            System.out.println(e.toString());
        }
        return orderInfo;
    }

    public static String signOrderInfo(String orderInfo, String privateKey) {
        return SignatureUtils.sign(orderInfo, privateKey);
    }

    public static String signOrderInfo(double amount, String appKey, String extData,
            String appOrderId, String notifyUrl, String orderDesc, String orderTitle,
            String productDesc, String productId, String productName, String privateKey) {
        // A null result from the builder, caused by a missing key or id, goes straight on to the
        // signer.
        String orderInfo = generateOrderInfoString(amount, appKey, extData, appOrderId, notifyUrl,
                orderDesc, orderTitle, productDesc, productId, productName);
        return signOrderInfo(orderInfo, privateKey);
    }

}
