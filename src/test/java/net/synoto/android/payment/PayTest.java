package net.synoto.android.payment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.webkit.WebView;

import net.synoto.android.AppSession;
import net.synoto.android.DeviceApplication;
import net.synoto.android.ServerTest;
import net.synoto.android.comms.ResponseCallback;
import net.synoto.android.locator.ApiClientFactory;
import net.synoto.android.models.WebPaymentResult;
import net.synoto.android.render.Screens;
import net.synoto.android.render.fragments.BasketTest;
import net.synoto.android.storage.AppData;
import net.synoto.android.wallet.WalletStore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

/** J8: paying for the basket on the web and with the card picker, from the checkout page. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp", application = DeviceApplication.class)
public class PayTest extends ServerTest {

    @Before
    public void emptyBasket() {
        // Each step clears state a test counts on: basket items, the stored payment result, the
        // server's record of results, preferences and saved cards.
        new BasketTest().emptyBaskets();
        AppData.setPaymentResult(null);
        AppSession.server.webPayResults.clear();
        AppData.clearPreferences();
        // Removes every saved card, so the card spinner starts with only its two fixed entries.
        net.synoto.android.locator.WalletStoreHolder.getInstance().deleteByJson("\"type\":\"card\"");
    }

    /** Home, shop, one single in the basket, Complete: the checkout page. */
    static Activity checkout() {
        Activity shop = BasketTest.shop();
        Screens.tap(Screens.open(shop, "Adult Single"), "ADD 1 TO YOUR BASKET");
        BasketTest.comeBackTo(shop);
        return Screens.open(shop, "Complete");
    }

    @Test
    public void theWebPaymentResultComesBackWith4722AndRidesOnceOnThePostback() {
        Activity checkout = checkout();
        Screens.tap(checkout, "Pay on the web");
        ShadowActivity.IntentForResult started = shadowOf(checkout).getNextStartedActivityForResult();
        // Empties the application's queue of started screens, so a later lookup of the next
        // started screen sees only what comes after this.
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        // 4722 is the request code here and also the result code the payment screen sets below.
        assertEquals(4722, started.requestCode);
        assertEquals("ORDER-1", started.intent.getStringExtra("PaymentRef"));

        WebPaymentActivity pay = Robolectric.buildActivity(WebPaymentActivity.class, started.intent).setup().get();
        WebView web = pay.findViewById(net.synoto.lothianbuses.R.id.payment_window);
        assertTrue(shadowOf(web).getLastLoadedUrl().contains("deltictickit"));
        // the partner's page ends on its result address
        shadowOf(web).getWebViewClient().onPageFinished(web, "http://payments.example/partner/result?status=success&msg=Thanks&id=77&barcode=1234");
        assertTrue(pay.isFinishing());
        assertEquals(4722, shadowOf(pay).getResultCode());

        // Hands the payment screen's result back to checkout, as Android does when that screen
        // returns.
        shadowOf(checkout).receiveResult(started.intent, shadowOf(pay).getResultCode(), shadowOf(pay).getResultIntent());
        Activity done = AppSession.follow(checkout);
        assertEquals("webpay_done", done.getIntent().getStringExtra("NodeID"));
        assertTrue(Screens.shown(done), Screens.shown(done).contains("\"Payment ORDER-1\"") && Screens.shown(done).contains("\"Paid\""));
        // Exactly one post carries the result: it rides once, not on every later request.
        assertEquals(1, AppSession.server.webPayResults.size());
        assertTrue(AppSession.server.webPayResults.get(0), AppSession.server.webPayResults.get(0).startsWith("Clients/Demo/PaymentDone "));
    }

    @Test
    public void aWebPaymentResultThatARequestCouldNotDeliverRidesOnTheNext() throws Exception {
        int closedPort;
        // A socket on port 0 takes a free port. Once it is closed nothing listens there, so the
        // first request fails to connect.
        try (java.net.ServerSocket free = new java.net.ServerSocket(0)) {
            closedPort = free.getLocalPort();
        }
        // A stored result, as a finished web payment leaves it, waiting to ride on a request.
        AppData.setPaymentResult(new WebPaymentResult(77, "Thanks", true, 1234, "ORDER-1"));
        ResponseCallback ignored = new ResponseCallback() {
            @Override public void onSuccess(String response) { }
            @Override public void onError(String error) { }
        };
        // This request cannot be delivered, so the stored result has to stay pending for the next
        // one.
        ApiClientFactory.getServerClient().sendRequest("http://127.0.0.1:" + closedPort + "/Clients/Demo/PaymentDone", ignored, null);
        Screens.settle();
        ApiClientFactory.getServerClient().sendRequest(AppSession.server.baseUrl() + "Clients/Demo/PaymentDone", ignored, null);
        Screens.settle();
        // one request after the failed one carries it: this post, or the app's own device-id post that may run beside it
        assertEquals(AppSession.server.webPayResults.toString(), 1, AppSession.server.webPayResults.size());
        // The JSON keeps the constructor's order: id 77, message, success, barcode 1234,
        // paymentRef.
        assertTrue(AppSession.server.webPayResults.get(0), AppSession.server.webPayResults.get(0).endsWith(" {\"id\":77,\"message\":\"Thanks\",\"success\":true,\"barcode\":1234,\"paymentRef\":\"ORDER-1\"}"));
    }

    @Test
    public void theCardPickerTakesNoPaymentUnlessTheProviderAnswersPaid() {
        Activity checkout = checkout();
        // Counts the requests made so far, so only the picker's own requests are checked below.
        int requests = AppSession.server.requests.size();
        Activity picker = Screens.open(checkout, "Pay by card");
        // With no paid answer from the provider, the picker closes straight away.
        assertTrue(picker instanceof VZeroPickerActivity && picker.isFinishing());
        assertEquals(1, AppSession.server.requests.subList(requests, AppSession.server.requests.size()).stream().filter(r -> r.endsWith("HandleEventWithNode")).count());
        // The single is still in the basket, so no payment was taken.
        assertEquals(1, AppData.getBuckets().get(0).getItemCount());

        // Only the next answer is paid. The first tap above got the default answer.
        BillingService.answerNextAsPaid("nonce-from-test");
        Activity paid = Screens.open(checkout, "Pay by card");
        assertEquals("paid", paid.getIntent().getStringExtra("NodeID"));
        assertTrue(Screens.shown(paid), Screens.shown(paid).contains("\"2.00\""));
        // the server's reply cleared the basket (ClientAction.Bucket.Clear)
        assertEquals(0, AppData.getBuckets().get(0).getItemCount());
    }

    @Test
    public void savedCardsAreListedAddedThroughTheServersFormAndRemoved() {
        Activity checkout = checkout();
        android.widget.Spinner cards = cardPicker(checkout.getWindow().getDecorView());
        assertEquals(2, cards.getAdapter().getCount());   // "Please select", "Add new"
        cards.setSelection(1);
        // Runs the queued main-thread work so the spinner's selection listener fires and opens the
        // form.
        shadowOf(Looper.getMainLooper()).idle();
        Activity form = AppSession.follow(checkout);
        assertEquals("wallet_form", form.getIntent().getStringExtra("NodeID"));
        ((android.widget.EditText) form.findViewById(net.synoto.lothianbuses.R.id.FormControlTextBox)).setText("4111 1111 1111 4242");
        Screens.open(form, "Save card");
        // Closes the form and returns, so checkout reloads the wallet with the new card.
        form.finish();
        BasketTest.comeBackTo(checkout);
        assertEquals(3, cards.getAdapter().getCount());
        assertEquals(3, cards.getCount());   // the spinner was told of the new card
        assertEquals("Card ending 4242", cards.getAdapter().getItem(2));

        Screens.open(checkout, "Forget my saved cards");
        BasketTest.comeBackTo(checkout);
        assertEquals(2, cardPicker(checkout.getWindow().getDecorView()).getAdapter().getCount());
    }

    @Test
    public void removingAWalletItemTakesAnUnderscoreInItsValueAsItself() {
        WalletStore wallet = net.synoto.android.locator.WalletStoreHolder.getInstance();
        wallet.add("Card ending 1111", "card", "{\"type\":\"card\",\"ref\":\"k_1\"}");
        wallet.add("Card ending 2222", "card", "{\"type\":\"card\",\"ref\":\"kx1\"}");
        // If the underscore matched any character, "kx1" would be removed too. The count of 1
        // shows it matches only itself.
        wallet.deleteByJson("\"ref\":\"k_1\"");
        assertEquals(1, wallet.getByType("card").size());
        assertEquals("Card ending 2222", wallet.getByType("card").get(0).getName());
    }

    /** The spinner the wallet picker fills (its label cell has one too, left empty). */
    static android.widget.Spinner cardPicker(android.view.View v) {
        // A spinner with no adapter, such as the label cell's, is passed over. The search is
        // depth-first, the first match in child order wins, and it returns null if there is none.
        if (v instanceof android.widget.Spinner && ((android.widget.Spinner) v).getAdapter() != null) return (android.widget.Spinner) v;
        if (v instanceof android.view.ViewGroup)
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
                android.widget.Spinner s = cardPicker(((android.view.ViewGroup) v).getChildAt(i));
                if (s != null) return s;
            }
        return null;
    }
}
