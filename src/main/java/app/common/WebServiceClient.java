/*
 * Posts form-encoded parameters to a server method on a background thread, unwraps the XML
 * response and hands the text to registered listeners. execute builds the request body, then
 * starts a worker that runs requestTask, which shows an optional loading dialog, calls sendRequest
 * and then notifies listeners and dismisses the dialog. The dialog and listener steps are posted
 * through Handlers, so they run on the Looper of the thread that built the client. A static
 * per-method table decides whether each call asks the server for gzip, using the sizes of earlier
 * responses.
 */
package app.common;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.util.Xml;
import android.view.WindowManager;

import com.yw.acsh2.R;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Enumeration;
import java.util.EventListener;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.zip.GZIPInputStream;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import ui.LoadingDialog;
import widget.ToastUtils;

public class WebServiceClient {
    /**
     * Shared by all instances; it is set to false the first time a response requested as gzip
     * fails to decompress, and after that gzip is no longer requested for any method.
     */
    public static boolean gzipEnabled = true;
    /**
     * Per-method counters: gzipHits counts responses where compression paid off (or would have),
     * plainHits counts the rest, and useGzip is true only while gzipHits is strictly greater.
     */
    private class MethodStats {
        public String name;
        public boolean useGzip;
        public int plainHits;
        public int gzipHits;
    }
    public static ConcurrentHashMap<String, MethodStats> methodStats = new ConcurrentHashMap<>();

    /**
     * 为true时在请求线程中直接通知监听器
     */
    private boolean synchronous;
    private int retryCount;
    /**
     * Receives the method name, the request id given to the constructor, and the parsed text,
     * which is null on any network or parse failure.
     */
    public interface ResultListener extends EventListener {
        void onResult(String methodName, int requestId, String result);
    }

    private String methodName;
    private int requestId;

    private Thread worker = null;
    private String waitMessage;
    /**
     * Read from AppPreferences when each client is created, unless the serverPath constructor
     * replaces it.
     */
    private String serverPath = AppPreferences.getInstance().getString("ServerPath");
    private String signKey = "YOUR_SIGN_KEY"; // 请求中附带的key参数

    private Context context;
    private Vector<ResultListener> listeners;
    private Lock listenersLock;
    private LoadingDialog progressDialog = null;
    private String result = null;

    /**
     * Accumulates across calls to buildBody; a second execute on the same instance appends to the
     * earlier parameters.
     */
    String requestBody;

    /**
     * When waitting is true the wait text is loaded from resources, and a non-null waitMessage is
     * what makes requestTask show the dialog.
     */
    public WebServiceClient(Context context, int requestId, boolean waitting, String methodName) {
        this.listeners = new Vector<ResultListener>();
        this.listenersLock = new ReentrantLock();
        this.methodName = methodName;
        this.context = context;
        this.requestId = requestId;
        if (waitting) {
            this.waitMessage =(String) context.getResources().getText(R.string.wait);
        }
    }

    public WebServiceClient(
            Context context, String serverPath, int requestId, boolean waitting, String methodName) {
        this.listeners = new Vector<ResultListener>();
        this.listenersLock = new ReentrantLock();
        this.methodName = methodName;
        this.context = context;
        this.requestId = requestId;
        this.serverPath = serverPath;
        if (waitting) {
            this.waitMessage =(String) context.getResources().getText(R.string.wait);
        }
    }

    /**
     * A null waitMessage means no loading dialog is shown.
     */
    public WebServiceClient(
            Context context, int requestId, String waitMessage, String methodName) {
        this.listeners = new Vector<ResultListener>();
        this.listenersLock = new ReentrantLock();
        this.methodName = methodName;
        this.context = context;
        this.requestId = requestId;
        this.waitMessage = waitMessage;
    }

    /**
     * The result is stored in the field before listenerHandler reads it, and because all three
     * Handlers share one Looper queue, listeners are notified before the dialog is dismissed.
     */
    private Runnable requestTask = new Runnable() {
        @Override
        public void run() {
            if (waitMessage != null) {
                dialogHandler.sendEmptyMessage(0);
            }

            result = sendRequest();

            if (!synchronous) {
                listenerHandler.sendEmptyMessage(0);
            } else {
                notifyListeners(methodName, requestId, result);
            }

            if (waitMessage != null) {
                dismissHandler.sendEmptyMessage(0);
            }
        }
    };

    /**
     * Returns the text of the last string element in the response, or null if the connection, read
     * or parsing fails.
     */
    private String sendRequest() {
        HttpURLConnection conn = null;
        try
        {
            URL url = new URL(serverPath + "/" + methodName);
            // getBytes uses the platform default charset, which is UTF-8 on Android; the values
            // are already URL-encoded, so the body is plain ASCII.
            byte[] requestBytes = requestBody.getBytes();
            if (ServerConfig.enabled) {
                Log.i("WebService", "Request[" + methodName + "]:" + requestBytes.length);
            }
            conn = (HttpURLConnection)url.openConnection();

            // Connecting and each wait for response data are limited to 5000 ms, so a server
            // that never answers ends the request with a null result.
            conn.setConnectTimeout(5000);
            conn.setReadTimeout(5000);
            conn.setDoOutput(true);
            conn.setDoInput(true);
            conn.setUseCaches(false);
            // 设置请求方式为post
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Accept", "text/html,application/xhtml+xml,application/xml");

            // The first call for a method creates its stats entry with useGzip true, so gzip is
            // requested if gzipEnabled allows it; later calls follow that method's useGzip.
            boolean gzip = true;

            if (methodStats.containsKey(methodName)) {
                if (methodStats.get(methodName).useGzip) {
                    gzip = gzipEnabled;
                } else {
                    gzip = false;
                }
            } else {
                MethodStats stats = new MethodStats();
                stats.name = methodName;
                stats.useGzip = true;
                methodStats.put(methodName, stats);
                gzip = gzipEnabled;
            }

            if (gzip) {
                conn.setRequestProperty("Accept-Encoding", "gzip");
            }

            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            //请求头
            conn.setRequestProperty("Content-Length", String.valueOf(requestBytes.length));
            conn.getOutputStream().write(requestBytes);
            conn.getOutputStream().flush();
            conn.getOutputStream().close();
            //调用数据流
            InputStream is = conn.getInputStream();
            ByteArrayOutputStream outSteam = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int len;

            while( (len = is.read(buffer))!= -1) {
                outSteam.write(buffer, 0, len);
            }

            byte[] bytes = outSteam.toByteArray();

            // A null from gunzip means the body was not gzip data, so it is used as received.
            if (gzip) {
                byte[] data = gunzip(bytes);
                if (data != null) {
                    if (ServerConfig.enabled) {
                        Log.i("WebService", "Reponse[" + methodName + "]:" + data.length + ",GZIP:" + bytes.length + "," + new String(data, "UTF-8"));
                        if (methodStats.containsKey(methodName)) {
                            // Compares decompressed and compressed sizes: for example a 300-byte
                            // body that expands to 2000 bytes counts a gzipHit, while data that
                            // expands to less than its compressed size counts a plainHit. These
                            // counters change only when ServerConfig.enabled is true.
                            if(data.length < bytes.length) {
                                methodStats.get(methodName).plainHits++;
                            } else {
                                methodStats.get(methodName).gzipHits++;
                            }

                            methodStats.get(methodName).useGzip = methodStats.get(methodName).gzipHits > methodStats.get(methodName).plainHits;
                        }
                    }
                    bytes = data;
                } else {
                    // The raw bytes stay in use, and gzip is turned off for every method on every
                    // client.
                    gzipEnabled = false;
                    if (ServerConfig.enabled) {
                        Log.i("WebService", "Reponse[" + methodName + "]:" + bytes.length + "," + new String(bytes, "UTF-8"));
                    }
                }
            } else {
                if (ServerConfig.enabled)
                    Log.i("WebService", "Reponse[" + methodName + "]:" + bytes.length + "," + new String(bytes, "UTF-8"));

                if (methodStats.containsKey(methodName)) {
                    // With no gzip requested, a body over 400 bytes counts as a case where gzip
                    // would have helped; after 2 such hits against 1 short reply, useGzip turns
                    // true and the next call asks for gzip.
                    if (bytes.length > 400) {
                        methodStats.get(methodName).gzipHits++;
                    } else {
                        methodStats.get(methodName).plainHits++;
                    }

                    methodStats.get(methodName).useGzip = methodStats.get(methodName).gzipHits > methodStats.get(methodName).plainHits;
                }
            }

            outSteam.close();
            is.close();

            // The response is expected to be XML whose useful text sits in a string element; if
            // there are several, the last one wins, and if there are none the result is null.
            XmlPullParser xmlParser = Xml.newPullParser();
            String result = null;
            try {
                // 设置输入流 并指明编码方式
                xmlParser.setInput(new ByteArrayInputStream(bytes), "UTF-8");
                int eventCode = xmlParser.getEventType();
                // 直到文档的结尾处就停止解析
                while (eventCode != XmlPullParser.END_DOCUMENT) {
                    switch (eventCode) {
                        case XmlPullParser.START_TAG:
                            // nextText moves the parser to the end tag, so the following next call
                            // continues after the element.
                            if ("string".equals(xmlParser.getName())) {
                                result = xmlParser.nextText();
                            }
                            break;
                        default:
                            break;
                    }
                    eventCode = xmlParser.next();
                }

            } catch (XmlPullParserException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }

            return result;
        }
        catch(Exception e)
        {
            e.printStackTrace();
            // Releases the stream and socket a failed read left open.
            if (conn != null) {
                conn.disconnect();
            }
        }

        return null;
    }

    /**
     * Created without a Looper argument, so it delivers on the Looper of the thread that
     * constructed this client, normally the main thread.
     */
    private Handler listenerHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            try {
                super.handleMessage(msg);
                notifyListeners(methodName, requestId, result);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    private Handler dialogHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            try {
                super.handleMessage(msg);
                showDialog(waitMessage);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    private Handler dismissHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            try {
                super.handleMessage(msg);
                dismissDialog();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Runs requestTask again on a new worker and shows a network-error toast, but only once
     * retryCount is at least 2.
     */
    private Handler retryHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            try {
                super.handleMessage(msg);
                if(retryCount<2){

                }else{
                    retryCount++;
                    // 用来发送请求的线程
                    worker = new Thread(requestTask);
                    worker.start();

                    ToastUtils.makeText(R.string.waring_internet_error).show();

                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };





    /**
     * Example: entries a=1 and b="x y" give "a=1&b=x+y&key=" followed by the sign key, in the
     * map's iteration order. A null value makes toString throw a NullPointerException, which is
     * not caught here.
     */
    private void buildBody(Map<String, Object> map  ) {

        Iterator it = map.entrySet().iterator();
        while (it.hasNext()){
            Map.Entry entry = (Map.Entry) it.next();
            try {
                if (requestBody == null || requestBody.length() == 0) {
                    requestBody = entry.getKey()+ "="+ URLEncoder.encode(entry.getValue().toString(), "utf-8");
                } else {
                    requestBody += "&" + entry.getKey()+ "="+URLEncoder.encode(entry.getValue().toString(), "utf-8");
                }
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
        // The sign key is added only when the caller supplied neither "Key" nor "key".
        if (!map.containsKey("Key") && !map.containsKey("key")) {
            requestBody = (requestBody == null ? "" : requestBody + "&") + "key=" + signKey;
        }
    }

    /**
     * The dialog is created once and reused until dismissDialog clears it; a BadTokenException,
     * thrown when the window token is no longer valid, is ignored and no dialog appears.
     */
    private void showDialog(final String waitMessage) {
        try {
            if (progressDialog == null) {
                    progressDialog = LoadingDialog.create(context);
                    progressDialog.setMessage(waitMessage);
                    progressDialog.setCancelable(false);
            }

            progressDialog.show();
        }	catch(WindowManager.BadTokenException e) {

        }
    };

    private void dismissDialog() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    /**
     * Returns null on any exception, including input that is not gzip data, which is what
     * sendRequest uses to detect uncompressed replies.
     */
    public static byte[] gunzip(byte[] bytes) {
        try {
            ByteArrayInputStream bais = new ByteArrayInputStream(bytes);
            GZIPInputStream gis = new GZIPInputStream(bais);
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            byte[] buf = new byte[1024];

            int len;
            while((len = gis.read(buf)) != -1) {
                baos.write(buf, 0, len);
            }

            bytes = baos.toByteArray();
            baos.close();
            gis.close();
            bais.close();
            return bytes;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Resets synchronous, so listeners are called on the constructing thread's Looper rather than
     * on the worker.
     */
    public void execute(Map<String, Object> map) {
        synchronous = false;
        buildBody(map);

        // 用来发送请求的线程
        worker = new Thread(requestTask);
        worker.start();
    }

    /**
     * Listeners are kept in registration order and are all called for the single result of this
     * client.
     */
    public void addListener(ResultListener l) {
        this.listenersLock.lock();
        try
        {
            this.listeners.addElement(l);
        }
        finally
        {
            this.listenersLock.unlock();
        }
    }

    /**
     * Exceptions thrown by a listener are caught and printed, which stops the remaining listeners
     * from being called.
     */
    public void notifyListeners(String method, int requestId, String result) {
        try {
            Enumeration<ResultListener> listeners = this.listeners.elements();
            while (listeners.hasMoreElements()) {
                ResultListener listener = listeners.nextElement();
                if (listener != null) {
                    listener.onResult(method, requestId, result);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
