/*
 * Holds one listed file's name, path, size text, modification date, list position and thumbnail
 * bytes, and can be sent through a Parcel. writeToParcel and the private Parcel constructor,
 * reached through CREATOR, move the fields in the same fixed order.
 */
package app.pdf;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Calendar;

public class FileEntry implements Parcelable {
    public byte[] thumbnail;
    public String fileName = "";
    public String filePath = "";
    public String fileSize;
    public final Calendar modifyDate;
    public int orderInList = 0;

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The read order in the Parcel constructor must match this write order exactly, or fields
        // receive each other's values; the calendar travels as a Serializable.
        dest.writeSerializable(this.modifyDate);
        dest.writeString(this.fileName);
        dest.writeString(this.filePath);
        dest.writeString(this.fileSize);
        dest.writeInt(this.orderInList);
        dest.writeByteArray(this.thumbnail);
    }

    public static final Creator<FileEntry> CREATOR = new Creator() {
        @Override
        public java.lang.Object createFromParcel(Parcel parcel) {
            return new FileEntry(parcel);
        }
        @Override
        public java.lang.Object[] newArray(int size) {
            return new FileEntry[size];
        }

    };
    private FileEntry(Parcel parcel) {
        this.modifyDate = (Calendar) parcel.readSerializable();
        this.fileName = parcel.readString();
        this.filePath = parcel.readString();
        this.fileSize = parcel.readString();
        this.orderInList = parcel.readInt();
        this.thumbnail = parcel.createByteArray();
    }
    /**
     * orderInList starts at 0, and thumbnail stays null until the caller sets it.
     */
    public FileEntry(Calendar modifyDate, String fileName, String filePath, String fileSize) {
        this.orderInList = 0;
        this.fileName = fileName;
        this.filePath = filePath;
        this.fileSize = fileSize;
        this.modifyDate = modifyDate;
    }
}
