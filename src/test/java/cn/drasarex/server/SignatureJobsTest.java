/*
 * Tests order-string building, RSA and MD5 order signing, and verification of signed response
 * JSON. Each step is checked through OrderTool, RSASignatureTool and MD5SignatureTool, and where
 * they exist, through the parallel SignatureTool and ServerUtil methods. Keys are generated once
 * per class and shared through static fields. otherPublicKey comes from a second pair, to show
 * that a signature fails under the wrong key.
 */
package cn.drasarex.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.net.URLEncoder;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.Signature;
import java.util.Base64;

import org.junit.BeforeClass;
import org.junit.Test;

public class SignatureJobsTest
{
    /**
     * This raw key signs the test JSON directly; privateKey is the same key in the Base64 PKCS#8
     * text form that the tools accept.
     */
    static PrivateKey merchantKey;
    
    static String privateKey;
    
    static String publicKey;
    
    static String otherPublicKey;
    
    @BeforeClass
    public static void makeKeys() throws Exception
    {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        KeyPair merchant = generator.generateKeyPair();
        merchantKey = merchant.getPrivate();
        privateKey = Base64.getEncoder().encodeToString(merchant.getPrivate().getEncoded());
        publicKey = Base64.getEncoder().encodeToString(merchant.getPublic().getEncoded());
        // Generated by the same generator but from a separate pair, so it never matches
        // privateKey.
        otherPublicKey = Base64.getEncoder().encodeToString(generator.generateKeyPair().getPublic().getEncoded());
    }
    
    //任务1: 订单字符串
    @Test
    public void orderInfoString()
    {
        // The expected string sorts the fields by name and joins them as key=value with '&'. Null
        // and empty optional fields both appear with an empty value. OrderTool writes the integer
        // amount unchanged, here 100.
        assertEquals("amount=100&app_key=demo&ext_data=&merchant_order_id=M1&merchant_user_id=u1&notify_url="
                     + "&order_desc=desc&order_title=&product_desc=&product_id=p1&product_name=宝石",
                     OrderTool.generateOrderInfoString(100, "demo", null, "M1", "", "desc", null, null, "p1", "宝石", "u1"));
        // SignatureTool writes amount 6 as "6.00", with two decimals.
        assertEquals("amount=6.00&app_key=demo&ext_data=x&merchant_order_id=M1&merchant_user_id=u1&notify_url=http://n"
                     + "&order_desc=&order_title=&product_desc=&product_id=&product_name=",
                     SignatureTool.generateOrderInfoString(6, "demo", "x", "M1", "http://n", null, null, null, null, null, "u1"));
        // ServerUtil takes a double amount, so 0.5 becomes "0.50". It has no user-id parameter,
        // and merchant_user_id is absent from its string.
        assertEquals("amount=0.50&app_key=demo&ext_data=&merchant_order_id=M1&notify_url="
                     + "&order_desc=&order_title=&product_desc=&product_id=&product_name=宝石",
                     ServerUtil.generateOrderInfoString(0.5, "demo", null, "M1", null, null, null, null, null, "宝石"));
        //缺少关键参数
        assertNull(OrderTool.generateOrderInfoString(100, "", null, "M1", null, null, null, null, null, null, "u1"));
        assertNull(SignatureTool.generateOrderInfoString(1, "demo", null, null, null, null, null, null, null, null, "u1"));
        assertNull(ServerUtil.generateOrderInfoString(1, null, null, "M1", null, null, null, null, null, null));
    }
    
    //任务2: RSA签名
    @Test
    public void rsaSignOrderInfo()
    {
        String orderInfo = OrderTool.generateOrderInfoString(100, "demo", null, "M1", null, null, null, null, null, "宝石", "u1");
        String sign = RSASignatureTool.signOrderInfo(100, "demo", null, "M1", null, null, null, null, null, "宝石", "u1", privateKey);
        // Verifying against the builder's output shows that signOrderInfo signs exactly the string
        // generateOrderInfoString returns for the same arguments.
        assertTrue(SignatureUtils.doCheck(orderInfo, sign, publicKey));
        assertFalse(SignatureUtils.doCheck(orderInfo, sign, otherPublicKey));
        
        assertTrue(SignatureUtils.doCheck(SignatureTool.generateOrderInfoString(1, "demo", null, "M1", null, null, null, null, null, "宝石", "u1"),
                                          SignatureTool.signOrderInfo(1, "demo", null, "M1", null, null, null, null, null, "宝石", "u1", privateKey),
                                          publicKey));
        assertTrue(SignatureUtils.doCheck(ServerUtil.generateOrderInfoString(1, "demo", null, "M1", null, null, null, null, null, "宝石"),
                                          ServerUtil.signOrderInfo(1, "demo", null, "M1", null, null, null, null, null, "宝石", privateKey),
                                          publicKey));
        //公钥不是PKCS#8私钥
        assertNull(RSASignatureTool.signOrderInfo(100, "demo", null, "M1", null, null, null, null, null, "宝石", "u1", publicKey));
    }
    
    //任务3: MD5签名,期望值由md5sum算出
    @Test
    public void md5SignOrderInfo()
    {
        // A fixed digest for these fields and secret "s3cret". Any change to field order,
        // formatting or how the secret is added breaks it.
        assertEquals("08ad294ad0ae51d41ae4d4a5f75b621b",
                     MD5SignatureTool.signOrderInfo(100, "demo", null, "M1", null, null, null, null, null, "宝石", "u1", "s3cret"));
    }
    
    //任务4: 验证Drasarex签名的JSON
    @Test
    public void validateDrasarexSign() throws Exception
    {
        Signature signature = Signature.getInstance("SHA1withRSA");
        signature.initSign(merchantKey);
        // The signed text keeps the nested goods object as its raw JSON text, in its original key
        // order. It omits memo, which comes from the exclude list. It also omits pay_type,
        // sign_type and sign, which the validators must drop on their own for the first two
        // assertions to hold.
        signature.update("app_key=demo&goods={\"name\":\"宝石\",\"count\":2}&order_id=90001&status=paid".getBytes("utf-8"));
        String sign = URLEncoder.encode(Base64.getEncoder().encodeToString(signature.sign()), "utf-8");
        String unsigned = "{\"order_id\":90001,\"app_key\":\"demo\",\"status\":\"paid\",\"goods\":{\"name\":\"宝石\",\"count\":2},"
                          + "\"memo\":\"free\",\"pay_type\":\"alipay\",\"sign_type\":\"RSA\"";
        String json = unsigned + ",\"sign\":\"" + sign + "\"}";
        // Only the status value changes, because "paid" occurs nowhere else in the JSON, so the
        // signature no longer matches.
        String tampered = json.replace("paid", "refunded");
        String[] exclude = new String[]{"memo"};
        
        assertTrue(RSASignatureTool.validateDrasarexSign(json, publicKey, exclude));
        assertTrue(SignatureTool.validateDrasarexSign(json, publicKey, exclude));
        assertFalse(RSASignatureTool.validateDrasarexSign(tampered, publicKey, exclude));
        assertFalse(SignatureTool.validateDrasarexSign(tampered, publicKey, exclude));
        // JSON with no sign field must give false, not an exception.
        assertFalse(RSASignatureTool.validateDrasarexSign(unsigned + "}", publicKey, exclude));
        assertFalse(SignatureTool.validateDrasarexSign(unsigned + "}", publicKey, exclude));
    }
}
