package com.tallefen.verificarimei.Fragments;

import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Toast;

import com.tallefen.verificarimei.Auxiliars.AuxiliarSavedRequest;
import com.tallefen.verificarimei.Auxiliars.LoadingInsterstitialAd;
import com.tallefen.verificarimei.Data.ImeiContract;
import com.tallefen.verificarimei.MainActivity;
import com.tallefen.verificarimei.QueryUtils.ImeiGlobal;
import com.tallefen.verificarimei.R;

/**
 * Class that contains the methods corresponding to the functionalities of the page in the
 * app designed for the query of Brasil. It works with a ProgressDialog and runs the
 * query through ImeiGlobal.
 */

public class BrasilFragment extends Fragment {

    private String imeiText, reported;
    private EditText imeiEditText;
    private ProgressDialog progressDialog;
    private TextInputLayout imeiTextInputLayout;
    private View rootView;

    public BrasilFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_brasil, container, false);
        referenceView(rootView);

        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // A lookup still running when the screen goes away must not leave its dialog behind.
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }

    /**
     * Method to referencing Views used in the class
     */
    private void referenceView(View rootView) {
        imeiTextInputLayout = (TextInputLayout) rootView.findViewById(R.id.imei_text_input_layout);
        imeiEditText = (EditText) rootView.findViewById(R.id.imei_edit_text);

        imeiEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // Typing anything clears a shown error.
                imeiTextInputLayout.setError(null);
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });
    }

    /**
     * Method that is executed when consulting the IMEI. IMEI is taken using
     * the EditText, which is then queried in the background.
     */
    public void consultImei() {
        imeiText = imeiEditText.getText().toString();
        // Only the length is validated. Exactly 15 characters starts a query, and any other
        // length, including an empty field, shakes the field and shows the error.
        if (imeiText.length() == 15) {
            // The interstitial message needs an active network, but the request starts regardless.
            // Offline it returns null and shows the connection error.
            if (isConnected()) {
                LoadingInsterstitialAd.showMessageLoadingInterstitial(getContext());
            }
            showProgressDialog();
            // WorldRequest reads imeiText when it runs, so this field has to be set first.
            new WorldRequest().execute();
        } else {
            showError();
        }
    }

    public void eraseImei() {
        imeiEditText.setText("");
    }

    /**
     * Method that shows the TextInputLayout error when the user inserts a wrong IMEI
     */
    private void showError() {
        Animation shake = AnimationUtils.loadAnimation(getContext(), R.anim.shake);
        imeiEditText.startAnimation(shake);
        imeiTextInputLayout.setError(getString(R.string.imei_input_error));
    }

    /**
     * The method that works when the response is obtained for a particular IMEI. It checks what is inside of it.
     * If s is null, there is a connection error. Otherwise,
     * the result of the query is taken from the String and shown to the user.
     */
    private void processResponse(String s) {

        if (s == null) {
            // The connection error toast appears only when this page is the one currently selected
            // in MainActivity.
            if (MainActivity.fragmentPage == MainActivity.BRASIL_FRAGMENT) {
                Toast.makeText(getContext(), getString(R.string.connection_error), Toast.LENGTH_SHORT).show();
            }
        } else {
            // This screen uses the same marker phrase and the same ImeiGlobal lookup as the
            // Argentina screen. Any other non-null text, even an empty one, means not reported.
            if (s.contains("Si se encuentra")) {
                reported = getContext().getString(R.string.yes);
            } else {
                reported = "NO";
            }

            MainActivity.showSuccessfulMessage(getContext(), getString(R.string.results) + imeiText,
                    getString(R.string.reported) + " " + reported);
            // Only a non-null response is counted as a successful request and stored in the
            // history.
            new AuxiliarSavedRequest(getContext()).saveRequestSuccessfull();
            insertImei();
        }
    }

    /**
     * Method to show the ProgressDialog when consulting an IMEI
     */
    private void showProgressDialog() {
        progressDialog = new ProgressDialog(getContext());
        progressDialog.setTitle(getString(R.string.wait));
        progressDialog.setMessage(getString(R.string.progress_message));
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        // The dialog cannot be dismissed by the user. It stays until the task completes or
        // onDestroy runs.
        progressDialog.setCancelable(false);
        progressDialog.show();
    }

    private void insertImei() {
        ContentValues cv = new ContentValues();
        cv.put("imei", imeiText);
        // The row is tagged with the BRASIL country constant. The reported flag below is added
        // only when the answer is yes.
        cv.put("country", ImeiContract.ImeiEntry.BRASIL);

        if (reported.contains(getContext().getString(R.string.yes))) {
            cv.put("reported", 1);
        }

        cv.put("dateConsulted", MainActivity.actualDate());
        cv.put("hourConsulted", MainActivity.actualHour());

        getContext().getContentResolver().insert(ImeiContract.ImeiEntry.CONTENT_URI, cv);
    }

    /**
     * The method that hides the SoftKeyboard
     */
    private void hideSoftKeyboard(View rootView) {
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(rootView.getWindowToken(), 0);
    }

    /**
     * Method to check the given IMEI of the user's own device
     */
    public void consultMyImei(String myImei) {
        // The device IMEI runs through consultImei, so the 15-character rule still applies.
        imeiEditText.setText(myImei);
        consultImei();
    }

    /**
     * Method that checks whether there is an active network connection
     */

    private boolean isConnected() {
        ConnectivityManager cm = (ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();

        if (activeNetwork != null && activeNetwork.isConnected()) {
            return true;

        } else {
            return false;
        }
    }

    /**
     * Performs the lookup in the background and delivers the possibly null result on the main
     * thread.
     */
    private class WorldRequest extends AsyncTask<Void, Void, String> {

        @Override
        protected String doInBackground(Void... voids) {
            return new ImeiGlobal().verifyImei(imeiText);
        }

        @Override
        protected void onPostExecute(String data) {
            // The dialog is closed before the isAdded check, so a dropped result does not leave it
            // on screen.
            progressDialog.dismiss();
            // The screen may have gone while the lookup ran; its result is then dropped.
            if (!isAdded()) {
                return;
            }
            processResponse(data);
            hideSoftKeyboard(rootView);
        }
    }

}
