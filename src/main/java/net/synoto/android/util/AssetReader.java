/*
 * Text helpers for the UI. They repair text that was decoded with the wrong character set, read
 * whole text files from the app's assets, and turn CSS-like font sizes into numbers. They also
 * render Markdown into a TextView with Markwon. The formatText, format, processText and
 * resolveText methods all return fixEncoding's result, and applyMarkdown and setText both call
 * setStyledText.
 */
package net.synoto.android.util;

import android.content.Context;
import android.content.res.AssetManager;
import android.text.Html;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;

import net.synoto.android.locator.AppContextHolder;

public class AssetReader {
    /**
     * Re-decodes a string that was read as ISO-8859-1 as UTF-8 and cleans up leftover entities.
     */
    public static String fixEncoding(String contentHTML) {
        String fixedString = contentHTML;

        try {
            // Example: "£" stored as UTF-8 bytes C2 A3 but read as Latin-1 shows as "Â£". Taking
            // those chars back to bytes C2 A3 and decoding them as UTF-8 gives "£".
            byte[] latin1 = contentHTML.getBytes("ISO-8859-1");
            String utf8Encoded = new String(latin1, Charset.forName("UTF-8"));
            fixedString = utf8Encoded;
        } catch (Exception ex) {
            timber.log.Timber.e("Encoding failure");
            // On failure the input is returned as it came, so the entity and "Â" clean-up below is
            // skipped as well.
            return contentHTML;
        }

        // replace the pound entity with the sign itself
        String replaced = fixedString.replaceAll("&pound;", "£");
        // strip stray Â characters
        replaced = replaced.replaceAll("Â", "");

        // Html.fromHtml runs only when a numeric entity such as "&#39;" is left. Its plain-text
        // result also drops any markup.
        if (replaced.contains("&#")) {
            return Html.fromHtml(replaced).toString();
        }

        return replaced;
    }

    public static void setStyledText(TextView target, String plainText) {
        // A new Markwon instance is built from the application context on every call. The text is
        // set as rendered Markdown.
        target.setText(io.noties.markwon.Markwon.create(AppContextHolder.getContext()).toMarkdown(plainText));
    }

    public static String readAssetText(Context context, String fileName) {
        StringBuilder buf = new StringBuilder();
        InputStream stream = null;
        InputStreamReader isr = null;
        BufferedReader bufferedReader = null;

        try {
            AssetManager assets = context.getAssets();
            stream = assets.open(fileName);
            isr = new InputStreamReader(stream);
            bufferedReader = new BufferedReader(isr);
            String str;

            // readLine strips each line ending, and the loop adds "\n" back after every line,
            // including the last. Example: "a\r\nb" becomes "a\nb\n". After an IOException the
            // method returns whatever was read before it, which may be "".
            while ((str = bufferedReader.readLine()) != null) {
                buf.append(str).append("\n");
            }
        } catch (IOException e) {
            timber.log.Timber.e("Exception reading text asset");
        } finally {
            try {
                stream.close();
                isr.close();
                bufferedReader.close();
            } catch (Exception ex2) {
                timber.log.Timber.e("Critical exception trying to close assets");
            }
        }
        return buf.toString();
    }

    public static float parseFontSize(String sizeString) {
        // Named sizes match case-insensitively. Example: "Large" gives 22.
        switch (sizeString.toLowerCase()) {
            case "extra-small":
                return 12;
            case "small":
                return 14;
            case "large":
                return 22;
            case "extra-large":
                return 26;
            case "medium":
                return 18;
            default:
                try {
                    // Unit suffixes are removed case-sensitively. Example: "16px" gives 16.0, but
                    // "16PX" fails to parse, is logged, and falls back to 18.
                    String number = sizeString.endsWith("px") ? sizeString.replace("px", "") : sizeString;
                    number = number.contains("dp") ? number.replace("dp", "") : number;
                    number = number.contains("sp") ? number.replace("sp", "") : number;
                    return Float.parseFloat(number);
                } catch (Exception ex) {
                    timber.log.Timber.e("Error Converting font size: %s", ex.getLocalizedMessage());
                }
                return 18;
        }
    }

    /** The display form of a text, as fixEncoding. */
    public static String formatText(String text) {
        return fixEncoding(text);
    }

    public static String format(String text) {
        return fixEncoding(text);
    }

    public static String processText(String text) {
        return fixEncoding(text);
    }

    public static String resolveText(String text) {
        return fixEncoding(text);
    }

    /** Sets Markwon-rendered text, as setStyledText. */
    public static void applyMarkdown(TextView target, String plainText) {
        setStyledText(target, plainText);
    }

    public static void setText(TextView target, String plainText) {
        setStyledText(target, plainText);
    }
}
