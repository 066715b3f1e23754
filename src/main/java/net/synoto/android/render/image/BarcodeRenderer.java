package net.synoto.android.render.image;

import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;

import c.g.d.z.e_2;
import c.g.d.z.h_2;
import c.g.d.z.j_2;
import c.g.d.z.m;
import c.g.d.z.s;

import java.util.ArrayList;

import net.synoto.android.locator.AppContextHolder;
import net.synoto.android.locator.LocationHolder;
import net.synoto.android.model.ContentNode;
import net.synoto.android.util.AppUtils;
import net.synoto.lothianbuses.R;

/**
 * Builds barcode bitmaps and applies icon sizing and image prefetch from a ContentNode config.
 */
public class BarcodeRenderer {
    private ContentNode config;
    private int width;

    public BarcodeRenderer() {
    }

    public BarcodeRenderer(ContentNode cnf, int widthPx) {
        config = cnf;
        width = widthPx;
    }

    public void applyIconSize(View container) {
        ViewGroup.LayoutParams params = container.getLayoutParams();

        try {
            // Update width and height if set
            String val = config.getTagValue("Style.Icon.W");
            // An empty tag leaves the current layout size; a non-numeric one throws and skips both
            // updates.
            if (!val.isEmpty()) {
                params.width = AppUtils.dpToPx(Integer.valueOf(val));
            }

            val = config.getTagValue("Style.Icon.H");
            if (!val.isEmpty()) {
                params.height = AppUtils.dpToPx(Integer.valueOf(val));
            }

            // Set the parent view (the icon container)
            container.setLayoutParams(params);
        } catch (Exception ex) {
            timber.log.Timber.e("Failed to convert image dimensions: %s", ex.getLocalizedMessage());
        }
    }

    // leveraging Glide by starting a short-lived service which manages a background prefetch of graphics
    public void startPrefetch() {
        // Only the two-argument constructor sets config; with the default constructor prefetch
        // does nothing.
        if (config != null) {
            String prefetchUrls = config.getTagValue("Style.PrefetchImages");
            ArrayList<String> imageUrls = new ArrayList<>();
            // Tag holds pipe-separated URLs; tabs and newlines are stripped and blanks dropped, so
            // "a|\n|b" gives two URLs.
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
                service.putStringArrayListExtra("prefetch_url_list", imageUrls);

                // start the service unless the app is in the background (eg user quit app)
                if (!LocationHolder.getLifecycleListener().isInBackground()) {
                    // Nothing is queued when the app is in the background; the prefetch is simply
                    // skipped.
                    AppContextHolder.getContext().startService(service);
                }
            }
        }
    }

    /**
     * Returns null for an unknown code type or an encoding failure; the caller must handle null.
     */
    public Bitmap renderBarcode(ContentNode config, String value, int size) {
        c.g.d.v.b_2 bitMatrix = null;

        try {
            switch (config.getCodeType()) {
                case "QR":
                    c.g.d.b0.b_2 bitmap = new c.g.d.b0.b_2();
                    bitMatrix = bitmap.a(value, c.g.d.a_2.QR_CODE, size, size, null);
                    break;
                case "UPCA":
                    // 1D codes use a fixed aspect: size 400 gives a 400 x 120 request.
                    int barcodeHeight = Math.round(0.3f * size);
                    s upcResult = new s();
                    bitMatrix = upcResult.a(value, c.g.d.a_2.UPC_A, size, barcodeHeight, null);
                    break;
                case "EAN8":
                    barcodeHeight = Math.round(0.3f * size);
                    j_2 ean8Res = new j_2();
                    bitMatrix = ean8Res.b(value, c.g.d.a_2.EAN_8, size, barcodeHeight, null);
                    break;
                case "EAN13":
                    barcodeHeight = Math.round(0.3f * size);
                    h_2 ean13Res = new h_2();
                    bitMatrix = ean13Res.b(value, c.g.d.a_2.EAN_13, size, barcodeHeight, null);
                    break;
                case "Code39":
                    barcodeHeight = Math.round(0.3f * size);
                    e_2 code39Res = new e_2();
                    bitMatrix = code39Res.b(value, c.g.d.a_2.CODE_39, size, barcodeHeight, null);
                    break;
                case "Code128":
                    barcodeHeight = Math.round(0.3f * size);
                    c.g.d.z.c_2 code128Res = new c.g.d.z.c_2();
                    bitMatrix = code128Res.b(value, c.g.d.a_2.CODE_128, size, barcodeHeight, null);
                    break;
                case "ITF":
                    barcodeHeight = Math.round(0.3f * size);
                    m itfRes = new m();
                    bitMatrix = itfRes.b(value, c.g.d.a_2.ITF, size, barcodeHeight, null);
                    break;
                case "PDF417":
                    // PDF417 is taller: size 400 gives 400 x 172.
                    barcodeHeight = Math.round(0.43f * size);
                    c.g.d.a0.d_2 pdf417Res = new c.g.d.a0.d_2();
                    bitMatrix = pdf417Res.c(value, c.g.d.a_2.PDF_417, size, barcodeHeight, null);
                    break;
                case "DataMatrix":
                    // This case is square, 0.7 of size on each side: size 400 gives 280 x 280.
                    barcodeHeight = Math.round(0.7f * size);
                    c.g.d.a0.d_2 pdfRes = new c.g.d.a0.d_2();
                    bitMatrix = pdfRes.c(value, c.g.d.a_2.PDF_417, barcodeHeight, barcodeHeight, null);
                    break;
                case "Aztec":
                    barcodeHeight = Math.round(0.7f * size);
                    c.g.d.t.c_2 aztecRes = new c.g.d.t.c_2();

                    // If the tag exists but is not Base64, bitMatrix stays null and the method
                    // returns null.
                    if (config.hasTag("Aztec.BinaryEncoding")) {
                        if (config.getTagValue("Aztec.BinaryEncoding").equalsIgnoreCase("Base64")) {
                            byte[] rawData = value.getBytes();
                            byte[] base46Data = h.a.a.a.b.a_2.o(rawData);
                            // ISO-8859-1 maps each byte to one char, so the encoded bytes pass
                            // through unchanged.
                            String base64 = new String(base46Data, "ISO-8859-1");
                            bitMatrix = aztecRes.b(base64, c.g.d.a_2.AZTEC, barcodeHeight, barcodeHeight, null);
                        }
                    } else {
                        bitMatrix = aztecRes.b(value, c.g.d.a_2.AZTEC, barcodeHeight, barcodeHeight, null);
                    }
                    break;
            }
        } catch (Exception ex) {
            timber.log.Timber.e("Exception trying to render barcode: %s", ex.getLocalizedMessage());
        }

        if (bitMatrix == null) {
            return null;
        }

        // calculate a bit map
        int[] rawImageBytes = new int[bitMatrix.l() * bitMatrix.h()];

        // retrieve our defined colors for the images
        int colorWhite = AppContextHolder.getContext().getResources().getColor(R.color.white);
        int colorBlack = AppContextHolder.getContext().getResources().getColor(R.color.black);

        for (int y = 0; y < bitMatrix.h(); y++) {
            int offset = y * bitMatrix.l();
            for (int x = 0; x < bitMatrix.l(); x++) {
                // Row-major fill: pixel (x, y) sits at y times width plus x.
                rawImageBytes[offset + x] = bitMatrix.e(x, y) ? colorBlack : colorWhite;
            }
        }

        Bitmap bitmap = Bitmap.createBitmap(bitMatrix.l(), bitMatrix.h(), Bitmap.Config.ARGB_8888);
        bitmap.setPixels(rawImageBytes, 0, bitMatrix.l(), 0, 0, bitMatrix.l(), bitMatrix.h());

        // Some 1d barcode enodings start or end with spaces resulting in really ugly images
        // Non-QR encodings must define a bounding rectangle using getEnclosingRectangle() and then use
        // that to crop the original so we're left with just the rectangle containing the barcode.

        // BUT BUT BUT, some barcodes return invalid bounding rectangle information
        // so check that the top x and y coordinates are greater than or equal to padding.
        if (!config.getCodeType().equalsIgnoreCase("QR")) {
            // Crop keeps 5 px on each side; the box is x, y, width, height, so x=20, w=300 gives a
            // crop from 15, 310 wide.
            int padding = 5;
            int[] boundingBox = bitMatrix.g();
            // The crop is skipped when the padded corner would fall before the image origin.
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
