package com.tallefen.verificarimei.Fragments;

import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Vibrator;
import android.support.annotation.Nullable;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.Fragment;
import android.support.v7.widget.SwitchCompat;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.tallefen.verificarimei.Auxiliars.AuxiliarSavedRequest;
import com.tallefen.verificarimei.Auxiliars.LoadingInsterstitialAd;
import com.tallefen.verificarimei.Data.ImeiContract;
import com.tallefen.verificarimei.MainActivity;
import com.tallefen.verificarimei.QueryUtils.ImeiEcuador;
import com.tallefen.verificarimei.R;

import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.zip.GZIPInputStream;
import java.util.zip.InflaterInputStream;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;

/**
 * Checks an IMEI against the Ecuador service in one of two modes. With the switch off, the lookup
 * goes through ImeiEcuador and Jsoup. With it on, this class posts the form itself, with a captcha
 * the user types.
 */
public class EcuadorFragment extends Fragment {

    private EditText imeiEditText;
    private TextInputLayout imeiTextInputLayout;
    private EditText captchaEditText;
    private TextInputLayout captchaTextInputLayout;

    private String imeiText;
    private String captchaText;

    private ProgressDialog progressDialog;

    private ProgressBar progressBar;

    private ImageView imageCaptchaEcuador;

    private ImageView imageRefreshEcuador;

    private SwitchCompat switchCompat;

    /**
     * Mirrors the switch state. It decides which path consultImei and consultMyImei take.
     */
    private boolean otherConsult;

    private RelativeLayout relativeLayout;

    private TextView responseTextView;

    //Variables para realizar la consulta en el servidor de Ecuador con Jsoup
    private String stolen;
    private String approved;

    // Variables para realizar la consulta en el servidor de Ecuador por solicitud
    private static final String URL_IMEI_RESPONSE = "http://aplicaciones.arcotel.gob.ec/sicoeirquery/pages/main/public/consultaIndividualWeb.jsf";
    private static final String URL_CAPTCHA_ECUADOR = "http://aplicaciones.arcotel.gob.ec/sicoeirquery/simpleCaptcha.png";

    /**
     * These connections are fields so the finally blocks can disconnect them after the try body
     * has run.
     */
    private HttpURLConnection viewStateConnection;
    private HttpURLConnection captchaConnection;
    private HttpURLConnection requestConnection;

    /**
     * Filled by downloadImage and read by sendRequest. A captcha must be loaded before a captcha
     * query, or the POST goes out without session or ViewState.
     */
    private String cookieHeader;
    private String viewState;
    private String cookieUrl;
    private String extraUrl;

    private CookieManager cookieManager;

    //Se usa para referenciar a rootview desde EcuadorRequestJsoup y EcuadorRequestWithCaptcha
    private View rootView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.fragment_ecuador, container, false);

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

        captchaTextInputLayout = (TextInputLayout) view.findViewById(R.id.captcha_text_input_layout);
        captchaEditText = (EditText) view.findViewById(R.id.captcha_edit_text);
        captchaEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                captchaTextInputLayout.setError(null);
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        imageCaptchaEcuador = (ImageView) view.findViewById(R.id.image_captcha);
        imageCaptchaEcuador.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                progressBar.setVisibility(View.VISIBLE);
                imageCaptchaEcuador.setVisibility(View.GONE);
                chargeImageCaptchaEcuador();
            }
        });

        imageRefreshEcuador = (ImageView) view.findViewById(R.id.image_refresh);
        imageRefreshEcuador.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                progressBar.setVisibility(View.VISIBLE);
                imageRefreshEcuador.setVisibility(View.GONE);
                chargeImageCaptchaEcuador();
            }
        });

        progressBar = (ProgressBar) view.findViewById(R.id.loading_spinner);
        relativeLayout = (RelativeLayout) view.findViewById(R.id.relative_layout);

        switchCompat = (SwitchCompat) view.findViewById(R.id.switch_ecuador);

        switchCompat.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                // Turning the switch on loads a captcha at once. That also opens the session the
                // later POST relies on.
                otherConsult = b;
                if (otherConsult) {
                    relativeLayout.setVisibility(View.VISIBLE);
                    captchaTextInputLayout.setVisibility(View.VISIBLE);
                    chargeImageCaptchaEcuador();
                }
                else {
                    relativeLayout.setVisibility(View.GONE);
                    captchaTextInputLayout.setVisibility(View.GONE);
                }
            }
        });

        responseTextView = (TextView) view.findViewById(R.id.response_text);
    }

    //Carga la imagen del captcha
    public void chargeImageCaptchaEcuador() {
        cookieManager = new CookieManager();
        CookieHandler.setDefault(cookieManager);
        new DownloadImage().execute();
    }

    //Comprueba cual consulta va a realizar
    public void consultImei() {
        if (otherConsult) {
            consultImeiWithCaptcha();
        }
        else {
            consultImeiJsoup();
        }
    }

    //Consulta el IMEI con Jsoup
    private void consultImeiJsoup() {
        imeiText = imeiEditText.getText().toString();

        if (imeiText.length() == 15) {

            // The interstitial message shows only with an active network. The request itself is
            // started either way.
            if (isConnected()) {
                LoadingInsterstitialAd.showMessageLoadingInterstitial(getContext());
            }
            showProgressDialogJsoup();
            new EcuadorRequestJsoup().execute();
        }
        else
            imeiError();
    }

    //Borra el IMEI que esta en el EditText
    public void eraseImei() {
        imeiEditText.setText("");
    }

    //Muestra un error si el IMEI no es de 15 digitos
    private void imeiError() {
        Animation animation = AnimationUtils.loadAnimation(getContext(), R.anim.shake);
        imeiEditText.startAnimation(animation);
        imeiTextInputLayout.setError(getString(R.string.imei_input_error));
    }

    private class EcuadorRequestJsoup extends AsyncTask<Void, Void, String> {

        @Override
        protected String doInBackground(Void... voids) {
            return new ImeiEcuador().verifyImei(imeiText);
        }

        @Override
        protected void onPostExecute(String response) {
            progressDialog.dismiss();
            // The screen may have gone while the lookup ran; its result is then dropped.
            if (!isAdded()) {
                return;
            }
            hideSoftKeyboard(rootView);
            processResponseJsoup(response);
        }
    }

    //Procesa la respuesta obtenida del servidor de Ecuador usando Jsoup
    private void processResponseJsoup(String response) {
        // A null response means the lookup failed. The toast appears only while this fragment's
        // page is the one shown.
        if (response == null) {
            if  (MainActivity.fragmentPage == MainActivity.ECUADOR_FRAGMENT) {
                Toast.makeText(getContext(), getString(R.string.connection_error), Toast.LENGTH_SHORT).show();
            }
        }
        else {
            //Agarra el dato que me interesa de la respuesta
            //que se encuentra el hidden de Robado y otro con el de Homologado
            stolen = Jsoup.parse(response).getElementById("hf_robado").val();
            approved = Jsoup.parse(response).getElementById("hf_homologado").val();

            responseTextView.setText(response);

            //Mostrar el mensaje del IMEI consultado
            MainActivity.showSuccessfulMessage(getContext(),
                    getString(R.string.results) + imeiText,
                    getString(R.string.stolen) + " " + stolen + "\n" +
                    getString(R.string.approved) + " " + approved);

            //Actualiza la fecha de la ultima consulta exitosa
            new AuxiliarSavedRequest(getContext()).saveRequestSuccessfull();
            //Inserta el IMEI consultado en la base de datos
            insertImeiJsoup();
        }
    }

    private void showProgressDialogJsoup() {
        progressDialog = new ProgressDialog(getContext());
        progressDialog.setTitle(getString(R.string.wait));
        progressDialog.setMessage(getString(R.string.progress_message));
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setCancelable(false);
        progressDialog.show();
    }

    //Inserta el IMEI consultado en la base de datos
    private void insertImeiJsoup() {
        ContentValues contentValues = new ContentValues();
        contentValues.put("imei", imeiText);
        contentValues.put("country", ImeiContract.ImeiEntry.ECUADOR);
        // Matching uses contains, so any text holding the "yes" string counts as a positive
        // result.
        if (stolen.contains(getContext().getString(R.string.yes))) {
            contentValues.put("stolen", 1);
        }
        if (approved.contains(getContext().getString(R.string.yes))) {
            contentValues.put("approved", 1);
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
        if (!otherConsult) {
            consultImeiJsoup();
        }
    }

    // ==============================================================================================
    // En adelante se usan los metodos para realizar la consulta por solicitud o envio de data y no
    // usando Jsoup
    // ==============================================================================================

    private class DownloadImage extends AsyncTask<Void, Void, Bitmap> {

        @Override
        protected Bitmap doInBackground(Void... voids) {
            return downloadImage();
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            if (!isAdded()) {
                return;
            }
            progressBar.setVisibility(View.GONE);
            if (bitmap != null) {
                imageCaptchaEcuador.setImageBitmap(bitmap);
                imageCaptchaEcuador.setVisibility(View.VISIBLE);
            }
            else {
                imageRefreshEcuador.setVisibility(View.VISIBLE);
                if  (MainActivity.fragmentPage == MainActivity.ECUADOR_FRAGMENT) {
                    Toast.makeText(getContext(), getString(R.string.error_loading_image), Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    //Descarga el captcha directamente del servidor.
    @Nullable
    private Bitmap downloadImage() {

        Bitmap bitmap = null;

        //Obtiene y guarda los datos basicos de la pagina que se necesitan para hacer la consulta del IMEI
        try {
            //Conectar a la pagina y obtener los datos
            viewStateConnection = (HttpURLConnection) initializeUrl(URL_IMEI_RESPONSE).openConnection();
            // Keeps only the name=value part of Set-Cookie. For example, "JSESSIONID=abc; Path=/x"
            // becomes "JSESSIONID=abc".
            cookieHeader = viewStateConnection.getHeaderField("Set-Cookie");
            // No header means no answer or no session, and then no captcha can be used.
            if (cookieHeader == null) {
                return null;
            }
            cookieHeader = cookieHeader.substring(0, cookieHeader.indexOf(";"));

            String rawViewState = Jsoup.parse(viewStateConnection.getInputStream(), null, URL_IMEI_RESPONSE).getElementById("javax.faces.ViewState").val();
            // ViewState is URL-encoded because it is placed verbatim into the form body built in
            // sendRequest.
            viewState = URLEncoder.encode(rawViewState, "UTF-8");

            // Takes this answer's own cookie and drops its first 11 characters, the length of
            // "JSESSIONID=". For example, "JSESSIONID=abc" gives "jsessionid=abc". The result
            // goes into the URL as a path parameter.
            cookieUrl = "jsessionid=" + cookieHeader.substring(11);
            // The leading semicolon makes this a matrix-style path parameter, as in
            // ".../simpleCaptcha.png;jsessionid=abc".
            extraUrl = ";" + cookieUrl;

        } catch (IOException e) {
            // Without the page there is no session or ViewState to post with a captcha.
            return null;
        }
        finally {
            viewStateConnection.disconnect();
        }

        //Descargar y retornar el captcha
        try {
            // Requests the captcha under the same session id so the server pairs the image with
            // the ViewState captured above.
            captchaConnection = (HttpURLConnection) initializeUrl(URL_CAPTCHA_ECUADOR + extraUrl).openConnection();

            // A null bitmap from the decoder, or a failed request, leaves null. The caller then
            // shows the refresh icon instead of an image.
            bitmap = BitmapFactory.decodeStream(captchaConnection.getInputStream());
        } catch (IOException e) {

        }
        finally {
            captchaConnection.disconnect();
        }


        return bitmap;
    }

    /**
     * Returns null when the string is not a valid URL.
     */
    private URL initializeUrl(String stringUrl) {
        URL url = null;
        try {
            url = new URL(stringUrl);
        } catch (MalformedURLException e) {

        }

        return url;
    }

    //Envia el IMEI y el captcha con formato para hacer la consulta
    @Nullable
    private String sendRequest(String imei, String captcha) {
        // The field names must match the server form's component ids exactly. The IMEI and captcha
        // are URL-encoded, so any character typed stays inside its own field.
        String urlParameters = "javax.faces.partial.ajax=true&" +
                "javax.faces.source=bodyForm%3Aj_idt24&" +
                "javax.faces.partial.execute=%40all&" +
                "javax.faces.partial.render=bodyForm%3AimeiEstadoNegativoPG+bodyForm%3Agrowl&"+
                "bodyForm%3Aj_idt24=bodyForm%3Aj_idt24&" +
                "bodyForm=bodyForm&" +
                "bodyForm%3AtxtImei=" + Uri.encode(imei) + "&" +
                "bodyForm%3ACaptchaID=" + Uri.encode(captcha) + "&" +
                "javax.faces.ViewState=" + viewState;

        try {
            requestConnection = (HttpURLConnection) initializeUrl(URL_IMEI_RESPONSE + extraUrl).openConnection();
            requestConnection.setDoOutput(true);
            requestConnection.setRequestMethod("POST");
            // The fixed length is the body's byte count in the platform default charset. It must
            // equal what PrintWriter actually writes, or the stream fails.
            requestConnection.setFixedLengthStreamingMode(urlParameters.getBytes().length);
            requestConnection.setRequestProperty("Host", "aplicaciones.arcotel.gob.ec");
            requestConnection.setRequestProperty("Connection", "keep-alive");
            requestConnection.setRequestProperty("Content-Length", "361");
            requestConnection.setRequestProperty("Origin", "http://aplicaciones.arcotel.gob.ec");
            // These headers make the request look like the browser's ajax submission.
            // Faces-Request asks JSF for a partial response.
            requestConnection.setRequestProperty("Faces-Request", "partial/ajax");
            requestConnection.setRequestProperty("User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/55.0.2883.87 Safari/537.36");
            requestConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            requestConnection.setRequestProperty("Accept", "application/xml, text/xml, */*; q=0.01");
            requestConnection.setRequestProperty("X-Requested-With", "XMLHttpRequest");
            requestConnection.setRequestProperty("Referer", "http://aplicaciones.arcotel.gob.ec/sicoeirquery/pages/main/public/consultaIndividualWeb.jsf");
            requestConnection.setRequestProperty("Accept-Encoding", "gzip, deflate");
            requestConnection.setRequestProperty("Accept-Language", "es-419,es;q=0.8,en-US;q=0.6,en;q=0.4,und;q=0.2,de;q=0.2");

            PrintWriter out = new PrintWriter(requestConnection.getOutputStream());

            out.print(urlParameters);
            out.close();

            // Asking for gzip or deflate by hand means the answer must be unpacked by hand too.
            InputStream responseStream = requestConnection.getInputStream();
            if ("gzip".equalsIgnoreCase(requestConnection.getContentEncoding())) {
                responseStream = new GZIPInputStream(responseStream);
            } else if ("deflate".equalsIgnoreCase(requestConnection.getContentEncoding())) {
                responseStream = new InflaterInputStream(responseStream);
            }

            Document document = Jsoup.parse(responseStream, null, URL_IMEI_RESPONSE + extraUrl);

            String response = document.toString();

            // The sentinel strings are checked before anything else. They are chosen so
            // processResponseWithCaptcha can tell them apart with contains.
            if (response.contains("texto de la imagen")) {
                return "captchaincorrecto";
            }
            else if (response.contains("onsulta sin dato")) {
                return "consulta";
            }
            else {
                return response;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        finally {
            requestConnection.disconnect();
        }

        return null;
    }

    private class EcuadorRequestWithCaptcha extends AsyncTask<Void, Void, String> {

        @Override
        protected String doInBackground(Void... voids) {
            return sendRequest(imeiText, captchaText);
        }

        /**
         * The dialog is dismissed before the response is processed, so an error toast or captcha
         * shake shows without the spinner.
         */
        @Override
        protected void onPostExecute(String response) {
            // The screen may have gone while the lookup ran; its result is then dropped.
            if (!isAdded()) {
                return;
            }
            hideSoftKeyboard(rootView);
            progressDialog.dismiss();
            processResponseWithCaptcha(response);
        }
    }

    //Muestra un error si el captcha no es el correcto y vibra
    private void captchaError() {
        captchaEditText.setText("");
        Animation animation = AnimationUtils.loadAnimation(getContext(), R.anim.shake);
        captchaEditText.startAnimation(animation);
        captchaTextInputLayout.setError(getString(R.string.captcha_incorrect));
        Vibrator v = (Vibrator) getContext().getSystemService(Context.VIBRATOR_SERVICE);
        v.vibrate(100);
    }

    //Muestra un error si el captcha esta vacio
    private void captchaEmpty() {
        Animation animation = AnimationUtils.loadAnimation(getContext(), R.anim.shake);
        captchaEditText.startAnimation(animation);
        captchaTextInputLayout.setError(getString(R.string.captcha_empty));
    }

    //Procesa la respuesta obtenida al enviar el IMEI con el captcha
    private void processResponseWithCaptcha(String response) {

        if (response == null) {
            if  (MainActivity.fragmentPage == MainActivity.ECUADOR_FRAGMENT) {
                Toast.makeText(getContext(), getString(R.string.connection_error), Toast.LENGTH_SHORT).show();
            }
        }
        else if (response.contains("captchaincorrecto")) {
            captchaError();
            // A wrong captcha clears the field and loads a new image and session. The user can
            // retry without toggling the switch.
            chargeImageCaptchaEcuador();
            if  (MainActivity.fragmentPage == MainActivity.ECUADOR_FRAGMENT) {
                Toast.makeText(getContext(), getString(R.string.captcha_incorrect), Toast.LENGTH_SHORT).show();
            }
        }
        else if (response.contains("consulta")) {
            if  (MainActivity.fragmentPage == MainActivity.ECUADOR_FRAGMENT) {
            }
            chargeImageCaptchaEcuador();
        }
        else {
            // The result here comes from substring checks on the raw page. "Robado" anywhere means
            // stolen. The fragment ";NO&" means not approved, and anything else counts as
            // approved.
            if (response.contains("Robado")) {
                stolen = getContext().getString(R.string.yes);
            }
            else {
                stolen = "NO";
            }

            if (response.contains(";NO&")) {
                approved = "NO";
            }
            else {
                approved = getContext().getString(R.string.yes);
            }

            responseTextView.setText(response);

            MainActivity.showSuccessfulMessage(getContext(),
                    getString(R.string.results) + imeiText,
                    getString(R.string.stolen) + " " + stolen + "\n" +
                            getString(R.string.approved) + " " + approved);

            new AuxiliarSavedRequest(getContext()).saveRequestSuccessfull();
            // Reuses the Jsoup insert. The stolen and approved values set just above follow the
            // same "yes" rule.
            insertImeiJsoup();
            // A new captcha is loaded after each successful result, so the next query starts on a
            // fresh session.
            chargeImageCaptchaEcuador();
        }

    }

    /**
     * Validates in order: the IMEI must have 15 characters first, then the captcha must be
     * non-empty. Only then is the POST started.
     */
    private void consultImeiWithCaptcha() {
        imeiText = imeiEditText.getText().toString();

        if (imeiText.length() == 15) {

            captchaText = captchaEditText.getText().toString();
            if (captchaText.isEmpty()) captchaEmpty();
            else {
                showProgressDialogJsoup();
                new EcuadorRequestWithCaptcha().execute();
            }
        }
        else imeiError();
    }

    /**
     * Returns false when there is no active network at all, not only when the active one is
     * disconnected.
     */
    private boolean isConnected(){
        ConnectivityManager connMgr = (ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
        return (networkInfo != null && networkInfo.isConnected());
    }

}
