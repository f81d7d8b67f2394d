/*
 * Drives the WebView that shows the HTML screens and sets up its clients and settings in the
 * constructor. After each page finishes loading, it injects JavaScript globals: AndroidDevice
 * (brand, model, version code, shop key, tdif), then Data and DataJson from the last load call,
 * then calls the page's webViewPageFinished hook if the page defines one. Load errors and console
 * errors are stored with pref.addError. Pages call back into the app through MyWebAppInterface,
 * registered as "Android". load stores the data before loading, so onPageFinished injects the
 * values of the most recent call.
 */
package ag.bot.aplayer.ui;

import ag.bot.aplayer.BuildConfig;
import ag.bot.aplayer.G;
import ag.bot.aplayer.MainActivity;
import ag.bot.aplayer.R;
import ag.bot.aplayer.tools.Alog;
import ag.bot.aplayer.tools.MyPref;
import ag.bot.aplayer.tools.T;

import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.json.JSONObject;

public class MyWeb {
    private MainActivity ma;
    private MyPref pref;
    /**
     * Text placed as the body of a JavaScript object literal; kept until the next load, and
     * injected after every page finish.
     */
    private String data = "";
    /**
     * Raw JSON text that is quoted and then parsed inside the page, unlike data, which is inserted
     * as it is.
     */
    private String dataJson = "";

    public WebView wv; /* WebView is GUI control */

    public MyWeb( MainActivity ma, WebView wv) {
        this.ma = ma;
        this.pref = ma.pref;
        this.wv = wv;

        wv.setWebViewClient( new WebViewClient() {
            @Override
            public void onPageFinished( WebView view, String url) {
                // String values go through JSONObject.quote, so a model named My "X" becomes "My
                // \"X\"" and cannot break the script; the version code and tdif are inserted as
                // bare numbers.
                String androidDevice = "var AndroidDevice = { " +
                        "brand:" + JSONObject.quote( Build.BRAND) + ", " +
                        "model:" + JSONObject.quote( Build.MODEL) + ", " +
                        "aris:" + BuildConfig.VERSION_CODE + ", " +
                        "shop:" + JSONObject.quote( pref.getSKey()) + ", " +
                        "tdif:" + pref.getTdif() +
                        "}";
                w("load HTML - AndroidDevice: " + androidDevice);
                wv.evaluateJavascript( androidDevice, null);
                if ( ! T.empty( data)) {
                    // For example, data a:1, b:"x" yields var Data = {a:1, b:"x"}, so data must be
                    // valid object-literal content.
                    w("load HTML - Data: " + "var Data = {" + data + "}");
                    wv.evaluateJavascript( "var Data = {" + data + "}", null);
                }
                if ( ! T.empty( dataJson)) {
                    // Invalid JSON is caught and logged to the page console instead of stopping
                    // the script; DataJson is assigned without var.
                    String parseDataJson = "try { DataJson = JSON.parse(" + JSONObject.quote( dataJson) + "); } catch(e) { console.log(e)}";
                    w("load HTML - DataJson: " + parseDataJson);
                    wv.evaluateJavascript( parseDataJson, null);
                }
                // Called last, so the page hook sees AndroidDevice, Data and DataJson already
                // defined.
                wv.evaluateJavascript( "if (typeof webViewPageFinished === 'function') webViewPageFinished()", null);
            }

            @Override
            public void onReceivedError( WebView view, WebResourceRequest request, WebResourceError error) {
                w( "onReceivedError: " + error);
                pref.addError( error.toString());
            }
        });
        wv.setWebChromeClient( new WebChromeClient() {
            @Override
            public boolean onConsoleMessage( ConsoleMessage cm) {
                String txt = cm.messageLevel() + " " + cm.message() + " " + cm.sourceId() + " " + cm.lineNumber();
                w( "onConsoleMessage: " + txt);
                // Only ERROR-level console messages are stored; all levels are logged. Returning
                // false leaves the default console handling in place.
                if ( cm.messageLevel().equals( ConsoleMessage.MessageLevel.ERROR)) {
                    pref.addError( txt);
                }

                return false;
            }

            @Override
            public void onPermissionRequest( PermissionRequest request) {
                /* Grant the requested resources to pages from the config's own host only */
                if ( T.eq( request.getOrigin().getHost(), Uri.parse( pref.getUrl()).getHost())) request.grant( request.getResources());
                else request.deny();
            }
        });

        wv.setBackgroundColor( Color.BLACK);

        /* Settings */
        WebSettings ws = wv.getSettings();
        ws.setJavaScriptEnabled( true);
        ws.setMediaPlaybackRequiresUserGesture( false); /* allows to run video without user gesture */

        ws.setMixedContentMode( WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE); /* plain-HTTP images and video, no scripts */

        ws.setDomStorageEnabled( true);

        ws.setAllowContentAccess( true);
        ws.setAllowFileAccess( true);
        // Scripts in file URLs may not read other files or reach other origins, although file
        // access itself stays enabled.
        ws.setAllowFileAccessFromFileURLs( false);
        ws.setAllowUniversalAccessFromFileURLs( false);

        ws.setCacheMode( WebSettings.LOAD_CACHE_ELSE_NETWORK); /* Use cache when available, otherwise network */

        ws.setUserAgentString( G.aris + " " + ws.getUserAgentString());

        /* WebView: JavaScript to call Class-functions */
        wv.addJavascriptInterface( new MyWebAppInterface( ma), "Android");
    }

    /**
     * Runs on the UI thread; if wv was cleared by destroy, the view is looked up again by id. The
     * script is wrapped in try/catch, so "foo()" becomes "try { foo() } catch(err) {}", and its
     * exceptions are dropped.
     */
    public void evaluateJavascript( final String js) {
        ma.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if ( wv == null) {
                    w("evaluateJavascript: vw is NULL - get it again");
                    wv = ma.findViewById( R.id.webview);
                    if ( wv == null) {
                        w("evaluateJavascript: vw is still NULL");
                        wv = ma.findViewById( R.id.webview);
                        return;
                    }
                }
                String script = "try { " + js + " } catch(err) {}";
                wv.evaluateJavascript( script, null);
            }
        });
    }

    public void load( String url, String data, String dataJson) {
        w("load: " + url);
        w("load: " + data);
        w("load: " + dataJson);
        this.data = data;
        this.dataJson = dataJson;

        // With no WebView the data is still stored, but nothing is loaded or shown; this runs on
        // the caller's thread, unlike empty.
        if ( wv == null) return;
        wv.loadUrl( url);
        wv.setVisibility( View.VISIBLE);
    }

    public void empty() {
        if ( wv == null) return;

        ma.runOnUiThread( new Runnable() {
            @Override
            public void run() {
                // Loading about:blank clears the page content, so a hidden page no longer shows
                // what it had shown.
                wv.loadUrl( "about:blank");
                wv.setVisibility( View.GONE);
            }
        });
    }

    /**
     * After this, load and empty return early, and evaluateJavascript tries to find the view
     * again.
     */
    public void destroy() {
        if ( wv != null) {
            wv.destroy();
            wv = null;
        }
    }

    protected void w( String text) {
        Alog.w( "MyWeb", text);
    }

    private void toast( final String msg) {
        ma.runOnUiThread( new Runnable() {
            @Override
            public void run() {
                ma.toast( msg);
            }
        });
    }
}
