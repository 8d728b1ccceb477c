/*
 * Carries a result callback across a Parcel as an IResultReceiver binder. The writing side creates
 * a CallbackBinder stub on its first write. The reading side rebuilds an IResultReceiver from that
 * binder, so a send on it reaches CallbackBinder.send in the writing process. That method then
 * runs notifyResult, either posted to handler or directly on the calling thread.
 */
package app.callback;

import android.os.Bundle;
import android.os.Handler;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.os.IResultReceiver;

public class CallbackReceiver implements Parcelable {
    IResultReceiver callback;
    final boolean oneWay;
    final Handler handler;

    CallbackReceiver(Parcel parcel) {
        this.oneWay = false;
        this.handler = null;
        // asInterface gives the local stub when the binder lives in this process and a proxy
        // otherwise, so writing this object again forwards the same binder.
        this.callback = IResultReceiver.Stub.asInterface(parcel.readStrongBinder());
    }

    public static final Parcelable.Creator<CallbackReceiver> CREATOR =
            new Parcelable.Creator<CallbackReceiver>() {

                @Override
                public CallbackReceiver createFromParcel(Parcel source) {
                    return new CallbackReceiver(source);
                }

                @Override
                public CallbackReceiver[] newArray(int size) {
                    return new CallbackReceiver[size];
                }

            };

    class CallbackRunnable implements Runnable {
        final int resultCode;
        final Bundle resultData;

        CallbackRunnable(int resultCode, Bundle resultData) {
            this.resultCode = resultCode;
            this.resultData = resultData;
        }

        @Override
        public void run() {
            notifyResult(this.resultCode, this.resultData);
        }
    }

    class CallbackBinder extends IResultReceiver.Stub {

        @Override
        public void send(int resultCode, Bundle resultData) {
            // With no handler, notifyResult runs on whichever binder thread delivered the call.
            if (handler != null) {
                handler.post(new CallbackRunnable(resultCode, resultData));
            } else {
                notifyResult(resultCode, resultData);
            }
        }
    }

    /**
     * Does nothing in this class, so a result is dropped unless an override handles it.
     */
    protected void notifyResult(int resultCode, Bundle resultData) {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The lock keeps two concurrent writes from creating two different binders for one object.
        synchronized (this) {
            if (this.callback == null) {
                this.callback = new CallbackBinder();
            }
            out.writeStrongBinder(this.callback.asBinder());
        }
    }
}
