/*
 * Holds a push message record that is filled from a constructor, from server JSON or from a
 * Parcel. The JSON constructor parses published_date with one of two lazily created formatters
 * that all instances share. The choice depends on whether the text ends in 'Z'. Parceling writes
 * and reads the same five fields in the same order and turns the date into epoch milliseconds.
 */
package jp.co.garlerio.boltzmessenger.sdk;

import android.os.Parcel;
import android.os.Parcelable;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

public class Message implements Parcelable {
    /**
     * Created on first use by the getters at the bottom and shared by all instances.
     */
    private static SimpleDateFormat rfc3339UtcDateFormat;
    private static SimpleDateFormat rfc3339DateFormat;

    String messageId;
    String channelName;
    Date publishedDate;
    String title;
    String description;

    public Message(String messageId, String channelName, Date publishedDate, String title, String description) {
        this.messageId = messageId;
        this.channelName = channelName;
        this.publishedDate = publishedDate;
        this.title = title;
        this.description = description;
    }

    /**
     * message_id, published_date, title and description must be present, or JSONException is
     * thrown. channel_name may be missing or JSON null, and then it becomes null.
     */
    public Message(JSONObject data) throws JSONException {
        messageId = data.getString("message_id");
        channelName = data.isNull("channel_name") ? null : data.getString("channel_name");
        // An unparseable date does not fail construction; publishedDate is left null instead.
        publishedDate = convertStringToDate(data.getString("published_date"));
        title = data.getString("title");
        description = data.getString("description");
    }

    /**
     * Text ending in 'Z' is parsed as UTC. Anything else must carry a numeric offset such as
     * "+09:00" (the XXX pattern).
     */
    private Date convertStringToDate(String text) {
        // Example: text ending in "+09:00" ends in a digit, so the offset formatter parses it and
        // shifts it to UTC milliseconds. Fractional seconds match neither pattern, so such text
        // yields null.
        DateFormat formatter = text.endsWith("Z")?
                getRfc3339UtcDateFormat():getRfc3339DateFormat();

        // Any parse failure is swallowed and reported as a null date.
        try {
            return formatter.parse(text);
        } catch (Exception e) {
            return null;
        }
    }

    public String getMessageId() {
        return messageId;
    }

    public String getChannelName() {
        return channelName;
    }

    public Date getPublishedDate() {
        return publishedDate;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }


    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel dest, int flags) {
        // The write order must match the read order in Message(Parcel). The date travels as epoch
        // milliseconds, and a null date as Long.MIN_VALUE.
        dest.writeString(messageId);
        dest.writeString(channelName);
        dest.writeLong(publishedDate == null ? Long.MIN_VALUE : publishedDate.getTime());
        dest.writeString(title);
        dest.writeString(description);
    }

    private Message(Parcel in) {
        messageId = in.readString();
        channelName = in.readString();
        long time = in.readLong();
        // Restores the null that writeToParcel encoded as Long.MIN_VALUE. A real date at that
        // exact millisecond would also come back null.
        publishedDate = time == Long.MIN_VALUE ? null : new Date(time);
        title = in.readString();
        description = in.readString();
    }

    public static final Parcelable.Creator<Message> CREATOR = new Parcelable.Creator<Message>() {
        public Message createFromParcel(Parcel source) {
            return new Message(source);
        }

        public Message[] newArray(int size) {
            return new Message[size];
        }
    };

    private static SimpleDateFormat getRfc3339UtcDateFormat() {
        if (rfc3339UtcDateFormat == null) {
            // Locale.US keeps parsing of the fixed numeric pattern independent of the device
            // locale.
            rfc3339UtcDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
            // the trailing 'Z' is a literal, so the zone has to be set explicitly
            rfc3339UtcDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        }
        return rfc3339UtcDateFormat;
    }

    private static SimpleDateFormat getRfc3339DateFormat() {
        if (rfc3339DateFormat == null) {
            // XXX accepts offsets written with a colon, such as "+09:00", and also accepts 'Z'.
            rfc3339DateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX", Locale.US);
        }
        return rfc3339DateFormat;
    }
}
