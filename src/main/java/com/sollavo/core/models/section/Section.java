package com.sollavo.core.models.section;

import android.os.Parcel;
import android.os.Parcelable;

import com.sollavo.core.models.Model;
import com.sollavo.core.models.TileModel;

import org.json.JSONObject;

import java.util.ArrayList;

/**
 * A part of the home page: its place in the order and the tile types it holds.
 */
public class Section extends Model implements Parcelable {

    protected int order;
    /**
     * Starts empty so the Parcel constructor can add to it; setSupportedTypes keeps the caller's
     * list itself.
     */
    protected ArrayList<TileModel.Type> supportedTypes = new ArrayList<>();

    public Section() {
    }

    public Section(JSONObject jsonObject) {
        super(jsonObject);
    }

    public Section(Parcel parcel) {
        // Read in the order writeToParcel writes: order first, then the type names.
        order = parcel.readInt();
        for (String type : parcel.createStringArrayList()) {
            // Types travel by name; valueOf throws for a name this enum lacks.
            supportedTypes.add(TileModel.Type.valueOf(type));
        }
    }

    public int getOrder() {
        return order;
    }

    public void setOrder(int order) {
        this.order = order;
    }

    public ArrayList<TileModel.Type> getSupportedTypes() {
        return supportedTypes;
    }

    public void setSupportedTypes(ArrayList<TileModel.Type> supportedTypes) {
        this.supportedTypes = supportedTypes;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeInt(order);
        // Written as enum names, which the Parcel constructor turns back with valueOf.
        ArrayList<String> types = new ArrayList<>();
        for (TileModel.Type type : supportedTypes) {
            types.add(type.name());
        }
        parcel.writeStringList(types);
    }

    @Override
    public int describeContents() {
        return 0;
    }
}
