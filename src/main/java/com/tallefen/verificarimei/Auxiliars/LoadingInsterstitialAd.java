/*
 * Shows a short loading-ad toast when the stored successful-request count equals
 * MainActivity.TIME_TO_LOAD_INTERSTITIAL.
 */
package com.tallefen.verificarimei.Auxiliars;

import android.content.Context;
import android.widget.Toast;

import com.tallefen.verificarimei.MainActivity;
import com.tallefen.verificarimei.R;

public class LoadingInsterstitialAd {

    public LoadingInsterstitialAd(){
    }

    public static void showMessageLoadingInterstitial(Context context){
        AuxiliarSavedRequest auxiliarSavedRequest= new AuxiliarSavedRequest(context);
        int timesRequest = auxiliarSavedRequest.numberOfSuccessfulIntent();
        // Exact equality means the toast appears at most once per counting cycle, since the count
        // wraps to 0 past its limit.
        if(timesRequest == MainActivity.TIME_TO_LOAD_INTERSTITIAL){
            Toast.makeText(context, context.getString(R.string.loading_ad), Toast.LENGTH_SHORT).show();
        }

    }
}
