/*
 * Turns configuration nodes into views and images for a ticket screen: it sizes an icon container
 * from style tags, sends a list of image URLs to PrefetchImageService for background download, and
 * draws a barcode value into a Bitmap. The two-argument constructor supplies the config and width
 * that applyIconSize and startPrefetch read, while renderBarcode takes its own config and size per
 * call. Barcode rendering goes from ZXing writer to BitMatrix, then to an ARGB pixel array and
 * Bitmap, then to an optional crop around the printed area.
 */
package net.synoto.android.render.image;

import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;

import com.google.zxing.oned.Code39Writer;
import com.google.zxing.oned.EAN13Writer;
import com.google.zxing.oned.EAN8Writer;
import com.google.zxing.oned.ITFWriter;
import com.google.zxing.oned.UPCAWriter;

import java.util.ArrayList;

import net.synoto.android.locator.AppContextHolder;
import net.synoto.android.locator.LocationHolder;
import net.synoto.android.model.ContentNode;
import net.synoto.android.util.TicketUtils;
import net.synoto.lothianbuses.R;

public class BarcodeRenderer {
    /**
     * Read by applyIconSize and startPrefetch; it stays null after the no-argument constructor, so
     * startPrefetch then does nothing.
     */
    private ContentNode config;
    /**
     * Width in pixels passed to the prefetch service as "prefetch_width"; it is 0 after the
     * no-argument constructor.
     */
    private int width;

    public BarcodeRenderer() {
    }

    public BarcodeRenderer(ContentNode cnf, int widthPx) {
        config = cnf;
        width = widthPx;
    }

    /**
     * Each dimension is changed only when its tag has a non-empty value, read as a whole number of
     * dp; for example W = "48" sets params.width to dpToPx(48) and leaves the height as it was.
     */
    public void applyIconSize(View container) {
        ViewGroup.LayoutParams params = container.getLayoutParams();

        try {
            // Update width and height if set
            String val = config.getTagValue("Style.Icon.W");
            // An empty tag keeps the layout's existing size; a non-numeric value throws
            // NumberFormatException, which is logged, and then no new params are applied.
            if (!val.isEmpty()) {
                params.width = TicketUtils.dpToPx(Integer.valueOf(val));
            }

            val = config.getTagValue("Style.Icon.H");
            if (!val.isEmpty()) {
                params.height = TicketUtils.dpToPx(Integer.valueOf(val));
            }

            // Set the parent view (the icon container)
            container.setLayoutParams(params);
        } catch (Exception ex) {
            // A null config or null layout params also ends up here, leaving the view unchanged.
            timber.log.Timber.e("Failed to convert image dimensions: %s", ex.getLocalizedMessage());
        }
    }

    // leveraging Glide by starting a short-lived service which manages a background prefetch of graphics
    public void startPrefetch() {
        if (config != null) {
            // The tag holds URLs separated by pipes; for example "a.png |\n b.png||" yields
            // ["a.png", "b.png"], because line breaks and tabs are removed, each piece is trimmed
            // and empty pieces are dropped.
            String prefetchUrls = config.getTagValue("Style.PrefetchImages");
            ArrayList<String> imageUrls = new ArrayList<>();
            String arr[] = prefetchUrls.split("\\|");
            for (String s : arr) {
                String url = s.replaceAll("[\\t\\n\\r]+", "").trim();
                if (!url.isEmpty()) {
                    imageUrls.add(url);
                }
            }

            // send these URLs + width of root container to the service
            if (!imageUrls.isEmpty()) {
                // create the intent for the prefetch service
                Intent service = new Intent(AppContextHolder.getContext(), PrefetchImageService.class);

                // add URLs and device width as intent extras for background processing
                service.putExtra("prefetch_width", this.width);
                // Both extras are read back by PrefetchImageService.onStartCommand under these
                // keys.
                service.putStringArrayListExtra("prefetch_url_list", imageUrls);

                // start the service unless the app is in the background (eg user quit app)
                if (!LocationHolder.getLifecycleListener().isBackground()) {
                    // While the lifecycle listener reports the app as in the background, the
                    // intent is built but never sent.
                    AppContextHolder.getContext().startService(service);
                }
            }
        }
    }

    /**
     * The config argument shadows the field, so the code type comes from the node passed in here.
     * An unmatched code type, or any writer exception such as a value with the wrong length for
     * EAN or UPC, leaves bitMatrix null and the method returns null.
     */
    public Bitmap renderBarcode(ContentNode config, String value, int size) {
        com.google.zxing.common.BitMatrix bitMatrix = null;

        try {
            switch (config.getCodeType()) {
                case "QR":
                    com.google.zxing.qrcode.QRCodeWriter qrWriter = new com.google.zxing.qrcode.QRCodeWriter();
                    // QR codes are requested as a size by size square.
                    bitMatrix = qrWriter.encode(value, com.google.zxing.BarcodeFormat.QR_CODE, size, size, null);
                    break;
                case "UPCA":
                    // Linear codes are size wide and 30% as tall; for size 600 that is
                    // round(180.0) = 180 px.
                    int barcodeHeight = Math.round(0.3f * size);
                    UPCAWriter upcaWriter = new UPCAWriter();
                    bitMatrix = upcaWriter.encode(value, com.google.zxing.BarcodeFormat.UPC_A, size, barcodeHeight, null);
                    break;
                case "EAN8":
                    barcodeHeight = Math.round(0.3f * size);
                    EAN8Writer ean8Writer = new EAN8Writer();
                    bitMatrix = ean8Writer.encode(value, com.google.zxing.BarcodeFormat.EAN_8, size, barcodeHeight, null);
                    break;
                case "EAN13":
                    barcodeHeight = Math.round(0.3f * size);
                    EAN13Writer ean13Writer = new EAN13Writer();
                    bitMatrix = ean13Writer.encode(value, com.google.zxing.BarcodeFormat.EAN_13, size, barcodeHeight, null);
                    break;
                case "Code39":
                    barcodeHeight = Math.round(0.3f * size);
                    Code39Writer code39Writer = new Code39Writer();
                    bitMatrix = code39Writer.encode(value, com.google.zxing.BarcodeFormat.CODE_39, size, barcodeHeight, null);
                    break;
                case "Code128":
                    barcodeHeight = Math.round(0.3f * size);
                    com.google.zxing.oned.Code128Writer code128Writer = new com.google.zxing.oned.Code128Writer();
                    bitMatrix = code128Writer.encode(value, com.google.zxing.BarcodeFormat.CODE_128, size, barcodeHeight, null);
                    break;
                case "ITF":
                    barcodeHeight = Math.round(0.3f * size);
                    ITFWriter itfWriter = new ITFWriter();
                    bitMatrix = itfWriter.encode(value, com.google.zxing.BarcodeFormat.ITF, size, barcodeHeight, null);
                    break;
                case "PDF417":
                    // PDF417 is made taller at 43% of the width: 258 px for size 600.
                    barcodeHeight = Math.round(0.43f * size);
                    com.google.zxing.pdf417.PDF417Writer pdf417Writer = new com.google.zxing.pdf417.PDF417Writer();
                    bitMatrix = pdf417Writer.encode(value, com.google.zxing.BarcodeFormat.PDF_417, size, barcodeHeight, null);
                    break;
                case "DataMatrix":
                    // For DataMatrix, size only sets the side of the square: 0.7 × 600 gives a 420
                    // × 420 matrix.
                    barcodeHeight = Math.round(0.7f * size);
                    com.google.zxing.datamatrix.DataMatrixWriter dataMatrixWriter = new com.google.zxing.datamatrix.DataMatrixWriter();
                    bitMatrix = dataMatrixWriter.encode(value, com.google.zxing.BarcodeFormat.DATA_MATRIX, barcodeHeight, barcodeHeight, null);
                    break;
                case "Aztec":
                    barcodeHeight = Math.round(0.7f * size);
                    com.google.zxing.aztec.AztecWriter aztecWriter = new com.google.zxing.aztec.AztecWriter();

                    // With the tag set to "Base64" (any case), the value's bytes in the platform
                    // default charset are Base64-encoded and that ASCII text is what the symbol
                    // carries; with the tag set to any other value no matrix is built and null is
                    // returned.
                    if (config.hasTag("Aztec.BinaryEncoding")) {
                        if (config.getTagValue("Aztec.BinaryEncoding").equalsIgnoreCase("Base64")) {
                            byte[] rawData = value.getBytes();
                            byte[] base64Bytes = org.apache.commons.codec.binary.Base64.encodeBase64(rawData);
                            String base64 = new String(base64Bytes, "ISO-8859-1");
                            bitMatrix = aztecWriter.encode(base64, com.google.zxing.BarcodeFormat.AZTEC, barcodeHeight, barcodeHeight, null);
                        }
                    } else {
                        bitMatrix = aztecWriter.encode(value, com.google.zxing.BarcodeFormat.AZTEC, barcodeHeight, barcodeHeight, null);
                    }
                    break;
            }
        } catch (Exception ex) {
            timber.log.Timber.e("Exception trying to render barcode: %s", ex.getLocalizedMessage());
        }

        // A null result also covers an unmatched code type, since the switch has no default
        // branch.
        if (bitMatrix == null) {
            return null;
        }

        // calculate a bit map
        int[] pixels = new int[bitMatrix.getWidth() * bitMatrix.getHeight()];

        // retrieve our defined colors for the images
        int colorWhite = AppContextHolder.getContext().getResources().getColor(R.color.white);
        // Set bits become the black resource color and clear bits the white one.
        int colorBlack = AppContextHolder.getContext().getResources().getColor(R.color.black);

        for (int y = 0; y < bitMatrix.getHeight(); y++) {
            // Pixels are stored row by row, so module (x, y) goes to index y × width + x.
            int offset = y * bitMatrix.getWidth();
            for (int x = 0; x < bitMatrix.getWidth(); x++) {
                pixels[offset + x] = bitMatrix.get(x, y) ? colorBlack : colorWhite;
            }
        }

        Bitmap bitmap = Bitmap.createBitmap(bitMatrix.getWidth(), bitMatrix.getHeight(), Bitmap.Config.ARGB_8888);
        // The stride equals the matrix width because the array has no padding between rows.
        bitmap.setPixels(pixels, 0, bitMatrix.getWidth(), 0, 0, bitMatrix.getWidth(), bitMatrix.getHeight());

        // Some 1d barcode enodings start or end with spaces resulting in really ugly images
        // Non-QR encodings must define a bounding rectangle using getEnclosingRectangle() and then use
        // that to crop the original so we're left with just the rectangle containing the barcode.

        // BUT BUT BUT, some barcodes return invalid bounding rectangle information
        // so check that the top x and y coordinates are greater than or equal to padding.
        if (!config.getCodeType().equalsIgnoreCase("QR")) {
            // The crop keeps a 5 px margin around the printed area; QR codes are never cropped.
            int padding = 5;
            // The array holds left, top, width and height of the set bits.
            int[] boundingBox = bitMatrix.getEnclosingRectangle();
            // Cropping happens only when both left and top leave room for the margin; for example
            // a box of [30, 10, 540, 160] is cut from (25, 5) at 550 × 170, while a box with top 0
            // leaves the bitmap uncropped.
            boolean topLeftValid = boundingBox[0] - padding >= 0 && boundingBox[1] - padding >= 0;
            if (topLeftValid) {
                bitmap = Bitmap.createBitmap(
                        bitmap,
                        boundingBox[0] - padding,
                        boundingBox[1] - padding,
                        boundingBox[2] + (padding * 2),
                        boundingBox[3] + (padding * 2),
                        null,
                        true);
            }
        }

        return bitmap;
    }
}
