package com.tallefen.verificarimei.QueryUtils;

import org.jsoup.Jsoup;

import java.io.IOException;

/**
 * Looks an IMEI up in the GSMA blacklist. The answer says "Si se encuentra" when it is reported.
 */
public class ImeiGlobal {

    private static final String URL_IMEI_GLOBAL = "http://imeicheck.gsma.com/consulta";

    /**
     * Sends the IMEI to the service and returns the page it answers, or null when no answer can
     * be had.
     */
    public String verifyImei(String imei) {
        try {
            // Sends imei as a GET query parameter; callers look for the reported phrase in the
            // returned HTML.
            return Jsoup.connect(URL_IMEI_GLOBAL).data("imei", imei).get().toString();
        } catch (IOException e) {
            // Timeouts and HTTP error statuses are IOExceptions in Jsoup, so they also end here.
            return null;
        }
    }
}
