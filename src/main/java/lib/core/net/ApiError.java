package lib.core.net;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The error of a web request: a negative code for a local failure (-1 unreadable answer, -2 no
 * network answer), else the HTTP status or the service's own code. It travels as an intent extra.
 */
public class ApiError implements Parcelable {

    public final int code;
    public final String message;

    public ApiError(int code, String message) {
        this.code = code;
        this.message = message;
    }

    protected ApiError(Parcel in) {
        code = in.readInt();
        message = in.readString();
    }

    public static final Creator<ApiError> CREATOR = new Creator<ApiError>() {
        @Override
        public ApiError createFromParcel(Parcel in) {
            return new ApiError(in);
        }

        @Override
        public ApiError[] newArray(int size) {
            return new ApiError[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(code);
        dest.writeString(message);
    }

    @Override
    public String toString() {
        return "ApiError(" + code + ", " + message + ")";
    }
}
