/*
 * Models a channel the user can subscribe to. It is built locally or from a JSON object, and it is
 * passed between components as a Parcelable. Each of the two setters stores the new value and then
 * notifies the single optional listener, so a UI bound through setListener refreshes after each
 * change. Parceling carries only the id, the name and the subscribed flag. The processing flag and
 * the listener stay behind, so a copy read back has processing false and no listener.
 */
package jp.co.garlerio.boltzmessenger.sdk;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

public class Channel implements Parcelable {
    public interface ValueChangeListener {
        void onSubscribedChanged();
        void onProcessingChanged();
    }

    String channelId;
    String name;
    boolean subscribed;
    boolean processing;
    ValueChangeListener listener;

    /**
     * Leaves channelId null, because only the JSON and parcel paths set it.
     */
    public Channel(String name, boolean isSubscribed) {
        this.name = name;
        this.subscribed = isSubscribed;
    }

    /**
     * All three keys must be present, or getString and getBoolean throw JSONException.
     */
    public Channel(JSONObject data) throws JSONException {
        channelId  = data.getString("channel_id");
        name  = data.getString("channel_name");
        subscribed = data.getBoolean("subscribed");
    }


    public String getChannelId() {
        return channelId;
    }

    public String getName() {
        return name;
    }

    public boolean isSubscribed() {
        return subscribed;
    }

    /**
     * The field is updated before the callback fires, so the listener can read the new value
     * through isSubscribed. The callback fires even when the value did not change.
     */
    public void setSubscribed(boolean subscribed) {
        this.subscribed = subscribed;
        if (this.listener != null) {
            this.listener.onSubscribedChanged();
        }
    }

    public boolean isProcessing() {
        return processing;
    }

    public void setProcessing(boolean processing) {
        this.processing = processing;
        if (this.listener != null) {
            this.listener.onProcessingChanged();
        }
    }

    public ValueChangeListener getListener() {
        return listener;
    }

    public void setListener(ValueChangeListener listener) {
        this.listener = listener;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.channelId);
        dest.writeString(this.name);
        dest.writeInt(subscribed ? 1 : 0);

    }

    /**
     * Reads the fields in the same order writeToParcel wrote them, and the flag comes back true
     * only for 1.
     */
    private Channel(Parcel in) {
        this.channelId = in.readString();
        this.name = in.readString();
        this.subscribed = in.readInt() == 1;
    }

    public static final Parcelable.Creator<Channel> CREATOR = new Parcelable.Creator<Channel>() {
        @Override
        public Channel createFromParcel(Parcel source) {
            return new Channel(source);
        }

        @Override
        public Channel[] newArray(int size) {
            return new Channel[size];
        }
    };
}
