/*
 * Holds the payment service's RSA public key, which OrderTool uses to check signed order
 * responses, and its API root URL.
 */
package cn.drasarex.server;

public class Constants 
{
    // Mixpay的数字签名公钥
    public static final String DRASAREX_PUBLIC_KEY = "MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQC+LbVjvKzWbUwKGJCS3sa/HLUTs5Z496dBOTY3ZEJnH0jZl/hLAtyE0J6xu8ZVjIrhYKYSSuPF11zUY14vOjji5hJqyNEHag3lJrJ1YYnGDIG0A1Ggiq+XzYUyThrEeJgcgWHUf7EB2TNLILN1QpRUUAjdPXUSDqz8RCwQsPEs0QIDAQAB";
    // Mixpay的API跟地址
    public static final String DRASAREX_API_ROOT = "http://api.drasarex.cn/v1";
}
