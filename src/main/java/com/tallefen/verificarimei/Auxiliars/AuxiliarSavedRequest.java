/*
 * Keeps a count of successful requests in a private SharedPreferences file. saveRequestSuccessfull
 * increments the count and wraps it back to 0, and numberOfSuccessfulIntent reads it.
 */
package com.tallefen.verificarimei.Auxiliars;

import android.content.Context;
import android.content.SharedPreferences;

import com.tallefen.verificarimei.MainActivity;
import com.tallefen.verificarimei.R;

public class AuxiliarSavedRequest {

    private SharedPreferences sharedPreferences;
    private Context context;

    public AuxiliarSavedRequest(Context context){
        this.context = context;
        sharedPreferences=context.getSharedPreferences(context.getString(R.string.KEY_TIMES_REQUEST), Context.MODE_PRIVATE);


    }

    public void saveRequestSuccessfull(){
        // A missing key reads as 0, so the first call stores 1.
        int lastSuccessfullRequest=sharedPreferences.getInt(context.getString(R.string.saved_one_successful_request),0) + 1;
        SharedPreferences.Editor editor = sharedPreferences.edit();
        // For a limit N, successive calls store 1, 2, up to N, then 0, then 1 again.
        if(lastSuccessfullRequest<=MainActivity.TIMES_TO_SHOW_INTERSTITIAL) {
            editor.putInt(context.getString(R.string.saved_one_successful_request),lastSuccessfullRequest);
            editor.apply();
        }else{
            editor.putInt(context.getString(R.string.saved_one_successful_request),0);
            editor.apply();

        }

    }


    /**
     * Package-private, and read by LoadingInsterstitialAd in this package.
     */
    int numberOfSuccessfulIntent(){
        return sharedPreferences.getInt(context.getString(R.string.saved_one_successful_request),0);
    }
    }
