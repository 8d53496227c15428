/*
 * Checks one IMEI through the Peru lookup and saves each successful result to the history.
 * consultImei accepts only 15-character input, shows a progress dialog the user cannot cancel, and
 * starts PeruRequest, which runs ImeiPeru off the main thread. When the fragment is still
 * attached, processResponse reads four status flags from the response text, shows them, records
 * the request and inserts a row. The fields imeiText, stolen, blocked, lost and recovered pass
 * values between these steps, so each field must be set before it is read, which this fixed
 * sequence ensures.
 */
package com.tallefen.verificarimei.Fragments;

import android.app.Activity;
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
import com.tallefen.verificarimei.QueryUtils.ImeiPeru;
import com.tallefen.verificarimei.R;

public class PeruFragment extends Fragment{

    private TextInputLayout imeiTextInputLayout;
    private EditText imeiEditText;

    //PROGRESS DIALOG
    private ProgressDialog progressDialog;

    //STRING OF THE IMEI AND ITS STATES
    private String imeiText, stolen, blocked, lost, recovered;

    /**
     * Kept so onPostExecute can hide the keyboard through this view's window token.
     */
    private View rootView;

    /**
     * Only inflates the layout and wires the input field; no lookup starts until consultImei is
     * called.
     */
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.fragment_peru, container, false);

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
     * Clears the field's error on any text change, so the message from showError lasts only until
     * the next edit.
     */
    private void referenceView(View v) {

        imeiTextInputLayout = (TextInputLayout) v.findViewById(R.id.imei_text_input_layout);
        imeiEditText = (EditText) v.findViewById(R.id.imei_edit_text);

        imeiEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                //ERASE THE ERROR
                imeiTextInputLayout.setError(null);
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });
    }

    /**
     * Only the length is checked: exactly 15 characters starts a lookup, and any other length
     * shakes the field and shows an error.
     */
    public void consultImei() {

        // Kept in a field because the background task and insertImei read it later.
        imeiText = imeiEditText.getText().toString();

        if (imeiText.length() == 15) {

            // The ad is shown only when a network is active; the progress dialog and the request
            // below run either way.
            if (isConnected()) {

                //SHOW INTERSTITIAL AND PROGRESS DIALOG
                LoadingInsterstitialAd.showMessageLoadingInterstitial(getContext());
            }

            showProgressDialog();

            new PeruRequest().execute();

        } else {

            showError();
        }
    }

    public void eraseImei() {

        imeiEditText.setText("");
    }

    private void showError() {

        Animation shake = AnimationUtils.loadAnimation(getContext(), R.anim.shake);
        imeiEditText.startAnimation(shake);

        imeiTextInputLayout.setError(getString(R.string.imei_input_error));

    }

    /**
     * A null response only shows a connection error; otherwise the four flags are derived from the
     * response text alone.
     */
    private void processResponse(String response) {

        //TOAST IF RETURN NULL
        if(response==null) {

            // The toast only appears while this fragment's page is the one shown.
            if (MainActivity.fragmentPage == MainActivity.PERU_FRAGMENT) {

                Toast.makeText(getContext(), getString(R.string.connection_error),
                        Toast.LENGTH_SHORT).show();
            }

        } else {

            // Each flag is found by its own word, so one response can set several at once.
            // Example: text containing "ROBADO" and "BLOQUEADO" but neither of the other two words
            // gives stolen and blocked yes, and lost and recovered NO.
            if(response.contains("ROBADO")) {
                stolen =  getContext().getString(R.string.yes);
            } else {
                stolen = "NO";
            }

            if(response.contains("BLOQUEADO")) {
                blocked =  getContext().getString(R.string.yes);
            } else {
                blocked = "NO";
            }

            if(response.contains("PERDIDO")) {
                lost =  getContext().getString(R.string.yes);
            } else {
                lost = "NO";
            }

            if(response.contains("RECUPERADO")) {
                recovered =  getContext().getString(R.string.yes);
            } else {
                recovered = "NO";
            }

            //SHOW ALERT MESSAGE
            MainActivity.showSuccessfulMessage(getContext(), getString(R.string.results)+
                            imeiText, getString(R.string.stolen) + " " + stolen + "\n" +
                    getString(R.string.blocked) + " " + blocked + "\n" +
                    getString(R.string.lost) + " " + lost + "\n" +
                    getString(R.string.recovered) + " " + recovered);

            //SAVE REQUEST
            new AuxiliarSavedRequest(getContext()).saveRequestSuccessfull();

            // Runs last so that all four flags have already been set when insertImei reads them.
            insertImei();
        }
    }

    //*********************** PROGRESS DIALOG METHODS *******************************************
    private void showProgressDialog() {

        // A new dialog is made for each lookup and replaces the field, so onDestroy and
        // onPostExecute always close the latest one.
        progressDialog = new ProgressDialog(getContext());
        progressDialog.setTitle(getString(R.string.wait));
        progressDialog.setMessage(getString(R.string.progress_message));
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setCancelable(false);
        progressDialog.show();
    }

    //************************** HISTORY QUERIES ************************************************
    private void insertImei() {

        // Builds one history row; each flag column is put only when its value is the yes string,
        // and the others are left out of the row.
        ContentValues values = new ContentValues();
        values.put("imei", imeiText);
        // PERU is the code HistoryFragment maps back to "PERU", and its summary there shows
        // exactly these four flags.
        values.put("country", ImeiContract.ImeiEntry.PERU);

        if(stolen.contains(getContext().getString(R.string.yes))) {
            values.put("stolen", 1);
        }

        if(blocked.contains(getContext().getString(R.string.yes))) {
            values.put("blocked", 1);
        }

        if(lost.contains(getContext().getString(R.string.yes))) {
            values.put("lost", 1);
        }

        if(recovered.contains(getContext().getString(R.string.yes))) {
            values.put("recovered", 1);
        }

        // Date and hour come from MainActivity helpers at the moment of insertion.
        values.put("dateConsulted", MainActivity.actualDate());
        values.put("hourConsulted", MainActivity.actualHour());

        getContext().getContentResolver().insert(ImeiContract.ImeiEntry.CONTENT_URI, values);
    }

    //************************* HIDE THE KEYBOARD ************************************************
    private void hideSoftKeyboard(View view) {

        // Hides the keyboard for the window that holds the given view; the flag 0 sets no extra
        // hide conditions.
        InputMethodManager imm =
                (InputMethodManager) getContext().getSystemService(Activity.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    //************************** CONSULT METHODS *************************************************
    public void consultMyImei(String imei) {

        // Fills the field first so that consultImei reads this IMEI as if it had been typed, with
        // the same length check.
        imeiEditText.setText(imei);
        consultImei();
    }

    /**
     * Runs ImeiPeru.verifyImei off the main thread and hands its string to onPostExecute on the
     * main thread.
     */
    private class PeruRequest extends AsyncTask<Void, Void, String> {
        @Override
        protected String doInBackground(Void... params) {

            // imeiText is read on the background thread; consultImei set it before execute was
            // called.
            return  new ImeiPeru().verifyImei(imeiText);
        }

        protected void onPostExecute(String response) {

            // The dialog cannot be cancelled by the user, so this dismiss, or the one in onDestroy,
            // is the only way it closes.
            progressDialog.dismiss();
            // The screen may have gone while the lookup ran; its result is then dropped.
            if (!isAdded()) {
                return;
            }

            processResponse(response);

            // The keyboard is only hidden after a result has been handled while the fragment is
            // attached.
            hideSoftKeyboard(rootView);
        }
    }

    /**
     * True only when an active network exists and reports being connected; when there is none,
     * getActiveNetworkInfo returns null and the answer is false.
     */
    private boolean isConnected(){
        ConnectivityManager cm =
                (ConnectivityManager)getContext().getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo networkInfo = cm.getActiveNetworkInfo();

        if (networkInfo != null && networkInfo.isConnected()) {

            return true;

        }
        return false;
    }
}
