/*
 * Turns a space-separated spacing tag value into a four-slot int array, and scans lists of style
 * triplets for pin flags. getMargins and getPadding pass a triplet's third item to parseSpacing
 * only when its second item names their style key. The pin checks look for a matching key whose
 * value is "1".
 */
package net.synoto.android.render;

import java.util.List;

import net.synoto.android.model.Triplet;

public class CellSpacing {


    /**
     * One value fills all four slots. Two values put the first in slots 0 and 2 and the second in
     * slots 1 and 3. Any other count fills the slots in order. Negatives become 0, and a
     * non-numeric part throws NumberFormatException. For example, "5 -2" gives {5, 0, 5, 0}.
     */
    public static int[] parseSpacing(String tagValue) {
        int[] values = new int[] {0, 0, 0, 0};

        String[] vals = tagValue.split(" ");
        if (vals.length == 1) {
            //Apply to all.
            int v = Integer.valueOf(vals[0]);
            if (v <= 0) {
                v = 0;
            }
            values[3] = values[2] = values[1] = values[0] = v;
        } else if (vals.length == 2) {

            //Top,bottom: L R
            int top = Integer.valueOf(vals[0]);
            if (top <= 0) {
                top = 0;
            }
            values[2] = values[0] = top;

            int left = Integer.valueOf(vals[1]);
            if (left <= 0) {
                left = 0;
            }
            values[3] = values[1] = left;
        } else {
            // With three values, slot 3 keeps its initial 0.
            int index = 0;
            for (String s : vals) {
                int v = Integer.valueOf(s);
                if (v <= 0) {
                    v = 0;
                }
                values[index++] = v;
            }
        }

        return values;
    }

    public static int[] getMargins(Triplet style) {
        int[] values = new int[] {0, 0, 0, 0};

        // The key match ignores case, and any other key leaves all four slots at 0.
        if (style.getSecond().equalsIgnoreCase("Style.Cell.Margin")) {
            values = parseSpacing(style.getThird());
        }

        return values;
    }

    public static int[] getPadding(Triplet style) {
        int[] values = new int[] {0, 0, 0, 0};

        if (style.getSecond().equalsIgnoreCase("Style.Cell.Padding")) {
            values = parseSpacing(style.getThird());
        }

        return values;
    }

    /**
     * An empty list, or a matching key whose value is not "1", yields false.
     */
    static boolean hasPinToBottom(final List<Triplet> ts) {

        if (! ts.isEmpty()) {
            for (final Triplet t : ts) {
                if (t.getSecond().equalsIgnoreCase("Style.Cell.PinToBottom")) {
                    if (t.getThird().equalsIgnoreCase("1")) {
                        return true;
                    }
                }
            }
        }

        return false;
    }

    static boolean hasPinToTop(final List<Triplet> ts) {

        if (! ts.isEmpty()) {
            for (final Triplet t : ts) {
                if (t.getSecond().equalsIgnoreCase("Style.Cell.PinToTop")) {
                    if (t.getThird().equalsIgnoreCase("1")) {
                        return true;
                    }
                }
            }
        }

        return false;
    }
}
