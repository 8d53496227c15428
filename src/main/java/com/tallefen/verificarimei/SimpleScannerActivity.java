package com.tallefen.verificarimei;

import android.app.Activity;
import android.os.Bundle;

import com.google.zxing.Result;

import me.dm7.barcodescanner.zxing.ZXingScannerView;

/**
 * Reads a barcode with the camera and hands its text to MainActivity, which looks it up on the
 * screen it shows.
 */
public class SimpleScannerActivity extends Activity implements ZXingScannerView.ResultHandler {

    private ZXingScannerView scannerView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        scannerView = new ZXingScannerView(this);
        setContentView(scannerView);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The handler is set before the camera starts, so a code found at once has somewhere to
        // go.
        scannerView.setResultHandler(this);
        scannerView.startCamera();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The camera is released whenever the screen leaves the foreground; onResume opens it
        // again.
        scannerView.stopCamera();
    }

    @Override
    public void handleResult(Result result) {
        // Goes through the static MainActivity instance, which must be set; the lookup runs on
        // whichever country screen it shows.
        MainActivity.mainActivityInstance.sendCameraConsult(result.getText());
        // Closes the scanner so the user is back on the screen showing the lookup.
        finish();
    }
}
