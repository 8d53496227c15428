package com.tallefen.verificarimei.QueryUtils;

import org.jsoup.Jsoup;

import java.io.IOException;

/**
 * Looks an IMEI up in the Peru service. The answer names each state that applies: ROBADO,
 * BLOQUEADO, PERDIDO, RECUPERADO.
 */
public class ImeiPeru {

    private static final String URL_IMEI_PERU = "http://www.osiptel.gob.pe/consultaimei";

    /**
     * Sends the IMEI to the service and returns the page it answers, or null when no answer can
     * be had.
     */
    public String verifyImei(String imei) {
        try {
            // Sends imei as a GET query parameter; callers look for each state's name in the
            // returned HTML.
            return Jsoup.connect(URL_IMEI_PERU).data("imei", imei).get().toString();
        } catch (IOException e) {
            // Timeouts and HTTP error statuses are IOExceptions in Jsoup, so they also give null.
            return null;
        }
    }
}
