/*
 * Builds multipart/form-data POST requests over HttpURLConnection and returns the response body as
 * a string. sendRequest opens the connection with a fresh random boundary. writeParams then writes
 * one text part per parameter, and writeFile streams one binary part per file, in that order,
 * before the closing delimiter is written. uploadFile wraps sendRequest for a single file under
 * the form field "file" and turns the JSON reply into a boolean by checking its "code" field.
 * Failures are logged through RadarDebugger, and sendRequest returns an empty string instead of
 * throwing.
 */
package com.mm.radar.api;

import android.text.TextUtils;

import com.mm.radar.util.RadarDebugger;
import com.mm.radar.util.RadarIOUtils;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONObject;

/**
 * 功能描述：网络请求工具
 *
 */
class HttpUtil {
    /**
     * The JSON "code" field of a reply must equal this value for the reply to count as success;
     * RadarAPI compares its config reply against it too.
     */
    public static final long UPLOAD_SUCCESS_CODE = 0x2710L;
    //multipart请求格式
    private static final String PREFIX = "--";
    /**
     * Every multipart line must end with CRLF, including the blank line that separates part
     * headers from content.
     */
    private static final String LINE_END = "\r\n";
    private static final String CHARSET = "UTF-8";

    /**
     * Returns true only when the server answered HTTP 200 with a JSON body whose "code" equals
     * UPLOAD_SUCCESS_CODE. An empty body, a non-JSON body, a missing code (optLong gives 0) or any
     * throwable all yield false.
     */
    static boolean uploadFile(String url, Map<String, Object> params, File file) {
        try {
            Map<String, File> files = new HashMap<>();
            files.put("file", file);
            String json = sendRequest(url, params, files);
            // sendRequest returns "" on any failure or non-200 status, so an empty body means the
            // request did not succeed.
            if (TextUtils.isEmpty(json)) {
                return false;
            }
            JSONObject jsonObject = new JSONObject(json);
            long code = jsonObject.optLong("code");
            return code == UPLOAD_SUCCESS_CODE;
        } catch (Throwable e) {
            RadarDebugger.e(e);
        }
        return false;

    }

    /**
     * 请求(原理是：先把参数和文件流读出来，然后放到流里去，最后再发过去)
     *
     * @param requestUrl 请求Url
     * @param params     请求参数
     * @param filesPath  上传文件
     */
    public static String sendRequest(String requestUrl, Map<String, Object> params, Map<String, File> filesPath) {
        // This stays empty unless a 200 response body is read completely; that is the only failure
        // signal callers get.
        String result = "";
        HttpURLConnection httpURLConnection = null;
        OutputStream outputStream = null; //写数据的
        BufferedReader reader = null;//拿到返回的数据
        try {
            // A random UUID with its dashes removed gives a 32-character hex boundary, which makes
            // it unlikely to appear inside parameter values or file bytes.
            String boundary = UUID.randomUUID().toString().toLowerCase().replaceAll("-", "");//数据分隔线

            URL url = new URL(requestUrl);
            httpURLConnection = (HttpURLConnection) url.openConnection();
            httpURLConnection.setDoOutput(true);
            httpURLConnection.setDoInput(true);
            httpURLConnection.setUseCaches(false);
            // The connect timeout is 10 * 1000 = 10000 ms and the read timeout is 60000 ms.
            httpURLConnection.setConnectTimeout(10 * 1000);
            httpURLConnection.setReadTimeout(60 * 1000);
            httpURLConnection.setRequestMethod("POST");
            httpURLConnection.setRequestProperty("Accept", "*/*");
            httpURLConnection.setRequestProperty("Connection", "keep-alive");
            httpURLConnection.setRequestProperty("User-Agent",
                    "Mozilla/4.0 (compatible; MSIE 5.0; Windows NT; DigExt)");
            httpURLConnection.setRequestProperty("Charset", CHARSET);
            // The boundary declared here must match the one passed to writeParams, writeFile and
            // the closing delimiter, or the server cannot split the parts.
            httpURLConnection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
            httpURLConnection.connect();
            outputStream = new DataOutputStream(httpURLConnection.getOutputStream());

            //写请求主体
            //参数＋文件
            writeParams(params, outputStream, boundary);
            writeFile(filesPath, outputStream, boundary);
            // The closing delimiter is the boundary with a trailing "--", that is "--" + boundary
            // + "--\r\n", which tells the server that no more parts follow.
            byte[] endData = (PREFIX + boundary + PREFIX + LINE_END).getBytes();//数据结束标志
            outputStream.write(endData);
            outputStream.flush();
            RadarDebugger.d("======================响应体=========================");
            // getResponseCode blocks until the server replies, which happens after the whole body
            // has been flushed.
            RadarDebugger.d("ResponseCode:" + httpURLConnection.getResponseCode() + ",ResponseMessage:" + httpURLConnection.getResponseMessage());
            if (httpURLConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                InputStream in = httpURLConnection.getInputStream();
                //对返回的内容进行读取
                String readLine;
                reader = new BufferedReader(new InputStreamReader(in, CHARSET));
                StringBuffer buffer = new StringBuffer();
                // readLine drops line terminators, so a multi-line body is joined without
                // newlines.
                while ((readLine = reader.readLine()) != null) {
                    buffer.append(readLine);
                }
                RadarDebugger.d("返回报文:" + buffer.toString());
                result = buffer.toString();
            } else {
                // A non-200 status is turned into an exception so that it shares the logging path
                // and returns the empty result.
                throw new Exception("Wrong status code");
            }
        } catch (Exception e) {
            RadarDebugger.e(e);
        } finally {
            // This cleanup runs on both success and failure; the writer and the reader may still
            // be null here, depending on where an exception occurred.
            if (httpURLConnection != null) {
                httpURLConnection.disconnect();
            }
            RadarIOUtils.closeStream(outputStream, reader);
        }
        return result;
    }

    /**
     * 给Http写参数
     *
     * @param params       请求参数
     * @param outputStream write out put
     * @param boundary     请求分隔符
     * @throws Exception 给Http写数据异常
     */
    private static void writeParams(Map<String, Object> params, OutputStream outputStream, String boundary) throws Exception {
        String logContent;
        try {
            // A null or empty map writes nothing, so the body then holds only file parts and the
            // closing delimiter.
            if (params != null && !params.isEmpty()) {
                logContent = "请求参数部分:\n";
                StringBuilder sb = new StringBuilder();
                // Each entry becomes one part: a delimiter line, a Content-Disposition naming the
                // field, a text/plain type, a blank line, then the value and CRLF. A null value is
                // appended as the text "null".
                for (Map.Entry<String, Object> entry : params.entrySet()) {
                    sb.append(PREFIX).append(boundary).append(LINE_END);
                    //content（name/filename）/contenttype/content+value
                    sb.append("Content-Disposition: form-data; name=\"").append(entry.getKey()).append("\"").append(LINE_END);
                    sb.append("Content-Type: text/plain; charset=utf-8").append(LINE_END);
                    sb.append("Content-Transfer-Encoding: 8bit").append(LINE_END);
                    sb.append(LINE_END);
                    sb.append(entry.getValue());
                    sb.append(LINE_END);
                }
                // All parameter parts are built in memory and sent with a single write.
                byte[] paramData = sb.toString().getBytes();//这里是其实是 content（name/filename）/contenttype/content
                outputStream.write(paramData);
                outputStream.flush();
                logContent += sb.toString();
            } else {
                logContent = "请求参数部分:\n空";
            }
            RadarDebugger.d(logContent);
        } catch (Exception e) {
            RadarDebugger.e(e);
            // Wrapping and rethrowing lets sendRequest abort the request instead of sending a body
            // without its parameters.
            throw new Exception(e);
        }

    }

    /**
     * 给Http写文件
     *
     * @param filesPath 文件路径
     * @throws Exception 给Http写数据异常
     */
    private static void writeFile(Map<String, File> filesPath, OutputStream outputStream, String boundary) throws Exception {
        FileInputStream fileInputStream = null;
        try {
            String logContent = "请求上传文件部分:\n";
            // With no files, no file parts are written; sendRequest still writes the closing
            // delimiter.
            if (filesPath == null || filesPath.isEmpty()) {
                logContent = "请求上传文件部分:\n空";
            } else {
                StringBuilder sb = new StringBuilder();
                for (Map.Entry<String, File> entry : filesPath.entrySet()) {
                    // The builder is reset for each file so that it holds only the current part's
                    // headers, which are also appended to the log.
                    sb.setLength(0);
                    sb.append(PREFIX).append(boundary).append(LINE_END);
                    // The filename comes from File.getName, so only the last path segment is sent;
                    // for example, /data/x/trace.log is sent as trace.log.
                    sb.append("Content-Disposition: form-data; name=\"").append(entry.getKey()).append("\"; filename=\"").append(entry.getValue().getName()).append("\"").append(LINE_END);
                    sb.append("Content-Type:").append("application/octet-stream;charset=UTF-8").append(LINE_END);
                    sb.append("Content-Transfer-Encoding: 8bit").append(LINE_END);
                    sb.append(LINE_END);

                    outputStream.write(sb.toString().getBytes());
                    fileInputStream = new FileInputStream(entry.getValue());
                    // File bytes are copied through a 1 MiB buffer, so memory use does not grow
                    // with file size.
                    byte[] bytes = new byte[1024 * 1024];//1M
                    int len;
                    while ((len = fileInputStream.read(bytes)) != -1) {
                        outputStream.write(bytes, 0, len);
                    }
                    // Closing each file here keeps at most one file open; the finally block covers
                    // a file left open when a read or write throws.
                    fileInputStream.close();
                    // CRLF after the content ends the part before the next delimiter.
                    outputStream.write(LINE_END.getBytes());
                    outputStream.flush();
                    // Only headers are logged, never file bytes.
                    logContent += sb.toString();
                }

            }
            RadarDebugger.d(logContent);
        } catch (Exception e) {
            RadarDebugger.e(e);
            throw new Exception(e);
        } finally {
            RadarIOUtils.closeStream(fileInputStream);
        }
    }
}
