package net.synoto.android.payment;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import java.util.HashMap;
import java.util.Map;

import net.synoto.android.intents.NavigationEngine;
import net.synoto.android.locator.ModelHolder;
import net.synoto.android.model.ContentNode;
import net.synoto.android.storage.AppData;

/**
 * Payment through the Braintree v.zero drop-in (Node.FormControls.VZeroPicker). Extra "NodeID": the picker node in the cache. The provider is asked
 * for a payment method; when it gives one, its nonce becomes the picker's form value and the
 * picker's click event goes to the server, which takes the payment. A cancel just closes the screen.
 */
public class VZeroPickerActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final String nodeId = getIntent().getStringExtra("NodeID");
        ContentNode pickerNode = ModelHolder.getInstance().findNode(nodeId);

        BillingService.requestPayment(provider(), pickerNode, new BillingService.Listener() {
            @Override
            public void onPaid(String nonce) {
                // The nonce is stored before dispatching, so the click event finds it as the
                // picker's form value.
                AppData.putPreference(nodeId, nonce);

                Map<String, String> parameters = new HashMap<>();
                parameters.put("InitType", "HandleControlClickEvent");
                parameters.put("ControlNodeID", nodeId);
                // This is sent through the stack's first activity rather than this one, which
                // finishes on the next line.
                new NavigationEngine(AppData.getActivityStack().getFirst()).dispatchRequest(null, parameters);
                finish();
            }

            @Override
            public void onCancelled() {
                // A cancel stores no nonce and sends no event.
                finish();
            }
        });
    }

    /** The provider the billing service is asked through. */
    protected String provider() {
        return "vzero";
    }
}
