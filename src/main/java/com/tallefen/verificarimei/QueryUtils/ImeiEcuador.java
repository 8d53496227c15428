package com.tallefen.verificarimei.QueryUtils;

import org.jsoup.Jsoup;

import java.io.IOException;

/**
 * Looks an IMEI up in the Ecuador service without a captcha. The answer holds the hidden
 * inputs hf_robado and hf_homologado, valued SI or NO.
 */
public class ImeiEcuador {

    private static final String URL_IMEI_ECUADOR = "http://aplicaciones.arcotel.gob.ec/sicoeirquery/pages/main/public/consultaImei.jsf";

    /**
     * Sends the IMEI to the service and returns the page it answers, or null when no answer can
     * be had.
     */
    public String verifyImei(String imei) {
        try {
            // Sends imei as a GET query parameter and returns the parsed page as HTML text, which
            // callers search for the hidden inputs.
            return Jsoup.connect(URL_IMEI_ECUADOR).data("imei", imei).get().toString();
        } catch (IOException e) {
            // Jsoup reports timeouts and HTTP error statuses as IOException, so those also give
            // null.
            return null;
        }
    }
}
