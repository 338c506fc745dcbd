/*
 * Tests the two order-query calls against an in-process HTTP server registered as the JVM's HTTP
 * proxy, so requests aimed at the real hosts reach it instead. The handler records the request URI
 * and Host header, then replies with the JSON held in answer, which each test sets before
 * querying. Replies are signed with a freshly generated key rather than the service's own, so both
 * queries are expected to return null. The tests then check which host was addressed and what
 * signature was sent.
 */
package cn.drasarex.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.Base64;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

public class OrderQueryTest
{
    /**
     * Created anew before each test and stopped after it, so no state leaks between tests.
     */
    private HttpServer proxy;
    
    private URI requestUri;
    
    private String host;
    
    private String answer;
    
    @Before
    public void startProxy() throws Exception
    {
        //测试内的HTTP代理,记录请求并返回预设应答
        proxy = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // The handler runs on the server's thread and writes the fields the test reads after the
        // call returns. If answer is still null here, getBytes throws and no reply is sent.
        proxy.createContext("/", exchange ->
        {
            requestUri = exchange.getRequestURI();
            host = exchange.getRequestHeaders().getFirst("Host");
            byte[] body = answer.getBytes("utf-8");
            exchange.sendResponseHeaders(200, body.length);
            OutputStream out = exchange.getResponseBody();
            out.write(body);
            out.close();
        });
        proxy.start();
        // Binding port 0 lets the OS pick a free port, which is read back here. These properties
        // reroute only plain http URLs opened through the JDK's networking.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(proxy.getAddress().getPort()));
    }
    
    @After
    public void stopProxy()
    {
        // Clearing the properties stops later tests in the same JVM from routing through a proxy
        // that is no longer running.
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        proxy.stop(0);
    }
    
    //用非Drasarex的私钥签名的应答
    private static String answerSignedByOtherKey(KeyPair keyPair) throws Exception
    {
        Signature signature = Signature.getInstance("SHA1withRSA");
        signature.initSign(keyPair.getPrivate());
        signature.update("app_key=demo&order_id=90001&status=paid".getBytes("utf-8"));
        // The sign field holds URL-encoded Base64, the same form used in the signed JSON of
        // SignatureJobsTest.
        String sign = URLEncoder.encode(Base64.getEncoder().encodeToString(signature.sign()), "utf-8");
        return "{\"code\":0,\"data\":{\"app_key\":\"demo\",\"order_id\":90001,\"status\":\"paid\",\"sign\":\"" + sign + "\"}}";
    }
    
    private String sentSign() throws Exception
    {
        assertEquals("/v1/order/query/90001", requestUri.getPath());
        assertTrue(requestUri.getRawQuery().startsWith("app_key=demo&sign="));
        // The sign must be the last query parameter, so everything after the fixed prefix is the
        // URL-encoded signature.
        return URLDecoder.decode(requestUri.getRawQuery().substring("app_key=demo&sign=".length()), "utf-8");
    }
    
    //任务5: RSA签名查询正式环境
    @Test
    public void queryOrderByRSASign() throws Exception
    {
        KeyPair merchant = KeyPairGenerator.getInstance("RSA").generateKeyPair();
        // The response is signed with the merchant's own key, not the service's, so the library's
        // response check still fails.
        answer = answerSignedByOtherKey(merchant);
        String privateKey = Base64.getEncoder().encodeToString(merchant.getPrivate().getEncoded());
        
        assertNull(OrderTool.queryOrderByRSASign("demo", 90001L, privateKey, false));
        assertEquals("api.drasarex.cn", host);
        // The request signature must cover "app_key=demo&order_id=90001", with field names in
        // sorted order.
        assertTrue(SignatureUtils.doCheck("app_key=demo&order_id=90001", sentSign(),
                                          Base64.getEncoder().encodeToString(merchant.getPublic().getEncoded())));
    }
    
    //任务6: MD5签名查询开发环境,期望值由md5sum算出
    @Test
    public void queryOrderByMD5Sign() throws Exception
    {
        answer = answerSignedByOtherKey(KeyPairGenerator.getInstance("RSA").generateKeyPair());
        
        // Passing true selects the development host on port 18000.
        assertNull(OrderTool.queryOrderByMD5Sign("demo", 90001L, "s3cret", true));
        assertEquals("engine.qa.drasarex.cn:18000", host);
        // This is a fixed digest for app key demo, order 90001 and secret s3cret. Any change in
        // how the signed text is built breaks it.
        assertEquals("3721b2af94e31886da90b362e4447691", sentSign());
    }
}
