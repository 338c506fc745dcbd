// 替身: Drasarex订单API的简单替身,不是Drasarex的服务器,只供本机试用。
// 它没有Drasarex的私钥,用启动时生成的密钥签名应答,所以库的签名验证总是拒绝它的应答。
// 启动: java stubs/DrasarexApiStub.java PORT, 库经JVM的代理设置 -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=PORT 访问它。

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.Signature;
import java.util.Base64;
import java.util.Map;
import java.util.TreeMap;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class DrasarexApiStub
{
    private static final String QUERY_PATH = "/v1/order/query/";
    
    public static void main(String[] args) throws Exception
    {
        int port = Integer.parseInt(args[0]);
        //启动时生成签名密钥
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        PrivateKey privateKey = generator.generateKeyPair().getPrivate();
        
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange ->
        {
            System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI());
            try
            {
                answer(exchange, privateKey);
            }
            catch (Exception e)
            {
                e.printStackTrace();
                reply(exchange, 500, "{\"code\":500}");
            }
        });
        server.start();
        System.out.println("Drasarex API stand-in listening on 127.0.0.1:" + port);
    }
    
    private static void answer(HttpExchange exchange, PrivateKey privateKey) throws Exception
    {
        String path = exchange.getRequestURI().getPath();
        if(!"GET".equals(exchange.getRequestMethod()) || !path.startsWith(QUERY_PATH))
        {
            reply(exchange, 404, "{\"code\":404}");
            return;
        }
        
        //订单字段,按字段名排序
        TreeMap<String, String> data = new TreeMap<String, String>();
        data.put("order_id", path.substring(QUERY_PATH.length()));
        data.put("app_key", queryParam(exchange.getRequestURI().getRawQuery(), "app_key"));
        data.put("status", "unpaid");
        
        //字段名字从小到达排序拼装成字符串
        StringBuffer signString = new StringBuffer();
        for (Map.Entry<String, String> entry : data.entrySet())
        {
            signString.append(signString.length() > 0 ? "&" : "").append(entry.getKey()).append("=").append(entry.getValue());
        }
        Signature signature = Signature.getInstance("SHA1withRSA");
        signature.initSign(privateKey);
        signature.update(signString.toString().getBytes("utf-8"));
        data.put("sign_type", "RSA");
        data.put("sign", URLEncoder.encode(Base64.getEncoder().encodeToString(signature.sign()), "utf-8"));
        
        //手写JSON
        StringBuffer json = new StringBuffer("{\"code\":0,\"data\":{");
        for (Map.Entry<String, String> entry : data.entrySet())
        {
            json.append(json.charAt(json.length() - 1) == '{' ? "" : ",");
            json.append(quote(entry.getKey())).append(":").append(quote(entry.getValue()));
        }
        reply(exchange, 200, json.append("}}").toString());
    }
    
    private static String queryParam(String rawQuery, String name) throws Exception
    {
        for (String pair : (rawQuery == null ? "" : rawQuery).split("&"))
        {
            String[] keyValue = pair.split("=", 2);
            if(keyValue[0].equals(name) && keyValue.length == 2)
            {
                return URLDecoder.decode(keyValue[1], "utf-8");
            }
        }
        return "";
    }
    
    private static String quote(String value)
    {
        return "\"" + value.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }
    
    private static void reply(HttpExchange exchange, int status, String body)
    {
        try
        {
            byte[] bytes = body.getBytes("utf-8");
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            exchange.sendResponseHeaders(status, bytes.length);
            OutputStream out = exchange.getResponseBody();
            out.write(bytes);
            out.close();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }
}
