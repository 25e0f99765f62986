/*
 * Turns vehicle positions into street addresses on one background thread and announces each new
 * address by broadcast. geoVehiAddress queues vehicle ids, and runGeoAddress starts a worker that
 * takes the oldest id and builds a point from that vehicle's status. The worker checks a cache
 * keyed by coordinate text, and on a miss fetches JSON from the Google or Baidu geocoder and reads
 * formatted_address. A changed address is stored on the vehicle and broadcast with its id.
 */
package net.renvonia.cmsv6.map;

import android.content.Intent;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.renvonia.cmsv6.app.GViewerApp;
import net.renvonia.cmsv6.model.bd808.DeviceStatusInfo;
import net.renvonia.cmsv6.model.bd808.VehicleInfo;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GeoAddress {

    public static final String MESSAGE_RECEIVED_GEO_ADDRESS = "net.renvonia.MESSAGE_RECEIVED_GEO_ADDRESS";
    public static final String MESSAGE_KEY_VEHICLE = "net.renvonia.MESSAGE_KEY_VEHICLE";
    /**
     * Every add, remove and clear of mListVehicle in this class holds this lock, since callers and
     * the worker touch the list from different threads.
     */
    private Object mLockVehicle = new Object();
    /**
     * FIFO queue of pending vehicle ids; duplicates are kept, so an id queued twice is processed
     * twice.
     */
    public List<String> mListVehicle = new ArrayList<String>();
    /**
     * Maps a coordinate key to its address; only non-empty results are stored, and nothing here
     * removes entries, stopGeoAddress included.
     */
    private Map<String, String> mapAddress = new HashMap<String, String>();
    private GViewerApp mGViewerApp;
    private GeoThread mGeoThread;

    public GeoAddress(GViewerApp gViewerApp) {
        this.mGViewerApp = gViewerApp;
    }

    /**
     * When the app's geo option is off, the id is dropped; ids queued while no worker runs wait
     * until runGeoAddress.
     */
    public void geoVehiAddress(String vehicleId, boolean firstGeo) {
        if (mGViewerApp.isGeoAddress()) {
            synchronized (mLockVehicle) {
                mListVehicle.add(vehicleId);
            }
        }
    }

    public void runGeoAddress() {
        if (mGeoThread == null) {
            mGeoThread = new GeoThread();
            mGeoThread.start();
        }
    }

    /**
     * Sets the exit flag before interrupting, so a worker woken from its sleep sees it at the loop
     * test; nulling the field lets runGeoAddress start a fresh thread later. Clearing the queue
     * drops every pending id.
     */
    public void stopGeoAddress() {
        GeoThread geoThread = mGeoThread;
        if (geoThread != null) {
            geoThread.setExit(true);
            mGeoThread = null;
            geoThread.interrupt();
        }
        synchronized (mLockVehicle) {
            this.mListVehicle.clear();
        }
    }

    public String getGoogleUrl(boolean isChina, String longitude, String latitude) {
        // Latitude comes first in latlng: longitude 114.1 and latitude 22.5 give
        // latlng=22.5,114.1, and the language parameter joins the app's language and country with
        // a hyphen.
        String url = "http://maps.google.com/maps/api/geocode/json?latlng=" + latitude + "," + longitude + "&sensor=false&language=" + mGViewerApp.getLanguage() + "-" + mGViewerApp.getCountry();
        if (isChina) {
            url = "http://ditu.google.cn/maps/api/geocode/json?latlng=" + latitude + "," + longitude + "&sensor=false&language=" + mGViewerApp.getLanguage() + "-" + mGViewerApp.getCountry();
        }
        return url;
    }

    public String getBaiduUrl(String longitude, String latitude) {
        return "http://api.map.baidu.com/geocoder/v2/?ak=YOUR_BAIDU_AK&output=json&location=" + latitude + "," + longitude;
    }

    /**
     * Blocks on the network, so it must run off the Android main thread. It returns null on any
     * network or JSON error, such as an empty body, which fails JSONObject parsing, or an empty
     * results array.
     */
    public String getAddress(String url) {
        HttpClient httpClient = new DefaultHttpClient();
        HttpGet httpGet = new HttpGet(url);

        StringBuilder builder = new StringBuilder();

        try {
            HttpResponse response = httpClient.execute(httpGet);
            HttpEntity httpEntity = response.getEntity();
            if (httpEntity != null) {
                BufferedReader reader = new BufferedReader(new InputStreamReader(httpEntity.getContent(), "UTF-8"), 8 * 1024);
                String s = "";
                while ((s = reader.readLine()) != null) {
                    builder.append(s + "\n");
                }
                reader.close();
            }

            JSONObject jsonObject = new JSONObject(builder.toString());

            // Must agree with the choice in getGeoUrl: Baidu replies are read as
            // result.formatted_address, and others as the first element of results.
            if (mGViewerApp.isMapBaidu()) {
                return jsonObject.getJSONObject("result").getString("formatted_address");
            } else {
                JSONArray jsonArray = jsonObject.getJSONArray("results");
                JSONObject results = jsonArray.getJSONObject(0);
                return results.getString("formatted_address");
            }
        } catch (ClientProtocolException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        } finally {
            // Closes the connection, and with it a response body left unread by an error.
            httpClient.getConnectionManager().shutdown();
        }

        return null;
    }

    protected String getGeoUrl(GeoPoint geoPoint) {
        if (mGViewerApp.isMapBaidu())
            return getBaiduUrl(geoPoint.jingDu, geoPoint.weiDu);
        return getGoogleUrl(mGViewerApp.isCn(), geoPoint.jingDu, geoPoint.weiDu);
    }

    /**
     * Example key: 114.1 - 22.5. Matching is on exact text, so the same spot written with
     * different digits gets its own entry.
     */
    private String getGeoKey(GeoPoint geoPoint) {
        return geoPoint.jingDu + " - " + geoPoint.weiDu;
    }

    /**
     * Returns false only when a network lookup ran and came back null or empty; a missing vehicle,
     * a missing status or a cache hit all return true.
     */
    protected boolean getVehiAddress(String vehicleId) {
        boolean addressValid = true;
        VehicleInfo vehicle = mGViewerApp.findVehicleWithVehiIdno(vehicleId);
        if (vehicle != null) {
            DeviceStatusInfo deviceStatusInfo = vehicle.getStatus();
            if (deviceStatusInfo != null) {
                GeoPoint geoPoint = MapWebView.getGeoPoint(deviceStatusInfo, mGViewerApp.getGpsFix());
                String key = getGeoKey(geoPoint);
                String address = mapAddress.get(key);
                if (address == null) {
                    address = getAddress(getGeoUrl(geoPoint));
                    if (address == null || address.isEmpty())
                        addressValid = false;
                    else
                        mapAddress.put(key, address);
                }
                // Writes and broadcasts when the vehicle had no address, a case that also fires
                // after a failed lookup and stores null, or when a non-empty result differs from
                // the stored one.
                if (vehicle.getAddress() == null || ((address != null && !address.isEmpty()) && !address.equals(vehicle.getAddress()))) {
                    vehicle.setAddress(address);
                    Intent intent = new Intent(GeoAddress.MESSAGE_RECEIVED_GEO_ADDRESS);
                    intent.putExtra(MESSAGE_KEY_VEHICLE, vehicleId);
                    mGViewerApp.getApplicationContext().sendBroadcast(intent);
                }
            }
        }
        return addressValid;
    }

    private class GeoThread extends Thread {
        private boolean isExit = false;

        public void setExit(boolean isExit) {
            this.isExit = isExit;
        }

        @Override
        public void run() {
            while (!isExit) {
                // Polls every 200 ms, even while the queue is empty; after a failed lookup it
                // waits 10000 ms, which delays every queued id, and the failed id is not queued
                // again.
                long sleep = 200;
                String vehiIdno = "";
                synchronized (mLockVehicle) {
                    if (mListVehicle.size() > 0) {
                        vehiIdno = mListVehicle.get(0);
                        mListVehicle.remove(0);
                    }
                }
                if (!vehiIdno.isEmpty()) {
                    if (!getVehiAddress(vehiIdno))
                        sleep = 10000;
                    else
                        sleep = 200;
                }
                // An interrupt from stopGeoAddress ends the sleep early; the exception is printed
                // and the loop then retests isExit.
                try {
                    sleep(sleep);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

            isExit = true;
        }
    }
}
