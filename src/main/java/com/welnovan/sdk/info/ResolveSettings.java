package com.welnovan.sdk.info;

/**
 * Resolve configuration. Only a change of language priority notifies the listener.
 */
public final class ResolveSettings {
    // ****************** ATTRIBUTES ******************************
    // DEFAULT VALUES
    public static final int CACHETIMEOUT_DEFAULT = 1800000; //30min
    public static final String OUTPUTLANGUAGE_FRENCH = "fr-fr";
    public static final String OUTPUTLANGUAGE_GERMAN = "de-de";
    public static final String OUTPUTLANGUAGE_ENGLISH = "en-gb";
    public static final String[] LANGUAGEPRIORITY_DEFAULT = {
            OUTPUTLANGUAGE_ENGLISH,
            OUTPUTLANGUAGE_FRENCH,
            OUTPUTLANGUAGE_GERMAN};                         // english, french, german
    public static final String APPLABEL_DEFAULT = "welnovan";


    private boolean resolveEnabled = false;

    /**
     * defines low level timout
     */
    private int cacheTimeout = CACHETIMEOUT_DEFAULT; //30min
    /**
     *indicating if resolve of devices in the cache is allowed if app is on foreground
     */
    private boolean cacheEnabledOnForeground = false;

    /**
     * indicating if resolve of devices in the cache is allowed if app is on background (but phone displaty is on)
     */
    private boolean cacheEnabledOnBackground = true;

    /**
     * indicating if resolve of devices in the cache is allowed if app is on screen off)
     */
    private boolean cacheEnabledOnScreenOff = true;


    /**
     * allow resolve for short/dht/not-cryptedTempid keys
     */
    private boolean resolveSecureBeaconEnabled = false;

    private String appLabel =  APPLABEL_DEFAULT;

    /**
     * ordered priority list for output languages
     */
    private String[] languagePriority = LANGUAGEPRIORITY_DEFAULT;

    private OnChangedListener onChangedListener = null;


    /**
     * get the prioritized array of current target languages for resolves
     *
     * @return default={english, french, german}
     */
    public String[] getLanguagePriority() {
        return languagePriority;
    }

    /**
     * set the prioretized array of current output language and notify the
     * listener if the priority has changed
     *
     * @param languagePriority
     *            array indicating the current priority of output language.
     *            index 0 = highest priority
     */
    public void setLanguagePriority(String[] languagePriority) {
        // Neither the array nor any entry may be null, since lengths and entries are dereferenced
        // below.
        String[] oldPriority = this.languagePriority;
        // The caller's array is stored without a copy, so later edits to it are seen here without
        // notification.
        this.languagePriority = languagePriority;

        boolean changed = oldPriority.length != languagePriority.length;
        if (!changed) {
            for (int i = 0; i < languagePriority.length; ++i) {
                // Compared index by index, ignoring case. {en-gb, fr-fr} to {EN-GB, FR-FR} is no
                // change, while {fr-fr, en-gb} is.
                if (!oldPriority[i].toLowerCase().equals(languagePriority[i].toLowerCase())) {
                    changed = true;
                    break;
                }
            }
        }

        // The new array is stored before the listener runs, so getLanguagePriority inside the
        // callback returns it.
        if (changed && this.onChangedListener != null) {
            this.onChangedListener.onLanguagePriorityChanged(oldPriority, languagePriority);
        }


    }

    public String getAppLabel() {
        return appLabel;
    }

    public void setAppLabel(String appLabel) {
        this.appLabel = appLabel;
    }

    public boolean isResolveEnabled() {
        return resolveEnabled;
    }

    public void setResolveEnabled(boolean resolveEnabled) {
        this.resolveEnabled = resolveEnabled;
    }

    public int getCacheTimeout() {
        return cacheTimeout;
    }

    /**
     * In milliseconds and not validated. The default 1800000 is 30 × 60 × 1000, i.e. 30 minutes.
     */
    public void setCacheTimeout(int cacheTimeout) {
        this.cacheTimeout = cacheTimeout;
    }

    public boolean isCacheEnabledOnForeground() {
        return cacheEnabledOnForeground;
    }

    public void setCacheEnabledOnForeground(boolean cacheEnabledOnForeground) {
        this.cacheEnabledOnForeground = cacheEnabledOnForeground;
    }

    public boolean isCacheEnabledOnBackground() {
        return cacheEnabledOnBackground;
    }

    public void setCacheEnabledOnBackground(boolean cacheEnabledOnBackground) {
        this.cacheEnabledOnBackground = cacheEnabledOnBackground;
    }

    public boolean isCacheEnabledOnScreenOff() {
        return cacheEnabledOnScreenOff;
    }

    public void setCacheEnabledOnScreenOff(boolean cacheEnabledOnScreenOff) {
        this.cacheEnabledOnScreenOff = cacheEnabledOnScreenOff;
    }

    /**
     * Holds one listener. A new call replaces it, and null turns notification off.
     */
    void setOnChangedListener(OnChangedListener listener) {
        this.onChangedListener = listener;
    }

    public boolean isResolveSecureBeaconEnabled() {
        return resolveSecureBeaconEnabled;
    }

    public void setResolveSecureBeaconEnabled(boolean secureBeaconEnabled) {
        resolveSecureBeaconEnabled = secureBeaconEnabled;
    }


    /*package*/ interface OnChangedListener {
        /**
         * Called only when the two arrays differ in length or in some entry, ignoring case.
         */
        void onLanguagePriorityChanged(String[] oldLangPrio, String[] newLangPrio);
    }
}
