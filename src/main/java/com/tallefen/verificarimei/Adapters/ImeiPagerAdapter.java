/*
 * Supplies the five pages of a view pager. Positions 0 to 4 map in the same order to the global,
 * Ecuador, Colombia, Peru and history fragments, and getPageTitle returns the matching tab titles.
 */
package com.tallefen.verificarimei.Adapters;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.tallefen.verificarimei.Fragments.ColombiaFragment;
import com.tallefen.verificarimei.Fragments.EcuadorFragment;
import com.tallefen.verificarimei.Fragments.GlobalFragment;
import com.tallefen.verificarimei.Fragments.HistoryFragment;
import com.tallefen.verificarimei.Fragments.PeruFragment;
import com.tallefen.verificarimei.R;

/**
 * {@link ImeiPagerAdapter} is a {@link FragmentPagerAdapter} that provides the fragment and
 * the title for each page of the pager.
 */
public class ImeiPagerAdapter extends FragmentPagerAdapter {
    /**
     * Must match the cases in getItem and getPageTitle, because any position beyond them returns
     * null.
     */
    private final int NUMBER_OF_PAGES = 5;
    private Context context;

    public ImeiPagerAdapter(FragmentManager fm, Context context) {
        super(fm);


        // Kept only to resolve the localized history title; the other four titles are fixed
        // uppercase strings.
        this.context = context;

    }

    /**
     * FragmentPagerAdapter calls this only when it holds no fragment for the position, so each
     * call builds a new instance.
     */
    public Fragment getItem(int position) {

        switch (position) {
            case 0:
                return new GlobalFragment();
            case 1:
                return new EcuadorFragment();
            case 2:
                return new ColombiaFragment();
            case 3:
                return new PeruFragment();
            case 4:
                return new HistoryFragment();
        }
        // Reached only for positions outside 0 to 4.
        return null;
    }

    public CharSequence getPageTitle(int position) {
        switch (position) {
            case 0:
                return "GLOBAL";
            case 1:
                return "ECUADOR";
            case 2:
                return "COLOMBIA";
            case 3:
                return "PERU";
            case 4:
                return context.getString(R.string.history);
        }
        return null;
    }

    public int getCount() {
        return NUMBER_OF_PAGES;
    }
}
