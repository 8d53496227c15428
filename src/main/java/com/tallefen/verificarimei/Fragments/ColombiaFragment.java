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
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.tallefen.verificarimei.Auxiliars.AuxiliarSavedRequest;
import com.tallefen.verificarimei.Auxiliars.LoadingInsterstitialAd;
import com.tallefen.verificarimei.Data.ImeiContract;
import com.tallefen.verificarimei.MainActivity;
import com.tallefen.verificarimei.R;

import java.io.IOException;
import java.io.PrintWriter;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;

/**
 * Class that contains the methods corresponding to the functionalities of the page in the
 * app designed for the query of Colombia. It works with a Captcha and a ProgressDialog.
 */

public class ColombiaFragment extends Fragment {

    private static final String URL_CAPTCHA_COLOMBIA = "http://www.imeicolombia.com.co/ConsultaPublicaIMEI/jcaptcha";
    private static final String URL_IMEI_COLOMBIA = "http://www.imeicolombia.com.co/ConsultaPublicaIMEI/Consulta";
    private String captchaText;
    private String imeiText, stolen, blocked, lost;
    private HttpURLConnection captchaConnection, requestConnection;
    private ImageView imageCaptchaColombia, imageRefreshColombia;
    private ProgressBar progressBar;
    private EditText imeiEditText, captchaEditText;
    private ProgressDialog progressDialog;
    private TextInputLayout imeiTextInputLayout, captchaTextInputLayout;
    private CookieManager cookieManager;
    private View rootView;

    public ColombiaFragment() {

    }

    /**
     * Method executed when the view of the ColombiaFragment is created. A default CookieHandler
     * is set up so that the captcha and the query share the same session.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_colombia, container, false);
        referenceView(rootView);

        // The cookie manager is installed as the process-wide default before the first captcha
        // download. The image and the later POST then carry the same session cookie. A new manager
        // on each view creation starts a new session, and the captcha loaded at 530 belongs to it.
        cookieManager = new CookieManager();
        CookieHandler.setDefault(cookieManager);
        // This must run after the cookie handler is set, or the captcha would be fetched outside
        // the session used for the query.
        chargeImageCaptchaColombia();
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
     * Method to download the image Captcha and show it to the user
     */
    public void chargeImageCaptchaColombia() {
        new DownloadImage().execute();
    }

    /**
     * Method to referencing Views used in the class
     */
    private void referenceView(View rootView) {
        imeiTextInputLayout = (TextInputLayout) rootView.findViewById(R.id.imei_text_input_layout);
        captchaTextInputLayout = (TextInputLayout) rootView.findViewById(R.id.captcha_text_input_layout);
        imeiEditText = (EditText) rootView.findViewById(R.id.imei_edit_text);
        imeiEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                imeiTextInputLayout.setError(null);
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        captchaEditText = (EditText) rootView.findViewById(R.id.captcha_edit_text);
        captchaEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                captchaTextInputLayout.setError(null);
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });
        imageCaptchaColombia = (ImageView) rootView.findViewById(R.id.image_captcha);
        progressBar = (ProgressBar) rootView.findViewById(R.id.loading_spinner);
        imageCaptchaColombia.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // The spinner replaces the image until DownloadImage shows either the new image or
                // the refresh icon.
                progressBar.setVisibility(View.VISIBLE);
                imageCaptchaColombia.setVisibility(View.GONE);
                chargeImageCaptchaColombia();
            }
        });

        imageRefreshColombia = (ImageView) rootView.findViewById(R.id.image_refresh);
        imageRefreshColombia.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                progressBar.setVisibility(View.VISIBLE);
                imageRefreshColombia.setVisibility(View.GONE);
                chargeImageCaptchaColombia();
            }
        });
    }

    /**
     * Method that is executed when consulting the IMEI. IMEI is taken using
     * the EditText and the Captcha is taken using another EditText, and then queried on a URL
     * internally determined.
     */
    public void consultImei() {
        imeiText = imeiEditText.getText().toString();
        // The IMEI length is checked before the captcha, so a wrong IMEI shows its error even when
        // the captcha is empty.
        if (imeiText.length() == 15) {
            captchaText = captchaEditText.getText().toString();
            // An empty captcha never reaches the network. Any non-empty text is sent as typed.
            if (captchaText.isEmpty()) {
                captchaEmpty();
            } else {
                if (isConnected()) {
                    LoadingInsterstitialAd.showMessageLoadingInterstitial(getContext());
                }
                showProgressDialog();
                new ColombiaRequest().execute();
            }

        } else {
            imeiError();
        }

    }

    public void eraseImei() {
        imeiEditText.setText("");
    }

    /**
     * Method that shows the IMEI TextInputLayout error when the user inserts a wrong IMEI.
     */
    private void imeiError() {
        Animation shake = AnimationUtils.loadAnimation(getContext(), R.anim.shake);
        imeiEditText.startAnimation(shake);
        imeiTextInputLayout.setError(getString(R.string.imei_input_error));
    }

    /**
     * Method that shows the TextInputLayout error when the user inserts a wrong Captcha
     */
    private void captchaError() {
        // The old answer is cleared because it belongs to the image that is being replaced.
        captchaEditText.setText("");
        Animation shake = AnimationUtils.loadAnimation(getContext(), R.anim.shake);
        captchaEditText.startAnimation(shake);
        captchaTextInputLayout.setError(getString(R.string.captcha_incorrect));

        Vibrator vibrator = (Vibrator) getContext().getSystemService(Context.VIBRATOR_SERVICE);
        // A short 100 ms vibration accompanies the wrong-captcha error.
        vibrator.vibrate(100);
    }

    /**
     * Method that shows the TextInputLayout error when the field is empty.
     */
    private void captchaEmpty() {
        Animation shake = AnimationUtils.loadAnimation(getContext(), R.anim.shake);
        captchaEditText.startAnimation(shake);
        captchaTextInputLayout.setError(getString(R.string.captcha_empty));
    }

    /**
     * Method used by the AsyncTask for Downloading the image of the internally determined URL.
     */
    @Nullable
    private Bitmap downloadImage() {
        try {
            URL url = initializeUrl(URL_CAPTCHA_COLOMBIA);
            captchaConnection = (HttpURLConnection) url.openConnection();
            // If the data cannot be decoded, decodeStream gives null, and the refresh icon and
            // error toast are shown instead.
            return BitmapFactory.decodeStream(captchaConnection.getInputStream());
        } catch (IOException e1) {
            return null;
        } finally {
            captchaConnection.disconnect();
        }

    }

    /**
     * Method to generate an URL given a String
     */
    private URL initializeUrl(String stringUrl) {
        URL url = null;
        try {
            url = new URL(stringUrl);
        } catch (MalformedURLException e) {
        }
        return url;
    }

    /**
     * The method that works when the HTML document is obtained for a particular IMEI and the Captcha
     * values given. It takes the result of the query from the HTML itself.
     */

    @Nullable
    private String sendRequest(String imei, String captchaCode) {
        try {
            // Both values are percent-encoded with Uri.encode, so the body is ASCII. Its character
            // count then equals its byte count, which the fixed-length streaming mode below relies
            // on.
            String parametros = "IMEI=" + Uri.encode(imei) + "&j_captcha_response=" + Uri.encode(captchaCode);

            URL url = initializeUrl(URL_IMEI_COLOMBIA);

            requestConnection = (HttpURLConnection) url.openConnection();
            requestConnection.setDoOutput(true);
            requestConnection.setRequestMethod("POST");
            // The declared length must match exactly what is written next. A body that differs by
            // even one byte fails the request.
            requestConnection.setFixedLengthStreamingMode(parametros.getBytes().length);

            requestConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");

            PrintWriter out = new PrintWriter(requestConnection.getOutputStream());
            out.print(parametros);
            out.close();

            // A null charset lets Jsoup detect the encoding from the document itself.
            Document doc = Jsoup.parse(requestConnection.getInputStream(), null, URL_IMEI_COLOMBIA);

            // A wrong captcha becomes this fixed marker, which processResponse checks for before
            // anything else.
            if (doc.toString().contains("digitado el captcha incorrecto")) {
                return "captchaincorrecto";
            }

            // Only elements with class azlc are kept. If there are none, the result is empty and
            // all three flags read NO.
            return doc.getElementsByClass("azlc").toString();

        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            requestConnection.disconnect();
        }

        return null;
    }

    /**
     * The method that works when the Captcha and the IMEI are inserted by the user correctly, and
     * the HTML document is obtained. It checks what is inside of it. The String s is the HTML of
     * the page. If s is null, there is a connection error. If s contains the particular String
     * that appears when the Captcha is incorrectly typed, an error is shown to the user giving
     * feedback that the Captcha is wrong. If it is correct, the result of the query is taken from
     * the String and shown to the user.
     */
    private void processResponse(String s) {
        if (s == null) {
            if (MainActivity.fragmentPage == MainActivity.COLOMBIA_FRAGMENT) {
                Toast.makeText(getContext(), getString(R.string.connection_error), Toast.LENGTH_SHORT).show();
            }
        } else {
            if (s.contains("captchaincorrecto")) {
                // A new captcha is fetched after every answered attempt, both here on a wrong
                // answer and at 790 on success, so an answer is never reused.
                chargeImageCaptchaColombia();
                captchaError();
                if (MainActivity.fragmentPage == MainActivity.COLOMBIA_FRAGMENT) {
                    Toast.makeText(getContext(), getString(R.string.captcha_incorrect), Toast.LENGTH_SHORT).show();
                }
            } else {
                // Each flag is a plain substring test on the returned HTML. Extrav is matched as a
                // prefix.
                if (s.contains("Robo")) {
                    stolen = getContext().getString(R.string.yes);
                } else {
                    stolen = "NO";
                }

                if (s.contains("Bloqueo")) {
                    blocked = getContext().getString(R.string.yes);
                } else {
                    blocked = "NO";
                }

                if (s.contains("Extrav")) {
                    lost = getContext().getString(R.string.yes);
                } else {
                    lost = "NO";
                }

                MainActivity.showSuccessfulMessage(getContext(), getString(R.string.results) + imeiText,
                        getString(R.string.stolen) + " " + stolen + "\n"
                                + getString(R.string.blocked) + " " + blocked + "\n"
                                + getString(R.string.lost) + " " + lost);

                // The success count, the history row and a fresh captcha all happen only for a
                // correctly answered query.
                new AuxiliarSavedRequest(getContext()).saveRequestSuccessfull();
                insertImei();
                chargeImageCaptchaColombia();
            }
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
        progressDialog.setCancelable(false);
        progressDialog.show();
    }

    private void insertImei() {
        ContentValues cv = new ContentValues();
        cv.put("imei", imeiText);
        cv.put("country", ImeiContract.ImeiEntry.COLOMBIA);

        // Only flags that are yes are put into the row. The others are left out.
        if (stolen.contains(getContext().getString(R.string.yes))) {
            cv.put("stolen", 1);
        }

        if (blocked.contains(getContext().getString(R.string.yes))) {
            cv.put("blocked", 1);
        }

        if (lost.contains(getContext().getString(R.string.yes))) {
            cv.put("lost", 1);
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
     * Method to fill in the given IMEI of the user's own device.
     * The user still has to insert the Captcha.
     */
    public void consultMyImei(String myImei) {
        // This only fills the field, because a query here also needs a typed captcha.
        imeiEditText.setText(myImei);
    }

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
     * AsyncTask used to download the image Captcha given the URL specified.
     */

    private class DownloadImage extends AsyncTask<Void, Void, Bitmap> {

        @Override
        protected Bitmap doInBackground(Void... voids) {
            return downloadImage();
        }

        @Override
        protected void onPostExecute(Bitmap image) {
            // The views may be gone if the fragment was removed while downloading, so the result
            // is ignored.
            if (!isAdded()) {
                return;
            }
            progressBar.setVisibility(View.GONE);
            if (image != null) {
                imageCaptchaColombia.setImageBitmap(image);
                imageCaptchaColombia.setVisibility(View.VISIBLE);
            } else {
                // On failure the refresh icon is the way to retry, and tapping it starts a new
                // download.
                imageRefreshColombia.setVisibility(View.VISIBLE);

                if (MainActivity.fragmentPage == MainActivity.COLOMBIA_FRAGMENT) {
                    Toast.makeText(getContext(), getString(R.string.error_loading_image), Toast.LENGTH_SHORT).show();
                }

            }
        }

    }

    /**
     * AsyncTask used for checking the IMEI and Captcha using the URL internally generated when
     * user inserts a proper IMEI and types a Captcha.
     */
    private class ColombiaRequest extends AsyncTask<Void, Void, String> {

        @Override
        protected String doInBackground(Void... voids) {
            return sendRequest(imeiText, captchaText);
        }

        @Override
        protected void onPostExecute(String data) {
            // The dialog is closed before the isAdded check, so it never outlives a dropped
            // result.
            progressDialog.dismiss();
            // The screen may have gone while the lookup ran; its result is then dropped.
            if (!isAdded()) {
                return;
            }
            // Unlike the other screens, the keyboard is hidden before the response is processed.
            hideSoftKeyboard(rootView);
            processResponse(data);
        }
    }

}
