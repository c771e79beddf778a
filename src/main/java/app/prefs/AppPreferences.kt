/*
 * Stores the app's settings in one private SharedPreferences file and gives each setting a typed
 * Kotlin property or setter. Each setting accessor forwards to a PrefKey constant, which uses its
 * own enum name as the storage key and reads or writes through the shared prefs field.
 * initPreferences must run before any setting is touched, because every PrefKey read and write
 * dereferences that field with !! and throws while it is still null. Writes use apply, so later
 * reads in this process see them at once while the disk write happens in the background. A null
 * argument to a setter deletes the key instead of storing a value.
 */
package app.prefs

import android.content.Context
import android.content.SharedPreferences

/**
 * Its only state is prefs, so every read goes to the preferences file. Nothing is cached in this
 * object.
 */
object AppPreferences {

  /**
   * Stays null until initPreferences assigns it. Because it is a plain var in a singleton, a later
   * call replaces it for every caller.
   */
  private var prefs: SharedPreferences? = null

  /**
   * Read-only view of prefs that every PrefKey method goes through. It returns null before
   * initPreferences has run.
   */
  val preferences: SharedPreferences?
    get() = prefs

  /** -- SHOW ADS --*/

  var showAdmobAds: Boolean
    set(value) { PrefKey.SHOW_ADMOB_ADS.setBoolean(value) }
    get() { return PrefKey.SHOW_ADMOB_ADS.getBoolean() }

  /**
   * Like every Boolean property here, this reads true until something writes false, because
   * getBoolean treats a missing key as true.
   */
  var loadAdsByVpn: Boolean
      set(value) { PrefKey.LOAD_ADS_BY_VPN.setBoolean(value) }
      get() { return PrefKey.LOAD_ADS_BY_VPN.getBoolean() }

  var isIranianUserByServer: Boolean
    set(value) { PrefKey.IS_IRANIAN_USER_BY_SERVER.setBoolean(value) }
    get() { return PrefKey.IS_IRANIAN_USER_BY_SERVER.getBoolean() }

  var isIranianUser: Boolean
    set(value) { PrefKey.IS_IRANIAN_USER.setBoolean(value) }
    get() { return PrefKey.IS_IRANIAN_USER.getBoolean() }

  /**
   * This object offers no getter for this flag. The value is stored under the key
   * APP_OPEN_IN_IRAN.
   */
  fun setAppOpenInIran(value: Boolean) {
    PrefKey.APP_OPEN_IN_IRAN.setBoolean(value)
  }

  var appOpenActive: Boolean
    set(value) { PrefKey.APP_OPEN_ACTIVE.setBoolean(value) }
    get() { return PrefKey.APP_OPEN_ACTIVE.getBoolean() }

  /**
   * String properties read null while the key is absent. Assigning null removes the key rather
   * than storing some placeholder text.
   */
  var appOpenAdUnit: String?
    set(value) { PrefKey.APP_OPEN_AD_UNIT.setString(value) }
    get() { return PrefKey.APP_OPEN_AD_UNIT.getString() }

  /**
   * The three BANNER_NATIVE*_IN_IRAN setters write separate keys, one per banner slot from 1 to 3.
   * This object never reads them back.
   */
  fun setBannerNative1InIran(value: Boolean) {
    PrefKey.BANNER_NATIVE1_IN_IRAN.setBoolean(value)
  }

  fun setBannerNative2InIran(value: Boolean) {
    PrefKey.BANNER_NATIVE2_IN_IRAN.setBoolean(value)
  }

  fun setBannerNative3InIran(value: Boolean) {
    PrefKey.BANNER_NATIVE3_IN_IRAN.setBoolean(value)
  }


  fun setBannerNativeActive1(value: Boolean) {
    PrefKey.BANNER_NATIVE_ACTIVE_1.setBoolean(value)
  }

  /**
   * Slot 1 has both a getter and a setter for its ad unit. Slots 2 and 3 have only setters below.
   */
  var bannerNativeAdUnit1: String?
    set(value) { PrefKey.BANNER_NATIVE_AD_UNIT_1.setString(value) }
    get() { return PrefKey.BANNER_NATIVE_AD_UNIT_1.getString() }

  fun setBannerNativeActive2(value: Boolean) {
    PrefKey.BANNER_NATIVE_ACTIVE_2.setBoolean(value)
  }

  fun setBannerNativeAdUnit2(value: String?) {
    PrefKey.BANNER_NATIVE_AD_UNIT_2.setString(value)
  }

  fun setBannerNativeActive3(value: Boolean) {
    PrefKey.BANNER_NATIVE_ACTIVE_3.setBoolean(value)
  }

  fun setBannerNativeAdUnit3(value: String?) {
    PrefKey.BANNER_NATIVE_AD_UNIT_3.setString(value)
  }


    /** -- APP --*/

  var updateText: String?
    set(value) { PrefKey.UPDATE_TEXT.setString(value) }
    get() { return PrefKey.UPDATE_TEXT.getString() }

  var englishUpdateText: String?
    set(value) { PrefKey.ENGLISH_UPDATE_TEXT.setString(value) }
    get() { return PrefKey.ENGLISH_UPDATE_TEXT.getString() }

  /**
   * The type is nullable, but the getter never yields null. Assigning null removes the key, and
   * the next read then returns true because getBoolean defaults a missing key to true.
   */
  var forceUpdate: Boolean?
    set(value) { PrefKey.FORCE_UPDATE.setBoolean(value) }
    get() { return PrefKey.FORCE_UPDATE.getBoolean() }

  var updateLink: String?
    set(value) { PrefKey.UPDATE_LINK.setString(value) }
    get() { return PrefKey.UPDATE_LINK.getString() }

  /**
   * Passing null removes the stored version, so a later getFloat on this key would return 0f.
   */
  fun setShowedAppVersionUpdate(value: Float?) {
    PrefKey.SHOWED_APP_VERSION_UPDATE.setFloat(value)
  }

  /**
   * Reads 0f when never stored, and a stored 0f reads the same. Assigning null removes the key.
   */
  var appVersion: Float?
    set(value) { PrefKey.APP_VERSION.setFloat(value) }
    get() { return PrefKey.APP_VERSION.getFloat() }

  var baseUrl: String?
        set(value) { PrefKey.BASE_URL.setString(value) }
        get() { return PrefKey.BASE_URL.getString() }

  /**
   * Reads 0 when never stored, so a first appLaunchCount += 1 reads 0 and stores 1.
   */
  var appLaunchCount: Int
    set(value) { PrefKey.APP_LAUNCH_COUNT.setInt(value) }
    get() { return PrefKey.APP_LAUNCH_COUNT.getInt() }

  fun setLocationName(value: String?) {
    PrefKey.LOCATION_NAME.setString(value)
  }

  fun setEmailAddress(value: String?) {
    PrefKey.EMAIL_ADDRESS.setString(value)
  }

  fun setAppId(value: String?) {
    PrefKey.APP_ID.setString(value)
  }


  /** -- ADS ACTIVE --*/

  var intConActive: Boolean
    get() { return PrefKey.INT_CON_ACTIVE.getBoolean() }
    set(value) { PrefKey.INT_CON_ACTIVE.setBoolean(value) }

  var intDisActive: Boolean
    get() { return PrefKey.INT_DIS_ACTIVE.getBoolean() }
    set(value) { PrefKey.INT_DIS_ACTIVE.setBoolean(value) }

  /**
   * Set-only here. The key REW_INT_CON_ACTIVE is written but has no reader in this object.
   */
  fun setRewIntConActive(value: Boolean) {
    PrefKey.REW_INT_CON_ACTIVE.setBoolean(value)
  }

  var rewIntDisActive: Boolean
    get() { return PrefKey.REW_INT_DIS_ACTIVE.getBoolean() }
    set(value) { PrefKey.REW_INT_DIS_ACTIVE.setBoolean(value) }

  var rewActive: Boolean
    get() { return PrefKey.REW_ACTIVE.getBoolean() }
    set(value) { PrefKey.REW_ACTIVE.setBoolean(value) }

  var intSmartDisconnectActive: Boolean
    get() { return PrefKey.INT_SMART_DISCONNECT_ACTIVE.getBoolean() }
    set(value) { PrefKey.INT_SMART_DISCONNECT_ACTIVE.setBoolean(value) }

  var intSmartConActive: Boolean
    get() { return PrefKey.INT_SMART_CON_ACTIVE.getBoolean() }
    set(value) { PrefKey.INT_SMART_CON_ACTIVE.setBoolean(value) }

  var smartActive: Boolean
    get() { return PrefKey.SMART_ACTIVE.getBoolean() }
    set(value) { PrefKey.SMART_ACTIVE.setBoolean(value) }

  /**
   * The enum constant is lower-case, so the stored key is exactly smartAdsScenario, not an
   * upper-case form.
   */
  var smartAdsScenario: Boolean
    get() { return PrefKey.smartAdsScenario.getBoolean() }
    set(value) { PrefKey.smartAdsScenario.setBoolean(value) }


  /** -- INTERSTITIAL --*/

  var interstitialSmartConnectAdUnit: String?
    set(value) { PrefKey.INTERSTITIAL_SMART_CONNECT_AD_UNIT.setString(value) }
    get() { return PrefKey.INTERSTITIAL_SMART_CONNECT_AD_UNIT.getString() }

  /**
   * An Int setting that reads 0 until a value is stored.
   */
  var intSmartConInterval: Int
    set(value) { PrefKey.INT_SMART_CON_INTERVAL.setInt(value) }
    get() { return PrefKey.INT_SMART_CON_INTERVAL.getInt() }


  var interstitialSmartDisconnectAdUnit: String?
    set(value) { PrefKey.INTERSTITIAL_SMART_DISCONNECT_AD_UNIT.setString(value) }
    get() { return PrefKey.INTERSTITIAL_SMART_DISCONNECT_AD_UNIT.getString() }

  var intSmartDisconnectInterval: Int
    get() { return PrefKey.INT_SMART_DISCONNECT_INTERVAL.getInt() }
    set(value) { PrefKey.INT_SMART_DISCONNECT_INTERVAL.setInt(value) }


  var interstitialConnectAdUnit: String?
    set(value) { PrefKey.INTERSTITIAL_CONNECT_AD_UNIT.setString(value) }
    get() { return PrefKey.INTERSTITIAL_CONNECT_AD_UNIT.getString() }

  var interstitialDisconnectAdUnit: String?
    set(value) { PrefKey.INTERSTITIAL_DISCONNECT_AD_UNIT.setString(value) }
    get() { return PrefKey.INTERSTITIAL_DISCONNECT_AD_UNIT.getString() }


  fun setRewardInterstitialConnectAdUnit(value: String?) {
    PrefKey.REWARD_INTERSTITIAL_CONNECT_AD_UNIT.setString(value)
  }

  var rewardInterstitialDisConnectAdUnit: String?
    set(value) { PrefKey.REWARD_INTERSTITIAL_DIS_CONNECT_AD_UNIT.setString(value) }
    get() { return PrefKey.REWARD_INTERSTITIAL_DIS_CONNECT_AD_UNIT.getString() }


  /** -- REWARD AD --*/

  var rewardAdUnit: String?
    set(value) { PrefKey.REWARD_AD_UNIT.setString(value) }
    get() { return PrefKey.REWARD_AD_UNIT.getString() }


  /** -- SOCIAL MEDIA --*/

  var telegramAddress: String?
    set(value) { PrefKey.TELEGRAM_ADDRESS.setString(value) }
    get() { return PrefKey.TELEGRAM_ADDRESS.getString() }

  var instagramAddress: String?
    set(value) { PrefKey.INSTAGRAM_ADDRESS.setString(value) }
    get() { return PrefKey.INSTAGRAM_ADDRESS.getString() }

  var youtubeAddress: String?
    set(value) { PrefKey.YOUTUBE_ADDRESS.setString(value) }
    get() { return PrefKey.YOUTUBE_ADDRESS.getString() }

  var googlePlayLink: String?
    set(value) { PrefKey.GOOGLE_PLAY_LINK.setString(value) }
    get() { return PrefKey.GOOGLE_PLAY_LINK.getString() }

  var aboutLink: String?
    set(value) { PrefKey.ABOUT_LINK.setString(value) }
    get() { return PrefKey.ABOUT_LINK.getString() }


  var policyLink: String?
    set(value) { PrefKey.POLICY_LINK.setString(value) }
    get() { return PrefKey.POLICY_LINK.getString() }

  /** -- DEVICE --*/
  var uniqueDeviceId: String?
    set(value) { PrefKey.UNIQUE_DEVICE_ID.setString(value) }
    get() { return PrefKey.UNIQUE_DEVICE_ID.getString() }

  fun setFcmToken(value: String?) {
    PrefKey.FCM_TOKEN.setString(value)
  }

  /**
   * Reads true before the first write, like the other Boolean flags.
   */
  var connectionStatus: Boolean
    set(value) { PrefKey.CONNECTION_STATUS.setBoolean(value) }
    get() { return PrefKey.CONNECTION_STATUS.getBoolean() }

  var connectionTimer: Int
    set(value) { PrefKey.CONNECTION_TIMER.setInt(value) }
    get() { return PrefKey.CONNECTION_TIMER.getInt() }

  /**
   * Reads true until resetIsFirstConnection stores false. Nothing in this object writes true, so
   * here the flag can only go from missing to false.
   */
  val isFirstConnection: Boolean
    get() { return PrefKey.IS_FIRST_CONNECTION.getBoolean() }

  fun resetIsFirstConnection() {
          PrefKey.IS_FIRST_CONNECTION.setBoolean(false)
    }

  /**
   * Same pattern as isFirstConnection: true while the key is missing, false once
   * resetIsFirstTimeLaunch has run.
   */
  val isFirstTimeLaunch: Boolean
    get() { return PrefKey.IS_FIRST_TIME_LAUNCH.getBoolean() }

  fun resetIsFirstTimeLaunch() {
          PrefKey.IS_FIRST_TIME_LAUNCH.setBoolean(false)
    }

  fun setGdprActive(value: Boolean) {
    PrefKey.IS_GDPR_ACTIVE.setBoolean(value)
  }

    /** -- LOCATION --*/

  var selectedLocation: String?
        set(value) { PrefKey.SELECTED_LOCATION.setString(value) }
        get() { return PrefKey.SELECTED_LOCATION.getString() }

  /**
   * Reads 0 when never stored, which cannot be told apart from a stored index of 0 through this
   * property.
   */
  var selectedLocationServerIndex: Int
        set(value) { PrefKey.SELECTED_LOCATION_SERVER_INDEX.setInt(value) }
        get() { return PrefKey.SELECTED_LOCATION_SERVER_INDEX.getInt() }

  var languageLocale: String?
        set(value) { PrefKey.LANGUAGE_LOCALE.setString(value) }
        get() { return PrefKey.LANGUAGE_LOCALE.getString() }

  /**
   * True until resetLanguageSelected writes false. This object offers no way to set it back to
   * true.
   */
  val languageSelected: Boolean
        get() { return PrefKey.LANGUAGE_SELECTED.getBoolean() }

  fun resetLanguageSelected() {
          PrefKey.LANGUAGE_SELECTED.setBoolean(false)
    }

  var isConnectingActivityNotSeen: Boolean
        set(value) { PrefKey.IS_CONNECTING_ACTIVITY_NOT_SEEN.setBoolean(value) }
        get() { return PrefKey.IS_CONNECTING_ACTIVITY_NOT_SEEN.getBoolean() }

    /** -- CODING --*/

  var userConnectionLimit: Int
      set(value) { PrefKey.USER_CONNECTION_LIMIT.setInt(value) }
      get() { return PrefKey.USER_CONNECTION_LIMIT.getInt() }

  var userConnectionLimitIncreased: Int
      set(value) { PrefKey.USER_CONNECTION_LIMIT_INCREASED.setInt(value) }
      get() { return PrefKey.USER_CONNECTION_LIMIT_INCREASED.getInt() }


  /**
   * A Long setting that reads 0 until a value is stored. A null cannot be assigned because the
   * property type is non-null.
   */
  var lastUpdateTime: Long
      set(value) { PrefKey.LAST_UPDATE_TIME.setLong(value) }
      get() { return PrefKey.LAST_UPDATE_TIME.getLong() }

  var connectDelay: Int
    set(value) { PrefKey.CONNECT_DELAY.setInt(value) }
    get() { return PrefKey.CONNECT_DELAY.getInt() }

  var disConnectDelay: Int
    set(value) { PrefKey.DIS_CONNECT_DELAY.setInt(value) }
    get() { return PrefKey.DIS_CONNECT_DELAY.getInt() }

  var forceLimit: Int
    set(value) { PrefKey.FORCE_LIMIT.setInt(value) }
    get() { return PrefKey.FORCE_LIMIT.getInt() }

  /**
   * Another Long setting with a 0 default while the key is absent.
   */
  var userAutoHandler: Long
    set(value) { PrefKey.USER_AUTO_HANDLER.setLong(value) }
    get() { return PrefKey.USER_AUTO_HANDLER.getLong() }


  var autoConnect: Boolean
      set(value) { PrefKey.AUTO_CONNECT.setBoolean(value) }
      get() { return PrefKey.AUTO_CONNECT.getBoolean() }

  var serverFind: Boolean
    set(value) { PrefKey.SERVER_FIND.setBoolean(value) }
    get() { return PrefKey.SERVER_FIND.getBoolean() }


    /**
     * Opens the named file in MODE_PRIVATE, so only this app can read it. Every other member in
     * this object depends on this call having run first.
     */
    fun initPreferences(context: Context) {
        prefs = context.getSharedPreferences("com.best.fast.nitrotech.shared.preferences", Context.MODE_PRIVATE)
    }

    /**
     * Each constant's name is its storage key. Renaming a constant, smartAdsScenario included,
     * leaves values stored under the old name unreachable. Reordering the constants does not
     * affect storage, because ordinals are never used.
     */
    private enum class PrefKey {

        FORCE_LIMIT,
        INTERSTITIAL_SMART_CONNECT_AD_UNIT,
        INT_SMART_CON_ACTIVE,
        INT_SMART_CON_INTERVAL,
        INTERSTITIAL_SMART_DISCONNECT_AD_UNIT,
        INT_SMART_DISCONNECT_ACTIVE,
        INT_SMART_DISCONNECT_INTERVAL,
        IS_FIRST_TIME_LAUNCH,
        IS_FIRST_CONNECTION,
        UNIQUE_DEVICE_ID,
        FCM_TOKEN,
        TELEGRAM_ADDRESS,
        INSTAGRAM_ADDRESS,
        YOUTUBE_ADDRESS,
        GOOGLE_PLAY_LINK,
        EMAIL_ADDRESS,
        POLICY_LINK,
        ABOUT_LINK,
        SHOW_ADMOB_ADS,
        SHOW_PERSONAL_ADS,
        PERSONAL_ADS_TITLE,
        PERSONAL_ADS_TEXT,
        PERSONAL_ADS_BANNER,
        PERSONAL_ADS_LINK,
    SHOWED_APP_VERSION_UPDATE,
        CONNECTION_STATUS,
        CONNECTION_TIMER,
        SELECTED_LOCATION,
        SELECTED_LOCATION_SERVER_INDEX,
        LANGUAGE_SELECTED,
        LANGUAGE_LOCALE,
        USER_CONNECTION_LIMIT,
    USER_CONNECTION_LIMIT_INCREASED,
    IS_IRANIAN_USER,
        SMART_ACTIVE,
        LOAD_ADS_BY_VPN,
        INTERSTITIAL_CONNECT_AD_UNIT,
    INT_CON_ACTIVE,
        INTERSTITIAL_DISCONNECT_AD_UNIT,
        INT_DIS_ACTIVE,
        REWARD_INTERSTITIAL_CONNECT_AD_UNIT,
    REWARD_INTERSTITIAL_DIS_CONNECT_AD_UNIT,
    REW_INT_DIS_ACTIVE,
        REW_INT_CON_ACTIVE,
        REWARD_AD_UNIT,
        REW_ACTIVE,
        BANNER_NATIVE_AD_UNIT_1,
        BANNER_NATIVE_ACTIVE_1,
        BANNER_NATIVE_AD_UNIT_2,
        BANNER_NATIVE_ACTIVE_2,
        BANNER_NATIVE_AD_UNIT_3,
        BANNER_NATIVE_ACTIVE_3,
        APP_OPEN_AD_UNIT,
        APP_OPEN_ACTIVE,
        APP_ID,
        IS_GDPR_ACTIVE,
        IS_CONNECTING_ACTIVITY_NOT_SEEN,
        LAST_UPDATE_TIME,
        UPDATE_TEXT,
        ENGLISH_UPDATE_TEXT,
        CONNECT_DELAY,
        DIS_CONNECT_DELAY,
        IS_IRANIAN_USER_BY_SERVER,
        BANNER_NATIVE1_IN_IRAN,
        BANNER_NATIVE2_IN_IRAN,
        BANNER_NATIVE3_IN_IRAN,
        APP_OPEN_IN_IRAN,
        LOCATION_NAME,
        APP_LAUNCH_COUNT,
        BASE_URL,
        smartAdsScenario,
        APP_VERSION,
        FORCE_UPDATE,
        UPDATE_LINK,
        AUTO_CONNECT,
        SERVER_FIND,
        USER_AUTO_HANDLER
    ;


        /**
         * A missing key gives 0f. If the key holds a value of another type,
         * SharedPreferences.getFloat throws ClassCastException.
         */
        fun getFloat(): Float {
            return if (preferences!!.contains(name)) preferences!!.getFloat(name, 0f) else 0f
        }

        /**
         * Non-null values are written with apply. A null value goes to remove, so the next
         * getFloat returns 0f.
         */
        fun setFloat(value: Float?) {
            if (value != null) {
                val editor = preferences!!.edit()
                editor.putFloat(name, value)
                editor.apply()
            } else {
                remove()
            }
        }

        // Missing keys read as true
        fun getBoolean(): Boolean {
            // The true passed as a fallback only matters if the key is gone. The contains branch
            // already returns true for a missing key, so both paths agree.
            return if (preferences!!.contains(name)) preferences!!.getBoolean(name, true) else true
        }

        /**
         * Passing null deletes the key, and the next getBoolean reads true, not false.
         */
        fun setBoolean(value: Boolean?) {
            if (value != null) {
                val editor = preferences!!.edit()
                editor.putBoolean(name, value)
                editor.apply()
            } else {
                remove()
            }
        }

        /**
         * A missing key reads 0, the same as a stored 0. Use isExist to tell the two apart.
         */
        fun getInt(): Int {
            return if (preferences!!.contains(name)) preferences!!.getInt(name, 0) else 0
        }

        /**
         * A null value removes the key instead of storing 0.
         */
        fun setInt(value: Int?) {
            if (value != null) {
                val editor = preferences!!.edit()
                editor.putInt(name, value)
                editor.apply()
            } else {
                remove()
            }
        }


        /**
         * The literal 0 is typed as Long here, so both branches return a Long.
         */
        fun getLong(): Long {
            return if (preferences!!.contains(name)) preferences!!.getLong(name, 0) else 0
        }

        /**
         * Works like setInt: a non-null value is written with apply and null removes the key.
         */
        fun setLong(value: Long?) {
            if (value != null) {
                val editor = preferences!!.edit()
                editor.putLong(name, value)
                editor.apply()
            } else {
                remove()
            }
        }

        /**
         * Unlike the numeric and Boolean getters, an absent key yields null here rather than a
         * default. An existing key returns its stored text.
         */
        fun getString(): String? {
            return if (preferences!!.contains(name)) preferences!!.getString(name, "") else null
        }

        /**
         * Null goes to remove, which is why the String properties can hold null without a null
         * ever being stored.
         */
        fun setString(value: String?) {
            if (value != null) {
                val editor = preferences!!.edit()
                editor.putString(name, value)
                editor.apply()
            } else {
                remove()
            }
        }

        /**
         * Every setter uses this for null input. The removal is applied asynchronously, but later
         * reads in this process already miss the key.
         */
        fun remove() {
            val editor = preferences!!.edit()
            editor.remove(name)
            editor.apply()
        }

        /**
         * Reports whether the key is present at all. The typed getters cannot show this, since
         * they turn a missing key into 0, 0f, true or null.
         */
        fun isExist() : Boolean {
            return preferences!!.contains(name)
        }
    }
}
