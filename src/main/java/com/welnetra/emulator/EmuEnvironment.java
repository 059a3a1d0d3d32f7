package com.welnetra.emulator;

import android.content.Context;
import android.content.res.Configuration;

public class EmuEnvironment {

    /**
     * Large and extra-large screen layouts count as tablets; small, normal and undefined layouts
     * do not.
     */
    public static boolean isTablet(Context context) {
        switch (context.getResources().getConfiguration().screenLayout &
                Configuration.SCREENLAYOUT_SIZE_MASK) {
            case Configuration.SCREENLAYOUT_SIZE_LARGE:
            case Configuration.SCREENLAYOUT_SIZE_XLARGE:
                return true;
        }
        return false;
    }

}
