package net.synoto.android;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.InputType;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import net.synoto.android.intents.NavigationEngine;
import net.synoto.android.locator.DataCacheHolder;
import net.synoto.android.model.ContentNode;
import net.synoto.android.storage.AppData;
import net.synoto.android.utility.permissions.CameraPermissionCallback;

/**
 * Base of the app's screens. It applies the allow-screengrabs flag that the user node sets
 * (screen capture stays blocked unless the server allowed it), and holds the progress dialog,
 * the camera permission request, the ticket recovery dialog and the form dialog the screens share.
 */
public abstract class BaseActivity extends AppCompatActivity {

    /**
     * Ties onRequestPermissionsResult back to requestCameraPermission; results with other request
     * codes are passed over here.
     */
    private static final int CAMERA_PERMISSION_REQUEST = 4723;

    /** Set once a cell has hidden its content; later ticket cells on this screen stay hidden too. */
    public boolean hideContent = false;

    /** Set while ticket recovery has been asked for; barcodes stop refreshing and stay hidden. */
    public boolean barcodeRequested = false;

    private ProgressDialog progressDialog;
    private CameraPermissionCallback cameraPermissionCallback;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Applied in onCreate, so the window carries the flag before its first frame.
        applyScreengrabFlag();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The user node may have changed the flag since this screen was created.
        applyScreengrabFlag();
    }

    /** Screen capture is blocked unless the signed-in user's node allowed it. */
    private void applyScreengrabFlag() {
        if (AppData.isScreengrabsAllowed()) {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SECURE);
        } else {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
        }
    }

    public void keepScreenOn() {
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    public Drawable getTintedDrawable(int drawableRes, int colorRes) {
        // mutate() gives this drawable its own state, so the tint does not change other drawables
        // loaded from the same resource.
        Drawable drawable = DrawableCompat.wrap(ContextCompat.getDrawable(this, drawableRes)).mutate();
        DrawableCompat.setTint(drawable, ContextCompat.getColor(this, colorRes));
        return drawable;
    }

    /**
     * The callback gets whether the camera was granted, and whether the system would still show the
     * request again (the user has not refused for good).
     */
    public void requestCameraPermission(CameraPermissionCallback callback) {
        // Only one callback is kept. A second request made before the answer replaces the first
        // callback.
        cameraPermissionCallback = callback;
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, CAMERA_PERMISSION_REQUEST);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == CAMERA_PERMISSION_REQUEST && cameraPermissionCallback != null) {
            // An empty result, which is what an interrupted request gives, counts as refused.
            boolean granted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
            boolean showRequest = ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CAMERA);
            // The field is cleared before the call. A callback that requests again can then
            // install its own callback without it being wiped.
            CameraPermissionCallback callback = cameraPermissionCallback;
            cameraPermissionCallback = null;
            callback.onPermissionResult(granted, showRequest);
        }
    }

    public void showProgress(boolean show, String label) {
        if (show) {
            // Created once and reused. The user cannot dismiss it, because setCancelable is false.
            if (progressDialog == null) {
                progressDialog = new ProgressDialog(this);
                progressDialog.setCancelable(false);
            }
            progressDialog.setMessage(label);
            // No dialog is shown over a finishing screen, and an already showing dialog is not
            // shown twice.
            if (!progressDialog.isShowing() && !isFinishing()) {
                progressDialog.show();
            }
        } else if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    public void setLoading(boolean loading, String label) {
        showProgress(loading, label);
    }

    /**
     * Tells the user that a ticket cannot be shown until its keys are recovered. The reason is
     * "barcode" (the ticket's data could not be read on this device) or "server" (the server
     * refused the key timestamp). Ticket content stays hidden from then on; the dialog is shown
     * once per screen.
     */
    public void showTicketRecoveryDialog(String reason) {
        if (barcodeRequested) {
            return;
        }
        // The flag is set before the finishing check. A dialog that is never shown still counts,
        // and ticket content stays hidden.
        barcodeRequested = true;
        timber.log.Timber.d("Ticket recovery requested: %s", reason);

        if (isFinishing()) {
            return;
        }
        new AlertDialog.Builder(this)
                .setTitle(DataCacheHolder.getInstance().getString("Information"))
                .setMessage(DataCacheHolder.getInstance().getString("TicketRecovery"))
                .setPositiveButton(DataCacheHolder.getInstance().getString("OK"), null)
                .show();
    }

    /** A cell that could not produce its content has hidden itself. */
    public void onFragmentHidden(String tag) {
        timber.log.Timber.d("Fragment hidden: %s", tag);
        hideContent = true;
    }

    /**
     * Shows a server form request (Node.Internal.SimpleRequest): the first node is the request,
     * its text boxes become inputs whose values are kept like any form value, and each button
     * sends its click event.
     */
    public void showFormDialog(ArrayList<ContentNode> nodes) {
        // A null or empty list shows nothing.
        if (nodes == null || nodes.isEmpty()) {
            return;
        }
        // The loop below also scans this request node, so it becomes an input if it is itself a
        // text box.
        ContentNode request = nodes.get(0);

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        final Map<String, EditText> inputs = new HashMap<>();
        ContentNode button = null;
        for (ContentNode node : nodes) {
            // Node type names are compared ignoring case.
            if (node.getType().equalsIgnoreCase("Node.FormControls.TextBox")) {
                EditText input = new EditText(this);
                input.setHint(node.getName());
                if (node.isPassword()) {
                    input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                }
                layout.addView(input);
                // Inputs are keyed by node id, so two text boxes with the same id keep only the
                // later field.
                inputs.put(node.getNodeId(), input);
            } else if (node.getType().equalsIgnoreCase("Node.FormControls.Button") && button == null) {
                button = node;
            }
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setTitle(request.getName())
                .setView(layout)
                .setNegativeButton(DataCacheHolder.getInstance().getString("Cancel"), null);
        // With no button node, the dialog offers only Cancel.
        if (button != null) {
            final String buttonId = button.getNodeId();
            builder.setPositiveButton(button.getName(), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Every value is stored before the click event is sent.
                    for (Map.Entry<String, EditText> input : inputs.entrySet()) {
                        AppData.putPreference(input.getKey(), input.getValue().getText().toString());
                    }
                    Map<String, String> parameters = new HashMap<>();
                    parameters.put("InitType", "HandleControlClickEvent");
                    parameters.put("ControlNodeID", buttonId);
                    new NavigationEngine(BaseActivity.this).dispatchRequest(null, parameters);
                }
            });
        }
        builder.show();
    }
}
