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
 * Checks an IMEI with ImeiGlobal. Each successful lookup is stored with country 3.
 */
public class GlobalFragment extends Fragment {

    private EditText imeiEditText;
    private TextInputLayout imeiTextInputLayout;

    private String imeiText;

    private String reported;

    private ProgressDialog progressDialog;

    //Se usa para referenciar a rootview desde WorldRequest
    private View rootView;

    /**
     * rootView is kept because WorldRequest needs a window token to hide the keyboard after it
     * finishes.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.fragment_global, container, false);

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

    //Referencia los objetos que se usan en la vista a las variables reales
    private void referenceView(View view) {
        imeiTextInputLayout = (TextInputLayout) view.findViewById(R.id.imei_text_input_layout);
        imeiEditText = (EditText) view.findViewById(R.id.imei_edit_text);
        imeiEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                imeiTextInputLayout.setError(null);
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
    }

    //Empieza el proceso para consultar el IMEI
    public void consultImei() {
        imeiText = imeiEditText.getText().toString();

        if (imeiText.length() == 15) {

            // The interstitial message shows only when a network is active. The request is sent
            // regardless.
            if (isConnected()) {
                LoadingInsterstitialAd.showMessageLoadingInterstitial(getContext());
            }
            showProgressDialog();
            new WorldRequest().execute();
        }
        else
            showError();
    }

    //Borra el IMEI que esta en el EditText
    public void eraseImei() {
        imeiEditText.setText("");
    }

    //Muestra un error si el IMEI no es de 15 digitos
    private void showError() {
        Animation animation = AnimationUtils.loadAnimation(getContext(), R.anim.shake);
        imeiEditText.startAnimation(animation);
        imeiTextInputLayout.setError(getString(R.string.imei_input_error));
    }

    private class WorldRequest extends AsyncTask<Void, Void, String> {

        @Override
        protected String doInBackground(Void... voids) {
            return new ImeiGlobal().verifyImei(imeiText);
        }

        @Override
        protected void onPostExecute(String response) {
            // The dialog is dismissed first, because processResponse may show a toast or a result
            // message.
            progressDialog.dismiss();
            // The screen may have gone while the lookup ran; its result is then dropped.
            if (!isAdded()) {
                return;
            }
            processResponse(response);
            hideSoftKeyboard(rootView);
        }
    }

    //Procesa la respuesta obtenida del servidor
    //Si la respuesta denotada en el Html del documento contiene "Si se encuentra" vuelve "Reportado" el IMEI
    // Sino "No"
    private void processResponse(String response) {
        // A null response means the lookup failed. The toast appears only while this fragment's
        // page is the one shown.
        if (response == null) {
            if  (MainActivity.fragmentPage == MainActivity.GLOBAL_FRAGMENT) {
                Toast.makeText(getContext(), getString(R.string.connection_error), Toast.LENGTH_SHORT).show();
            }
        }
        else {
            // "Si se encuentra" anywhere in the response means the IMEI is reported. Any other
            // non-null response is recorded as "NO".
            if (response.contains("Si se encuentra")) {
                reported = getContext().getString(R.string.yes);
            }
            else {
                reported = "NO";
            }

            //Mostrar el mensaje del IMEI consultado
            MainActivity.showSuccessfulMessage(getContext(),
                    getString(R.string.results) + imeiText,
                    getString(R.string.reported) + " " + reported);
            //Actualiza la fecha de la ultima consulta exitosa
            new AuxiliarSavedRequest(getContext()).saveRequestSuccessfull();
            //Inserta el IMEI consultado en la base de datos
            insertImei();
        }
    }

    private void showProgressDialog() {
        progressDialog = new ProgressDialog(getContext());
        progressDialog.setTitle(getString(R.string.wait));
        progressDialog.setMessage(getString(R.string.progress_message));
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setCancelable(false);
        progressDialog.show();
    }

    //Inserta el IMEI consultado en la base de datos
    private void insertImei() {
            ContentValues contentValues = new ContentValues();
            contentValues.put("imei", imeiText);
            contentValues.put("country", ImeiContract.ImeiEntry.GLOBAL);
            if (reported.contains(getContext().getString(R.string.yes))) {
                contentValues.put("reported", 1);
            }
            contentValues.put("dateConsulted", MainActivity.actualDate());
            contentValues.put("hourConsulted", MainActivity.actualHour());

            getContext().getContentResolver().insert(ImeiContract.ImeiEntry.CONTENT_URI, contentValues);
    }

    //Oculta el teclado
    private void hideSoftKeyboard(View view) {
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    //Consulta el IMEI recibido
    public void consultMyImei(String imei) {
        imeiEditText.setText(imei);
        consultImei();
    }

    private boolean isConnected(){
        ConnectivityManager connMgr = (ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
        return (networkInfo != null && networkInfo.isConnected());
    }
}
