/*
 * Provides the primitives the order tools sign with: an MD5 hex digest, SHA1withRSA signing with a
 * Base64 PKCS#8 private key, and verification with a Base64 X.509 public key. All three encode
 * text as UTF-8. None of them throws: each catches every exception, prints the stack trace, and
 * returns null or false. Callers must therefore test the result.
 */
package cn.drasarex.server;

import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;

public class SignatureUtils
{
    /**
     * The same constant drives both sign and doCheck, so the two always agree with each other; any
     * peer must also use SHA1withRSA, as the tests do.
     */
    private static final String SIGN_ALGORITHM = "SHA1withRSA";
    
    /**
     * 计算字符串的MD5值
     * @param content         待计算的字符串,按UTF-8编码
     * @return                32位小写十六进制MD5值
     */
    public static String getMD5(String content)
    {
        try
        {
            // Null content throws NullPointerException inside the try, so the method returns null.
            byte[] digest = MessageDigest.getInstance("MD5").digest(content.getBytes("utf-8"));
            StringBuffer stringBuffer = new StringBuffer();
            
            //逐字节转为两位十六进制
            for (int i = 0, iMax = digest.length; i < iMax; i++) 
            {
                // %02x pads values below 16, so byte 10 gives "0a" and the result stays 32
                // characters; the mask turns byte -1 into 255, which prints as "ff".
                stringBuffer.append(String.format("%02x", digest[i] & 0xff));
            }
            
            return stringBuffer.toString();
        }
        catch (Exception e)
        {
            e.printStackTrace();
            
            return null;
        }
    }
    
    /**
     * 使用RSA私钥签名
     * @param content         待签名的字符串,按UTF-8编码
     * @param privateKey      Base64编码的PKCS#8私钥
     * @return                Base64编码的签名,私钥错误时返回null
     */
    public static String sign(String content, String privateKey)
    {
        try
        {
            // The basic decoder rejects line breaks and PEM header lines. A public key in X.509
            // form also fails here, and the method returns null, as SignatureJobsTest expects.
            PKCS8EncodedKeySpec keySpec = new PKCS8EncodedKeySpec(Base64.getDecoder().decode(privateKey));
            PrivateKey key = KeyFactory.getInstance("RSA").generatePrivate(keySpec);
            Signature signature = Signature.getInstance(SIGN_ALGORITHM);
            signature.initSign(key);
            signature.update(content.getBytes("utf-8"));
            
            // The result is standard Base64 and can contain '+', '/' and '='. It must be
            // URL-encoded before it goes into a query string.
            return Base64.getEncoder().encodeToString(signature.sign());
        }
        catch (Exception e)
        {
            e.printStackTrace();
            
            return null;
        }
    }
    
    /**
     * 使用RSA公钥验证签名
     * @param content         签名串,按UTF-8编码
     * @param sign            Base64编码的签名
     * @param publicKey       Base64编码的X.509公钥
     * @return                签名正确时返回true,否则返回false
     */
    public static boolean doCheck(String content, String sign, String publicKey)
    {
        try
        {
            X509EncodedKeySpec keySpec = new X509EncodedKeySpec(Base64.getDecoder().decode(publicKey));
            PublicKey key = KeyFactory.getInstance("RSA").generatePublic(keySpec);
            Signature signature = Signature.getInstance(SIGN_ALGORITHM);
            signature.initVerify(key);
            signature.update(content.getBytes("utf-8"));
            
            // The sign must already be URL-decoded. Malformed Base64 or a bad key throws, and the
            // method returns false.
            return signature.verify(Base64.getDecoder().decode(sign));
        }
        catch (Exception e)
        {
            e.printStackTrace();
            
            return false;
        }
    }
}
