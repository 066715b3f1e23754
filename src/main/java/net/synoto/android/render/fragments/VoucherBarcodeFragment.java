package net.synoto.android.render.fragments;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;

import net.synoto.android.BaseActivity;
import net.synoto.android.bridge.ScriptBridge;
import net.synoto.android.locator.ConfigFactory;
import net.synoto.android.locator.DataCacheHolder;
import net.synoto.android.locator.ModelHolder;
import net.synoto.android.model.ContentNode;
import net.synoto.android.util.DateUtils;
import net.synoto.android.util.DisplayUtils;
import net.synoto.android.util.TicketUtils;
import net.synoto.android.render.AutoResizeTextView;
import net.synoto.android.render.VoucherFilter;
import net.synoto.android.render.image.BarcodeRenderer;
import net.synoto.android.storage.AppData;
import net.synoto.lothianbuses.R;

public class VoucherBarcodeFragment extends BaseCellFragment {

  private float brightness = 1.0f;
  private ImageView barcodeImage;
  private ViewGroup.LayoutParams imageLayoutParams;

  private ScriptBridge encoder;
  private AutoResizeTextView expiredTextView;


  private ContentNode ticket;


  private int refreshIntervalMs = 5000;
  private Handler handler = new Handler();
  private Runnable refreshTask;

  @Override public void onAttach(Context context) {
    super.onAttach(context);

    // The brightness in effect when attached is saved so that onPause can restore it.
    brightness = DisplayUtils.getScreenBrightness(getActivity());
  }

  private int barcodeWidth;

  private LinearLayout expiredLayout;

  private void showBarcodeIfNotFirst() {
    // The first activity on the stack holds the barcodeRequested flag shared across screens.
    BaseActivity ba = (BaseActivity) AppData.getActivityStack().getFirst();
    ba.showTicketRecoveryDialog("barcode");
    // When a barcode is requested elsewhere, this screen's content is hidden.
    if (ba.barcodeRequested) {
      rootView.setVisibility(View.GONE);
    }
  }

  @Override
  public void onPause() {
    super.onPause();

    // restore brightness
    DisplayUtils.setBrightness(getActivity(),brightness);
    // Remove pending refreshes
    if(handler!=null) {
      // Pending refreshes are removed so the loop does not keep running while the screen is not
      // shown.
      handler.removeCallbacks(refreshTask);
    }
  }

  @Override
  public void onResume() {
    super.onResume();

    // maximize brightness on this screen.
    if(ticket.getKind().equals(VoucherFilter.VoucherState.ACTIVE)){
    DisplayUtils.setBrightness(getActivity(),1.0f);
  }

    // schedule refresh.
    if (refreshIntervalMs > 0 && handler!=null) {
      // The first refresh waits one interval, since onCreateView already drew the barcode once.
      handler.postDelayed(refreshTask, refreshIntervalMs);
    }
  }

  boolean timestampFailed = false;

  private void showNfcPrompt() {
    // The prompt appears only if the config enables it and NFC is currently on; OK opens the
    // system NFC settings.
    if (ConfigFactory.createConfig().isNfcAlertEnabled() && DisplayUtils.isNfcEnabled()) {
      AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
      builder.setTitle(DataCacheHolder.getInstance().getString("Information"));
      builder.setMessage(DataCacheHolder.getInstance().getString("AlertNfcEnabled"));
      builder.setPositiveButton(DataCacheHolder.getInstance().getString("OK"), (dialog, which) -> {
        Intent nfcSettings = new Intent(Settings.ACTION_NFC_SETTINGS);
        startActivity(nfcSettings);
      });
      builder.setNegativeButton(DataCacheHolder.getInstance().getString("Cancel"),
          (dialog, which) -> dialog.dismiss()).show();
    }
  }

  private void showExpiredText() {

    TextView expiredReminder = rootView.findViewById(R.id.expired_text_view);
    expiredReminder.setText(DataCacheHolder.getInstance().getString("Expired"));
    expiredReminder.setAllCaps(true);
    Date zoneTime =
        DateUtils.parseDate(ticket.getExpiry());

    // Detailed expiry text needs both config switches and expiry details on the ticket; otherwise
    // only the plain "Expired" reminder is set.
    if (ConfigFactory.createConfig().isExpiryDetailsEnabled() && ConfigFactory.createConfig().isExpiryDateEnabled() && ticket.hasExpiryDetails()) {

      /*
       * Round-down expiry settings of the ticket.
       */
      final String roundDownUntilTime =
          ticket.getTag("Ticket.RoundExpiryDownToTime");
      final boolean isRoundDownTimeIncluded =
          ticket.getTag("DisplayRoundDownExpiryTime").equalsIgnoreCase("1");
      // An empty round-down tag means no round-down time, so the full date and time are shown.
      final boolean isValidRoundDownTime = !roundDownUntilTime.isEmpty();

      /*
       * Prepare Date and time to be used in if needed.
       */
      SimpleDateFormat sdfDate = new SimpleDateFormat("EEE d MMM yyyy");
      SimpleDateFormat sdfTime = new SimpleDateFormat("HH:mm");
      String strDate = sdfDate.format(zoneTime);
      String strTime = sdfTime.format(zoneTime);

      StringBuilder expiredText = new StringBuilder();
      /*
       * Format the expired text like below :
       *  Expired[SPACE][##Date##][SPACE][At][SPACE][##Time##]
       * The time is left out for a cancelled ticket with a round-down expiry time
       * when DisplayRoundDownExpiryTime is set.
       */
      expiredText.append(DataCacheHolder.getInstance().getString("Expired")).append(" ");
      // The bare "Expired " label is shown first, then replaced by the full text at the end.
      expiredTextView.setText(expiredText.toString());

      boolean isCancelledTicket =
          ticket.getTag("Ticket.ExpiryReason")
              .equalsIgnoreCase("Cancellation");

      // Only a cancelled ticket with a round-down time may hide the time; that happens when
      // DisplayRoundDownExpiryTime is "1".
      if(isValidRoundDownTime && isCancelledTicket){
        if(ConfigFactory.createConfig().isCancellationDateEnabled()) {
          strDate = sdfDate.format(zoneTime);
          strTime = sdfTime.format(zoneTime);
        }
        expiredText.append(strDate);
        if(!isRoundDownTimeIncluded) {
          expiredText.append(" ")
              .append(DataCacheHolder.getInstance().getString("At"))
              .append(" ");
          expiredText.append(strTime);
        }
      } else {
        expiredText.append(strDate);
        expiredText.append(" ")
                .append(DataCacheHolder.getInstance().getString("At"))
                .append(" ");
        expiredText.append(strTime);
      }

      expiredTextView.setText(expiredText.toString());
    }
  }

  private void updateLayout() {
    /*
     * Change layout size to not overflow device screen depending on configured maximum physical dimension
     */
    RelativeLayout layout = rootView.findViewById(R.id.cell_background);
    LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) layout.getLayoutParams();

    // Reset so a layout with an unrecognised unit leaves the width at zero instead of a stale
    // value.
    barcodeWidth = 0;

    bindCell(cell);
    int screenWidth = DisplayUtils.getScreenWidth(getActivity());

    if (cell.hasTag("Style.Barcode.MaximumPhysicalDimension")) {
      // unpack inner dimension("2 in", "30 mm")
      String[] tagData = cell.getTag("Style.Barcode.MaximumPhysicalDimension").split("\\s+");
      String innerDimension = tagData[0];
      String innerDimensionUnit = tagData[1];

      DisplayMetrics dm = new DisplayMetrics();
      getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);

      //1 inch = 0.0254 meters
      // 1 millimeter = 0.0393 inch
      if(innerDimensionUnit.equalsIgnoreCase("in")){
        float xDpi = dm.xdpi;
        // Inch case: xdpi is used directly as pixels per inch, so "2 in" at an xdpi of 320 gives a
        // width of 640 pixels.
        float pixelsPerInch = xDpi;
        int wholePixelsPerInch = (int)pixelsPerInch;
        barcodeWidth = (int)(Float.parseFloat(innerDimension)*wholePixelsPerInch);
      }else if(innerDimensionUnit.equalsIgnoreCase("mm")){
        float xDpi = dm.xdpi;
        // Millimetre case: xdpi is truncated, scaled by 0.0393 inch per mm and truncated again, so
        // an xdpi of 320 gives 12 pixels per mm and "30 mm" gives 360 pixels.
        float pixelsPerMm = (int)xDpi * 0.0393f;
        int wholePixelsPerMm = (int)pixelsPerMm;
        barcodeWidth = (int)(Float.parseFloat(innerDimension)*wholePixelsPerMm);
      }
      // The physical size is capped at the screen width so the barcode never overflows the
      // display.
      if(barcodeWidth>screenWidth){
        barcodeWidth = screenWidth;
      }


    } else {
      // Without a physical size, the barcode fills the screen width minus the cell's padding and
      // margins.
      barcodeWidth = screenWidth - (layout.getPaddingStart() + layout.getPaddingEnd() + lp
          .getMarginStart() + lp
          .getMarginEnd());
    }
    imageLayoutParams = barcodeImage.getLayoutParams();
    imageLayoutParams.width = barcodeWidth;
    barcodeImage.setLayoutParams(imageLayoutParams);


    /*
     * Change the color of the expired text
     */
    String expiredTextColor = cell.getTag("Style.Cell.ForegroundColor");
    if (expiredTextColor.isEmpty())
      expiredTextColor = AppData.getForegroundColor();
    if (expiredTextColor != null && !expiredTextColor.isEmpty())
      expiredTextView.setTextColor(Color.parseColor(expiredTextColor));
    // A ticket of kind NONE renders the cell logic as literal barcode data, with no script
    // evaluation.
    if (ticket.getKind().equals(VoucherFilter.VoucherState.NONE)) {
      // Just show barcode - no script to evaluate
      BarcodeRenderer br = new BarcodeRenderer();
      Bitmap bitmap = br.renderBarcode(cell,cell.getLogic(), barcodeWidth);
      if (null != bitmap) {
        barcodeImage.setImageBitmap(bitmap);
        // The image is resized to the rendered bitmap, which may differ from the requested
        // barcodeWidth.
        imageLayoutParams.width = bitmap.getWidth();
        imageLayoutParams.height = bitmap.getHeight();
        barcodeImage.setLayoutParams(imageLayoutParams);
        barcodeImage.invalidate();
      }
    }

    /*
     * Show the barcode for an active ticket, or the expired text and layout for an expired one
     */
    if (ticket.getKind().equals(VoucherFilter.VoucherState.ACTIVE)) {
      //Show the ticket
      refreshVoucherCode();
    }else if(ticket.getKind().equals(VoucherFilter.VoucherState.EXPIRED)){
      showExpiredText();
      showExpiredLayout();
    }
  }

  private Bitmap renderBarcode(String barcodeData) {
    BarcodeRenderer br = new BarcodeRenderer();
    return br.renderBarcode(cell,barcodeData, barcodeWidth);
  }

  String voucherCode = "";

  /*
   * Runs the ticket logic and renders the barcode of an active ticket.
   */
  private void refreshVoucherCode() {

    if (ticket.getKind().equals(VoucherFilter.VoucherState.ACTIVE)) {

      //if ticket is an encrypted ticket, first set up everything in order to run the ticket logic
      if( ticket.hasTag("Security.HasEncryptedData")){
        // An encrypted ticket is only decoded after its timestamp verifies; on failure the flag
        // also blocks every later scheduled refresh.
        Boolean valid = TicketUtils.hasValidSecurityTimeStamp(ticket);
        if(!valid){
          timestampFailed = true;
          showBarcodeIfNotFirst();
          timber.log.Timber.d("timestamp verification failure");
          return;
        }else {

          // These values are set on AppData before getTicketLogic is called, so the logic returned
          // depends on this ticket's encrypted data, key, nonce and name.
          AppData.ticketEncryptedData = ticket.getTag("Security.EncryptedData");
          AppData.ticketEncryptedKey = ticket.getTag("Security.EncryptedKey");

          AppData.ticketNonce = ticket.getTag("Security.Nonce");
          AppData.ticketName = ticket.getName();

          // if we're encrypted, we still need to run the ticket logic
          voucherCode = AppData.getTicketLogic();
          // null: the ticket did not decrypt with this device's key; the recovery dialog is up and no code is shown
          if (voucherCode == null) return;
        }

      } else {
        voucherCode = ticket.getLogic();
      }

      // The ticket logic is run first so that the cell's barcode script below can read the values
      // it defines.
      if (!voucherCode.isEmpty()) {
        // The current node is set before the script runs so the script sees this ticket.
        AppData.setCurrentNode(ticket);
        encoder.executeScript(voucherCode);
      }

      String unevaluatedBarcodeScript = cell.getLogic();

      String evaluatedScript = encoder.evaluateString(unevaluatedBarcodeScript);
            /*
             * Remove new lines as they affect barcode validity
             */
      String barcodeData = evaluatedScript.replaceAll("\n", "");
      Bitmap bitmap = renderBarcode(barcodeData);
      if (null != bitmap) {
        barcodeImage.setImageBitmap(bitmap);
        imageLayoutParams.width = bitmap.getWidth();
        imageLayoutParams.height = bitmap.getHeight();
        barcodeImage.setLayoutParams(imageLayoutParams);
        barcodeImage.invalidate();
      }
    } else {
      AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
      builder.setTitle(DataCacheHolder.getInstance().getString("Sorry"));
      builder.setMessage(DataCacheHolder.getInstance().getString("ErrorCreatingVoucherCode"));
      builder.setPositiveButton(DataCacheHolder.getInstance().getString("OK"), (dialog, which) -> dialog.dismiss());
    }
  }


  private void showExpiredLayout() {
    barcodeImage.setVisibility(View.GONE);
    expiredLayout.setVisibility(View.VISIBLE);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    rootView = inflater.inflate(R.layout.voucher_barcode_layout, container, false);

    expiredLayout = rootView.findViewById(R.id.layout_expired);
    expiredTextView = rootView.findViewById(R.id.txtExpiredAR);
    barcodeImage = rootView.findViewById(R.id.imgVoucherCode);
    cellContainer = rootView.findViewById(R.id.cell_background);
    encoder = new ScriptBridge();

    Bundle bundle = getArguments();
    String nodeId = bundle.getString("NodeID");
    String parentId = bundle.getString("ParentID");
    cell = ModelHolder.getInstance().findNode(nodeId);
    ticket = ModelHolder.getInstance().findNode(parentId);
    // The ticket interval is in seconds, so an interval of 5 gives 5000 ms; an interval of 0 or
    // less means onResume never schedules a refresh.
    refreshIntervalMs = ticket.getInterval() * 1000;
    // The layout is built only when the cell exists; ticket is used above without such a check.
    if (null != cell) {
      updateLayout();
    }

    BaseActivity ba = (BaseActivity) AppData.getActivityStack().getFirst();
    refreshTask = new Runnable() {
      @Override
      public void run() {
        if (!timestampFailed && !ba.barcodeRequested) {
          refreshVoucherCode();
          // Reposts itself after each refresh, so the loop stops for good once the timestamp check
          // fails or a barcode is requested elsewhere; removal in onPause is what cancels
          // it otherwise.
          handler.postDelayed(refreshTask, refreshIntervalMs);
        }
      }
    };
    // The NFC prompt is skipped and the view hidden when a barcode is requested or the timestamp
    // has already failed.
    if (!ba.barcodeRequested && !timestampFailed) {
      showNfcPrompt();
    } else {
      rootView.setVisibility(View.GONE);
    }

    return rootView;
  }
}
