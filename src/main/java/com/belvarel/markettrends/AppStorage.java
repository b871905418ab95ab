/*
 * Keeps app settings and counters in one JSON object that mirrors a file named storage.json in the
 * app's private files directory. The constructor loads that file and falls back to an empty object
 * if the file is missing, unreadable or not valid JSON. It then fills any absent keys with
 * defaults and writes the result straight back. Each setter changes one key in memory and then
 * rewrites the whole file through saveStorage. Getters log and return a fixed fallback when a key
 * is missing or has the wrong type.
 */
package com.belvarel.markettrends;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class AppStorage {

    /**
     * Resolved under Context.getFilesDir(); the constructor reads this file and saveStorage
     * overwrites it.
     */
    private static String storageFileName = "storage.json";
    private static Logger logger = Logger.getLogger(AppStorage.class.getName());
    private static String[] countryCodes = {"US", "CA", "IR", "AU"};

    /**
     * In-memory copy of the file's JSON; after the constructor runs it is not null, because a
     * failed load is replaced by an empty object.
     */
    private JSONObject storage = null;
    private Context context = null;
    private int installedVersion = 0;

    AppStorage(Context context){
        this.context = context;
        File storageJsonFile = new File(context.getFilesDir(), storageFileName);
        if(storageJsonFile.exists()){
            // Either failure leaves storage null, so the block below starts from an empty object
            // and the file is then rewritten with defaults only.
            try { this.storage = new JSONObject(Utils.readStringFromFile(storageJsonFile.getAbsolutePath())); }
            catch (IOException e) { logger.log(Level.SEVERE, "Error at reading storage file", e); }
            catch (JSONException e) { logger.log(Level.SEVERE, "Error at parsing JSON data from storage file", e); }
        }
        try {
            if (this.storage == null) storage = new JSONObject();
            // Each check adds a default only when the key is absent, so values saved by earlier
            // runs are kept, while on a fresh install every key gets the default shown.
            if (!this.storage.has("amount_of_starts")) {
                this.storage.put("amount_of_starts", 0);
            }
            if (!this.storage.has("dont_show_rateapp")) {
                this.storage.put("dont_show_rateapp", false);
            }
            if (!this.storage.has("rate_app_last_timestamp")) {
                this.storage.put("rate_app_last_timestamp", 0L);
            }
            if (!this.storage.has("leads_dontshow_selected")) {
                this.storage.put("leads_dontshow_selected", false);
            }
            if (!this.storage.has("dont_show_leads")) {
                this.storage.put("dont_show_leads", false);
            }
            if (!this.storage.has("installed_app_version")) {
                this.storage.put("installed_app_version", 0);
            }
            if (!this.storage.has("first_start_bugs_warning_showed")) {
                this.storage.put("first_start_bugs_warning_showed", false);
            }
            if (!this.storage.has("ads_dont_show_till_sec")){
                this.storage.put("ads_dont_show_till_sec", 0);
            }
            if (!this.storage.has("client_language")){
                this.storage.put("client_language", Locale.getDefault().getLanguage());
            }
            // Read once here; setInstalledAppVersion later changes only the JSON value, not this
            // field.
            installedVersion = getInstalledAppVersion();
            // Saving here puts the defaults on disk even if no setter is ever called.
            saveStorage();
        } catch (JSONException e) { logger.log(Level.SEVERE, "Can't put object to store JSONObject", e); }
    }

    /**
     * Returns 1 rather than 0 when the key can't be read as an int.
     */
    int getAmountOfStarts(){
        try{ return this.storage.getInt("amount_of_starts"); }
        catch (JSONException e) { logger.log(Level.SEVERE, "Can't get amount of starts", e); }
        return 1;
    }

    void setInstalledAppVersion(int value){
        try{
            this.storage.put("installed_app_version", value);
            saveStorage();
        } catch (JSONException e) { logger.log(Level.SEVERE, "Can't save value for installed_app_version", e); }
    }

    void setAdsDontShowTillSec(long sec){
        try{
            this.storage.put("ads_dont_show_till_sec", sec);
            this.saveStorage();
        } catch (JSONException e) { logger.log(Level.SEVERE, "Can't update data for ads_dont_show_till_sec",e); }
    }

    void setClientLanguage(String value){
        try{
            this.storage.put("client_language", value);
            this.saveStorage();
        } catch (JSONException e) { logger.log(Level.SEVERE, "Can't update data for client_language",e); }
    }

    void setLeadsDontShowSelected(boolean value){
        try{
            this.storage.put("leads_dontshow_selected", value);
            this.saveStorage();
        } catch (JSONException e) { logger.log(Level.SEVERE, "Can't set bool value to leads_dontshow_selected"); }
    }

    /**
     * Reads through getAmountOfStarts, so a stored 4 becomes 5, while an unreadable value gives
     * the fallback 1 and stores 2. The save runs even if put fails, rewriting whatever is in
     * memory.
     */
    void incrementStartsAmount(){
        try{
            this.storage.put("amount_of_starts", this.getAmountOfStarts() + 1);
        } catch (JSONException e) { logger.log(Level.SEVERE, "Can't increase amount of starts", e); }
        this.saveStorage();
    }

    boolean getDontShowRateApp(){
        try{ return this.storage.getBoolean("dont_show_rateapp");}
        catch (JSONException e) { logger.log(Level.SEVERE, "Can't get dont_show_rateapp from storage", e); }
        return false;
    }

    void setDontShowRateApp(){
        try{
            this.storage.put("dont_show_rateapp", true);
            this.saveStorage();
        } catch (JSONException e) { logger.log(Level.SEVERE,"Can't set dont_show_rateapp to storage", e); }
    }

    /**
     * Milliseconds from System.currentTimeMillis as written by updateRateAppTimestamp; 0 is both
     * the stored default and the fallback.
     */
    long getRateAppLastTimestamp(){
        try{ return this.storage.getLong("rate_app_last_timestamp");}
        catch (JSONException e) { logger.log(Level.SEVERE, "Can't get rate_app_last_timestamp from storage", e); }
        return 0L;
    }

    void updateRateAppTimestamp(){
        try{
            this.storage.put("rate_app_last_timestamp", System.currentTimeMillis());
            this.saveStorage();
        } catch (JSONException e) { logger.log(Level.SEVERE, "Can't put rate_app_last_timestamp to storage", e); }
    }

    void setDontShowLeads(){
        try{
            this.storage.put("dont_show_leads", true);
            this.saveStorage();
        } catch (JSONException e) { logger.log(Level.SEVERE,"Can't set dont_show_leads to storage", e); }
    }

    /**
     * The failure value -1 differs from the stored default 0.
     */
    int getInstalledAppVersion(){
        try{ return this.storage.getInt("installed_app_version"); }
        catch (JSONException e) { logger.log(Level.SEVERE, "Can't get value for installed_app_version", e); }
        return -1;
    }

    /**
     * Serializes the whole object and overwrites the file; an IOException is only logged, which
     * leaves memory and disk out of step.
     */
    void saveStorage(){
        try{ Utils.saveToFile(new File(this.context.getFilesDir(), storageFileName).toString(), this.storage.toString()); }
        catch (IOException e) { logger.log(Level.SEVERE, "Can't save storage data to file", e); }
    }

    long getAdsDontShowTillSec() {
        try{ return this.storage.getLong("ads_dont_show_till_sec"); }
        catch (JSONException e) { logger.log(Level.SEVERE, "Can't get data for ads_dont_show_till_sec",e); }
        return 0;
    }

    /**
     * Falls back to the device locale's language, the same value the constructor stores by
     * default.
     */
    String getClientLanguage() {
        try{ return this.storage.getString("client_language"); }
        catch (JSONException e) { logger.log(Level.SEVERE, "Can't get data for client_language",e); }
        return Locale.getDefault().getLanguage();
    }

    /**
     * Builds its result from three fixed literals; nothing is read from storage.
     */
    String getAccessKey() {
        return String.format("%s%s%s", "ACCESS_", "KEY_", "PLACEHOLDER");
    }

}
