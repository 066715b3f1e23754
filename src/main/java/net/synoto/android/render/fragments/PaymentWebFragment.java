/*
 * Hosts a web payment page in a WebView and reports its outcome to the attached activity.
 * onCreateView reads the start URL and payment reference from the arguments, onResume turns on
 * JavaScript and zoom, installs the client and loads the page, and every finished page is checked
 * against the result address. A matching URL that names status, msg and id is parsed into a
 * WebPaymentResult and passed to the WebPaymentListener taken from the context in onAttach.
 */
package net.synoto.android.render.fragments;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import net.synoto.android.models.WebPaymentResult;
import net.synoto.android.payment.WebPaymentListener;
import net.synoto.lothianbuses.R;

public class PaymentWebFragment extends BaseCellFragment {
  /**
   * Only scheme, host, port and path prefix are compared against this address; its query is not
   * used.
   */
  private static final Uri PAYMENT_RESULT_URI =
      Uri.parse("http://payments.example/partner/result");

  private String url;
  private String paymentRef;
  private WebView webView;
  private WebPaymentListener paymentListener;

  private WebViewClient webViewClient = new WebViewClient() {
    @Override public boolean shouldOverrideUrlLoading(WebView view, String url) {
      // Returning false lets the WebView load every navigation itself, so a redirect to the result
      // address still ends in onPageFinished.
      return false;
    }

    @Override public void onPageFinished(WebView view, String url) {
      // This test is a plain substring check on the whole URL; the parameters are read properly in
      // handlePaymentResult.
      if (isPaymentResultUrl(url)
          && url.contains("status=")
          && url.contains("msg=")
          && url.contains("id=")) {
        handlePaymentResult(url);
      }
    }
  };

  /**
   * True only when scheme and host match ignoring case, ports are equal (both -1 when
   * unspecified), there is no user info and the path starts with the result path, so a longer path
   * under it also matches.
   */
  private static boolean isPaymentResultUrl(String url) {
    if (url == null) {
      return false;
    }
    Uri uri = Uri.parse(url);
    String path = uri.getPath();
    return PAYMENT_RESULT_URI.getScheme().equalsIgnoreCase(uri.getScheme())
        && PAYMENT_RESULT_URI.getHost().equalsIgnoreCase(uri.getHost())
        && uri.getPort() == PAYMENT_RESULT_URI.getPort()
        && uri.getUserInfo() == null
        && path != null
        && path.startsWith(PAYMENT_RESULT_URI.getPath());
  }

  private void handlePaymentResult(String url) {
    timber.log.Timber.d("Result is: %s", url);
    WebPaymentResult result = null;
    try {
      Uri uri = Uri.parse(url);

      String status = uri.getQueryParameter("status");
      String msg = uri.getQueryParameter("msg");
      String id = uri.getQueryParameter("id");
      String barcode = uri.getQueryParameter("barcode");

      // Barcode is required here too; without all four parameters result stays null and null is
      // what the listener receives.
      if ((status != null && msg != null) && (id != null && barcode != null)) {
        // Any status other than exactly "success", with that case, counts as a failure.
        boolean ok = status.equals("success");
        // A non-numeric id or barcode throws, and the catch below replaces it with a failed result
        // with zero ids and an empty reference.
        int idInt = Integer.parseInt(id);
        int barcodeInt = Integer.parseInt(barcode);
        result = new WebPaymentResult(idInt, msg, ok, barcodeInt, paymentRef);
      }
    } catch (Exception ex) {
      timber.log.Timber.e("Failed to parse the payment result: %s", ex.getLocalizedMessage());
      result = new WebPaymentResult(0, "Failed to parse payment", false, 0, "");
    }

    paymentListener.onPaymentResult(result);
  }

  @Override public View onCreateView(LayoutInflater inflater, ViewGroup container,
      Bundle savedInstanceState) {
    rootView = inflater.inflate(R.layout.webview_layout, container, false);
    webView = rootView.findViewById(R.id.payment_window);

    Bundle bundle = getArguments();
    url = bundle.getString("URL");
    paymentRef = bundle.getString("PaymentRef");
    return rootView;
  }

  @Override public void onResume() {
    super.onResume();
    // Settings are reapplied and the page reloaded from the start URL on every resume.
    webView.getSettings().setJavaScriptEnabled(true);
    webView.getSettings().setSupportZoom(true);
    webView.setWebViewClient(webViewClient);
    webView.loadUrl(url);
  }

  @Override public void onAttach(Context context) {
    super.onAttach(context);
    try {
      // If the context does not implement the listener, the error is logged and paymentListener
      // stays null.
      paymentListener = (WebPaymentListener) context;
    } catch (ClassCastException ex) {
      timber.log.Timber.e("Failed to attach listener for payment. Activity must implement the listener");
    }
  }
}
