/*
 * Fetches a JSON document from a URL off the main thread and then, on the main thread, decides
 * whether the given device model is blocked. The list comes from the "BlacklistedDevices" field,
 * or from a bundled string resource when the fetch or parse fails. The result is recorded in
 * settings as the model name or null, which ActivityWebView checks before launching a game, and a
 * listed device also gets an alert.
 */
package com.fenrotor.client;

import android.os.AsyncTask;
import android.util.Log;

import org.json.JSONObject;

class DeviceBlacklistChecker extends AsyncTask<Void, Void, Void>
{
    private static final String TAG = "DeviceBlacklistChecker";

    String mDeviceModel;
    String mUrl;
    String mResponse = null;
    JSONObject mJson = null;

    public RobloxServiceActivity mActivity = null;

    DeviceBlacklistChecker(String model, String url, RobloxServiceActivity activity)
    {
        mDeviceModel = model;
        mUrl = url;
        mActivity = activity;
        Log.i(TAG, "Constructed URL: " + mUrl);
    }

    /**
     * Runs on a worker thread; mJson stays null on any fetch or parse failure, which onPostExecute
     * treats as having no data.
     */
    public Void doInBackground(Void... param)
    {
        mResponse = HttpAgent.readUrlToString(mUrl, null, null);

        if (mResponse != null)
        {
            try
            {
                mJson = new JSONObject(mResponse);
            }
            catch (Exception ex)
            {
                Log.e(TAG, "Error retrieving JSON.");
            }

            Log.i(TAG, mResponse);
        }
        else
            Log.e(TAG, "Response was null.");

        return null;
    }

    public void onPostExecute(Void result)
    {
        super.onPostExecute(result);

        if (mActivity != null)
        {
            String deviceBlacklistString;

            // A network alert takes precedence, and an error report is sent only when the network
            // is connected.
            if (mJson == null)
            {
                if (!Utils.alertIfNetworkNotConnected(mActivity))
                {
                    Utils.sendUnexpectedError(mActivity, "DeviceBlacklistChecker failed");
                    Log.e(TAG, "JSON null.");
                }

                deviceBlacklistString = mActivity.getString(R.string.DefaultDeviceBlacklist);
            }
            else
            {
                try
                {
                    deviceBlacklistString = mJson.getString("BlacklistedDevices");
                }
                catch (Exception ex)
                {
                    Log.e(TAG, "Error parsing JSON data: " + ex.getMessage());
                    Utils.sendAnalytics(mActivity, "DeviceBlacklistChecker", "Failed to parse Blacklist JSON.");
                    deviceBlacklistString = mActivity.getString(R.string.DefaultDeviceBlacklist);
                }
            }

            boolean listed = isOnBlacklist(mDeviceModel, deviceBlacklistString);
            // Writing null when the model is not listed clears any earlier result.
            RobloxSettings.setDeviceNotSupported(listed ? mDeviceModel : null);
            if (listed)
            {
                Log.e(TAG, "Device " + mDeviceModel + " is on the list");
                Utils.alertExclusivelyFormatted(mActivity, R.string.UnsupportedDeviceSkippable, mDeviceModel);
            }
        }
    }

    private Boolean isOnBlacklist(String device, String deviceList)
    {
        // Entries are matched whole and case-sensitively after splitting on commas, with no
        // trimming: in "A, B" the second entry is " B" and does not match "B".
        String[] blackListedDevices = deviceList.split(",");

        for (String blackListedDevice : blackListedDevices)
        {
            if (blackListedDevice.equals(device))
            {
                return true;
            }
        }

        return false;
    }

}
