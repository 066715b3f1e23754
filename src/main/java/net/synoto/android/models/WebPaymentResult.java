package net.synoto.android.models;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * What the payment partner's result page reported (status, msg, id and barcode of its URL), with
 * the payment reference it was started with. It returns to BrowserActivity as the
 * "web_payment_result" extra and is sent once to the server as "webpay-result" (Gson).
 */
public class WebPaymentResult implements Parcelable {

    private int id;
    private String message;
    private boolean success;
    private int barcode;
    private String paymentRef;

    public WebPaymentResult(int id, String message, boolean success, int barcode, String paymentRef) {
        this.id = id;
        this.message = message;
        this.success = success;
        this.barcode = barcode;
        this.paymentRef = paymentRef;
    }

    /**
     * The fields are read in exactly the order writeToParcel writes them. Reordering either side
     * scrambles the values.
     */
    protected WebPaymentResult(Parcel in) {
        id = in.readInt();
        message = in.readString();
        // The boolean travels as one byte, 1 for true and 0 for false; any nonzero byte reads as
        // true.
        success = in.readByte() != 0;
        barcode = in.readInt();
        paymentRef = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeString(message);
        dest.writeByte((byte) (success ? 1 : 0));
        dest.writeInt(barcode);
        dest.writeString(paymentRef);
    }

    @Override
    public int describeContents() {
        // 0 because no field is a file descriptor.
        return 0;
    }

    public static final Creator<WebPaymentResult> CREATOR = new Creator<WebPaymentResult>() {
        @Override
        public WebPaymentResult createFromParcel(Parcel in) {
            return new WebPaymentResult(in);
        }

        @Override
        public WebPaymentResult[] newArray(int size) {
            return new WebPaymentResult[size];
        }
    };
}
