/*
 * Reads the command-line arguments, builds the order string and its RSA and MD5 signatures from
 * the same order fields, queries one existing order with each signing method, and prints all five
 * results.
 */
import java.nio.file.Files;
import java.nio.file.Paths;

import cn.drasarex.server.MD5SignatureTool;
import cn.drasarex.server.OrderTool;
import cn.drasarex.server.RSASignatureTool;

// 示例: 生成订单字符串,用RSA和MD5签名,再查询Drasarex订单
// 参数: appKey 私钥文件 MD5秘钥 商户订单号 金额(分) 用户ID 商品名称 Drasarex订单号
public class Example
{
    public static void main(String[] args) throws Exception
    {
        String appKey = args[0];
        // The key file is trimmed because the Base64 decoder used for signing rejects a trailing
        // newline; an undecodable key makes the RSA calls print a stack trace and yield null.
        String privateKey = new String(Files.readAllBytes(Paths.get(args[1])), "utf-8").trim();
        String secretKey = args[2];
        String appOrderId = args[3];
        int amount = Integer.parseInt(args[4]);
        String appUserId = args[5];
        String productName = args[6];
        Long drasarexOrderId = Long.valueOf(args[7]);
        
        // All three calls take the same arguments, so both signatures cover exactly the printed
        // order string.
        String orderInfo = OrderTool.generateOrderInfoString(amount, appKey, null, appOrderId, null, null, null, null, null, productName, appUserId);
        String rsaSign = RSASignatureTool.signOrderInfo(amount, appKey, null, appOrderId, null, null, null, null, null, productName, appUserId, privateKey);
        String md5Sign = MD5SignatureTool.signOrderInfo(amount, appKey, null, appOrderId, null, null, null, null, null, productName, appUserId, secretKey);
        // Passing false sends the query to the production host, as OrderQueryTest checks; true
        // sends it to the development host.
        String rsaQuery = OrderTool.queryOrderByRSASign(appKey, drasarexOrderId, privateKey, false);
        String md5Query = OrderTool.queryOrderByMD5Sign(appKey, drasarexOrderId, secretKey, false);
        
        System.out.println();
        System.out.println("order info: " + orderInfo);
        System.out.println("RSA sign:   " + rsaSign);
        System.out.println("MD5 sign:   " + md5Sign);
        System.out.println("RSA query:  " + rsaQuery);
        System.out.println("MD5 query:  " + md5Query);
    }
}
