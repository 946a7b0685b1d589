/*
 * Adds optional scan instructions to the module data that Module.readIO reads.
 */
package com.albelix.module;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;
import org.parceler.Parcel;

/**
 * The QR code scanner module. Bean-serialised (see QRCodeScanner$$Parcelable).
 */
@Parcel(Parcel.Serialization.BEAN)
public class QRCodeScanner extends Module {

    private String scanInstructions;

    public QRCodeScanner() {

    }

    public QRCodeScanner(JSONObject jsonObject) throws IOException, JSONException {
        readIO(jsonObject);
    }

    @Override
    public final void readIO(JSONObject jsonObject) throws IOException, JSONException {
        super.readIO(jsonObject);

        try {
            // An absent key throws JSONException and leaves the instructions unchanged, null for a
            // new scanner.
            setScanInstructions(jsonObject.getString("scanInstructions"));
        } catch (JSONException ex) {

        }
    }

    public String getScanInstructions() {
        return scanInstructions;
    }

    public void setScanInstructions(String scanInstructions) {
        this.scanInstructions = scanInstructions;
    }
}
