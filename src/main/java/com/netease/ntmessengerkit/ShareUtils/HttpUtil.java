/*
 * Posts a JSON body over HTTPS and returns the response text, with "-1" standing for any failure.
 * cycleSubmit decides once whether the URL targets an address rather than the real domain, then
 * calls submitPostData until one attempt returns something other than "-1". In address mode the
 * domain goes into the Host header and is also used for the certificate hostname check. TLS
 * sockets come from TlsSniSocketFactory built on the connection. Only status 200 succeeds.
 */
package com.netease.ntmessengerkit.ShareUtils;

import android.net.Uri;
import android.text.TextUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

/**
 * description:HTTP 网络请求封装类，包括所有网络请求相关
 */
public class HttpUtil {
    private static final String TAG = HttpUtil.class.getSimpleName();

    /**
     * 循环提交数据
     *
     * @param strUrlPath 服务器地址
     * @param jsonString     post 的数据
     * @param encode     编码，一般用 UTF-8
     * @param cycleNum   循环几次
     * @param host       HTTPDNS 域名
     * @param header   请求头（如果没有则传递null）
     * @return 如果成功，返回 String 类型的数据，否则返回 "-1"
     */
    public static String cycleSubmit(String strUrlPath, String jsonString,
                                     String encode, int cycleNum, String host, Map<String, String> header) {
        LogUtil.d(TAG, "cycleSubmit: strUrlPath = " + strUrlPath + " | jsonString = " + jsonString + " | encode = " +
                encode + " | cycleNum = " + cycleNum + " | host = " + host + " | header = " + header);
        // An address URL carries the real domain in host.
        boolean forceIp = !TextUtils.isEmpty(host) && !host.equals(Uri.parse(strUrlPath).getHost());
        // A cycleNum of 0 or less makes no attempt and returns "-1". A server body that is exactly
        // "-1" is treated as a failure and retried.
        for (int i = 0; i < cycleNum; i++) {
            String response = HttpUtil.submitPostData(strUrlPath, jsonString, encode, host, forceIp, header);
            if (!"-1".equals(response)) {
                return response;
            }
        }
        return "-1";
    }

    /**
     * 提交数据
     *
     * @param strUrlPath 服务器地址
     * @param jsonString encode 类型的 数据
     * @param encode     编码，一般用 UTF-8
     * @param host       forceIp = true 时作为 Host 请求头
     * @param forceIp    是否为IP直连
     * @param header   请求头（如果没有则传递null）
     * @return 如果成功，返回 String 类型的数据，否则返回 "-1"
     */
    public static String submitPostData(String strUrlPath, String jsonString,
                                        String encode, String host, final boolean forceIp, Map<String, String> header) {
        LogUtil.d(TAG, "submitPostData: strUrlPath = " + strUrlPath + " | jsonString = " + jsonString + " | encode = " +
                encode + " | isIpConnection = " + forceIp + " | header = " + header);
        try {
            //将字符串转换成二进制
            byte[] data = jsonString.getBytes(encode);
            // The URL must use https, because the connection is cast to HttpsURLConnection.
            HttpsURLConnection httpsURLConnection = (HttpsURLConnection) (new URL(strUrlPath).openConnection());

            //IP直连时需要设置Host，让服务器知道真实的域名
            if (forceIp) {
                httpsURLConnection.setRequestProperty("Host", host);
            }

            // Three-second limits on connecting and on each read.
            httpsURLConnection.setConnectTimeout(3 * 1000);
            httpsURLConnection.setReadTimeout(3 * 1000);
            httpsURLConnection.setDoInput(true);
            httpsURLConnection.setDoOutput(true);
            httpsURLConnection.setRequestMethod("POST");
            httpsURLConnection.setUseCaches(false);

            //设置默认请求头，可被header覆盖
            httpsURLConnection.setRequestProperty("Content-Type", "application/json");
            // The length is in encoded bytes, not characters.
            httpsURLConnection.setRequestProperty("Content-Length", String.valueOf(data.length));
            httpsURLConnection.setRequestProperty("Accept-Charset", encode);

            // Caller headers are set after the defaults, so they override them, Host included.
            if (null != header) {
                for (String key : header.keySet()) {
                    httpsURLConnection.setRequestProperty(key, header.get(key));
                }
            }

            //使用 TlsSniSocketFactory 打开连接
            httpsURLConnection.setSSLSocketFactory(new TlsSniSocketFactory(httpsURLConnection));
            //打开了针对SNI证书的域名校验开关。
            httpsURLConnection.setHostnameVerifier(new HostnameVerifier() {
                @Override
                public boolean verify(String hostName, SSLSession session) {
                    // With a Host header set in address mode, the certificate is checked against
                    // that domain; otherwise it is checked against the URL host.
                    String realHost = httpsURLConnection.getRequestProperty("Host");
                    if (realHost == null) {
                        realHost = httpsURLConnection.getURL().getHost();
                    }
                    return HttpsURLConnection.getDefaultHostnameVerifier().verify(realHost, session);
                }
            });
            // The socket factory and the verifier must be set before connect to take effect.
            httpsURLConnection.connect();

            //获取输出流，开始输出
            OutputStream os = httpsURLConnection.getOutputStream();
            os.write(data);
            os.flush();
            os.close();

            //如果请求成功，服务器会返回一个 HttpsURLConnection.HTTP_OK  200 整数，我们需要判断请求状态
            int response = httpsURLConnection.getResponseCode();
            LogUtil.d(TAG, "submitPostData: response = " + response);

            // Any other status, including 3xx, falls through to "-1".
            if (response == HttpsURLConnection.HTTP_OK) {
                //读取数据
                InputStream inputStream = httpsURLConnection.getInputStream();
                // A read failure inside streamToString gives null, which is returned as it is.
                String result = streamToString(inputStream);
                LogUtil.d(TAG, "submitPostData: result = " + result);

                return result;
            }
        } catch (IOException e) {
            LogUtil.e(TAG, "submitPostData: " + e.toString());
        }
        return "-1";
    }

    /**
     * 判断是否需要重定向
     *
     * @param response 响应码
     * @return 响应码是否为3xx
     */
    private boolean needRedirect(int response) {
        return response >= 300 && response < 400;
    }

    /**
     * 读取二进制数据(字节数组和二进制的数据可以互转，读取数据的过程就是将二进制数据转换成字节数组的过程)
     *
     * @param inputStream 输入流
     * @return 读取到的字符串，失败返回null
     */
    private static String streamToString(InputStream inputStream) {
        LogUtil.d(TAG, "streamToString");
        String result = null;

        try {
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int len;
            while ((len = inputStream.read(buffer)) != -1) {
                byteArrayOutputStream.write(buffer, 0, len);
            }
            byteArrayOutputStream.close();
            inputStream.close();
            byte[] result_data = byteArrayOutputStream.toByteArray();
            // Decoded with the platform default charset, not with the encode parameter.
            result = new String(result_data);
        } catch (Exception e) {
            LogUtil.e(TAG, "streamToString: " + e.toString());
        }

        return result;
    }

    /**
     * 把参数组拼接成HTTP请求使用的形式
     *
     * @param params 请求参数
     * @param encode 编码，建议采用UTF-8
     * @return 拼接好的参数数据值
     */
    private static StringBuffer getRequestData(Map<String, String> params, String encode) {
        // Builds key=value pairs with URL-encoded values joined by "&" and drops the trailing "&".
        // Example: {a:"x y"} gives "a=x+y".
        LogUtil.d(TAG, "getRequestData: params : " + params.toString() + " encode : " + encode);
        StringBuffer stringBuffer = new StringBuffer();
        try {
            for (Map.Entry<String, String> entry : params.entrySet()) {
                stringBuffer.append(entry.getKey()).append("=")
                        .append(URLEncoder.encode(entry.getValue(), encode)).append("&");
            }
            stringBuffer.deleteCharAt(stringBuffer.length() - 1);
        } catch (UnsupportedEncodingException e) {
            LogUtil.e(TAG, "getRequestData: " + e.toString());
        }
        return stringBuffer;
    }

}
