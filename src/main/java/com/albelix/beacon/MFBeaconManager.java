/*
 * Keeps one shared manager that watches the beacon regions stored in Realm and turns region entry
 * and exit into notifications and event logs. Entering a region starts ranging; the first
 * non-empty ranging result stops ranging and posts every seen beacon to GetBeaconConfig, whose
 * first returned config has its ENTER events passed to triggerEvent. Leaving a region stops
 * ranging, finds a logged ENTER event for that uuid, fetches that beacon's config again and passes
 * its LEAVE events to triggerEvent. triggerEvent throttles firing through BeaconEventLog rows
 * grouped by refire scope, and reports every event to the server log and Kinesis whether it fired
 * or was suppressed. init must run before the other entry points because it is the only place
 * beaconManager is assigned.
 */
package com.albelix.beacon;

import android.content.Context;
import android.os.RemoteException;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.util.Log;

import com.albelix.checkin.api.GetBeaconConfig;
import com.albelix.fcm.NotificationManager;
import com.albelix.myfitapplib.App;
import com.albelix.myfitapplib.R;
import com.albelix.rpc.MFResponseError;
import com.albelix.rpc.MFRpcRequest;
import com.albelix.utils.EventSourceType;
import com.albelix.utils.KinesisEventLog;
import com.albelix.utils.LogManager;
import com.albelix.utils.ServerLogRequest;

import io.realm.Realm;
import io.realm.RealmQuery;
import io.realm.RealmResults;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.BeaconManager;
import org.altbeacon.beacon.BeaconParser;
import org.altbeacon.beacon.Identifier;
import org.altbeacon.beacon.RangeNotifier;
import org.altbeacon.beacon.Region;
import org.altbeacon.beacon.startup.BootstrapNotifier;
import org.altbeacon.beacon.startup.RegionBootstrap;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MFBeaconManager implements BootstrapNotifier {

    /**
     * Created with the first region in startMonitoring and set back to null by
     * removeAllMonitoring, so a later startMonitoring builds a fresh one.
     */
    public RegionBootstrap regionBootstrap;
    /**
     * Assigned only in init; startMonitoring, processRegionLeave and didEnterRegion dereference
     * it, so calling them before init throws NullPointerException.
     */
    BeaconManager beaconManager;
    private HashMap<String, BeaconRegion> monitoredRegions = new HashMap<String, BeaconRegion>();
    private boolean isWaifingForResponse = false;
    private static final String TAG = MFBeaconManager.class.getName();

    private static MFBeaconManager instance;

    /**
     * Creates the instance on the first call and returns the same one afterwards; no locking is
     * used around the null check.
     */
    public static MFBeaconManager getInstance() {

        if (instance == null) {
            instance = new MFBeaconManager();
        }

        return instance;
    }

    public int getRegionCount() {

        // Counts all stored BeaconRegion rows, which is the same set startMonitoring registers.
        RealmResults<BeaconRegion> results = App.getRealmInstance().where(BeaconRegion.class).findAll();

        return results.size();

    }


    /**
     * Handles the GetBeaconConfig reply sent by getBeaconConfig: only the first config in the list
     * is used, even when several beacons were posted, and errors are ignored.
     */
    MFRpcRequest.Listener<ArrayList<BeaconConfig>> getBeaconConfigApi = new MFRpcRequest.Listener<ArrayList<BeaconConfig>>() {

        @Override
        public void onSuccessResponse(MFRpcRequest request, ArrayList<BeaconConfig> beaconConfigs) {

            if (beaconConfigs != null && !beaconConfigs.isEmpty()) {

                BeaconConfig beaconConfig = beaconConfigs.get(0);

                for (BeaconEvent event : beaconConfig.getEvents()) {

                    beaconProcessed = true;

                    // Only ENTER events are triggered here; LEAVE events of the same config are
                    // handled later by processRegionLeave.
                    if (event.getEvent() == BeaconEvent.Event.ENTER) {
                        Log.d(TAG, "Going to trigger enter event");
                        triggerEvent(beaconConfig, event);
                    }

                }

            }


        }

        @Override
        public void onErrorResponse(MFRpcRequest request, MFResponseError error) {

        }
    };


    private boolean beaconProcessed;


    private void processRegionLeave(Region region) {

        Realm realm = App.getRealmInstance();

        try {


            Log.d(TAG, "Going to stop ranging");

            // Stopping ranging first keeps the range notifier from posting new config requests for
            // a region the device has left.
            beaconManager.stopRangingBeaconsInRegion(region);


            String uuid = region.getId1().toString();
            // The region uuid is lowercased before comparing, so only logs whose stored uuid is
            // lowercase will match.
            RealmQuery<BeaconEventLog> query = realm.where(BeaconEventLog.class)
                    .equalTo("uuid", uuid.toLowerCase())
                    .equalTo("event", BeaconEvent.Event.ENTER.toString());


            // check if region is a beacon or beacon collection
            if (region.getId2() != null) {
                // A region built with a major only matches logs of that major; a uuid-only region
                // has a null id2 and matches ENTER logs of any major under the uuid.
                query = query.equalTo("major", Integer.valueOf(region.getId2().toInt()));
            }


            RealmResults<BeaconEventLog> results = query.findAll();


            Log.d(TAG, "Found " + results.size() + " events for beacon");


            if (results.size() > 0) {

                // Only the first matching ENTER log is used; its uuid, major and minor pick the
                // beacon whose config is requested again.
                BeaconEventLog log = results.get(0);

                // Raw Listener type lets it pass to BeaconConfigRequest; on success only LEAVE
                // events are triggered, and request errors are dropped without retry.
                MFRpcRequest.Listener refiredCallback = new MFRpcRequest.Listener<BeaconConfig>() {
                    @Override
                    public void onSuccessResponse(MFRpcRequest request, BeaconConfig beaconConfig) {
                        List<BeaconEvent> events = beaconConfig.getEvents();
                        Log.d(TAG, "Found " + events.size() + " events assigned to beacon");


                        // trigger leave events
                        for (BeaconEvent event : events) {

                            if (event.getEvent() == BeaconEvent.Event.LEAVE) {
                                triggerEvent(beaconConfig, event);

                            }

                        }
                    }

                    @Override
                    public void onErrorResponse(MFRpcRequest request, MFResponseError error) {

                    }
                };

                BeaconConfigRequest req = new BeaconConfigRequest(refiredCallback, log.getUuid(), log.getMajor(), log.getMinor());
                req.fire();

            }
        } catch (Exception e) {
            // Any failure here, including a RemoteException from stopping ranging, is only
            // printed, so that exit produces no LEAVE events.
            e.printStackTrace();
        }

    }

    /**
     * Fires an event unless some earlier log in the same refire scope is newer than now minus
     * refireAfter seconds. Example: refireAfter 3600 and a log 30 minutes old gives suppressed; a
     * log two hours old lets it fire. With refireAfter null the cutoff is now, so only logs dated
     * now or later suppress it.
     */
    private void triggerEvent(BeaconConfig beaconConfig, BeaconEvent event) {

        Realm realm = App.getRealmInstance();


        // The query filters on scope alone, so logs from other beacons and from ENTER or LEAVE
        // events that share the scope value also throttle this event.
        RealmResults<BeaconEventLog> res = realm.where(BeaconEventLog.class)
                .equalTo("refireAfterScope", event.getRefireAfterScope()).findAll();

        Log.d(TAG, "Total " + res.size() + " events logs found for refireAfterScope: " + event.getRefireAfterScope());

        boolean fireEvent = true;

        Calendar before = Calendar.getInstance();
        if (event.getRefireAfter() != null) {
            Log.d(TAG, "Refire after is set to: " + event.getRefireAfter() + " seconds");
            // Subtracting the seconds moves the cutoff back; a log at or after the cutoff counts
            // as too recent.
            before.add(Calendar.SECOND, -event.getRefireAfter());
        }
        for (BeaconEventLog log : res) {
            if (log.getDatetime().getTime() >= before.getTimeInMillis()) {
                Log.d(TAG, "Event " + event.getEvent().toString() + " not going to fire as refire timeout is not hit: " + beaconConfig.getUuid() + "|" + beaconConfig.getMajor() + "|" + beaconConfig.getMinor());
                fireEvent = false;
            }
        }


        if (fireEvent) {


            realm.beginTransaction();
            // On firing, all logs of the scope are replaced by one new row, so each scope keeps
            // only its latest fired event.
            res.deleteAllFromRealm();

            BeaconEventLog log = new BeaconEventLog();
            log.setRefireAfterScope(event.getRefireAfterScope());
            log.setBeaconId(beaconConfig.getId());
            log.setLocationId(beaconConfig.getLocationId());
            log.setUuid(beaconConfig.getUuid());
            log.setMajor(beaconConfig.getMajor());
            log.setMinor(beaconConfig.getMinor());
            log.setEvent(event.getEvent());
            // The stored datetime is the firing time that later calls compare against the cutoff.
            log.setDatetime(new Date());
            realm.copyToRealm(log);
            realm.commitTransaction();

            Log.d(TAG, "Going to fire " + event.getEvent().toString() + " event: " + beaconConfig.getUuid() + "|" + beaconConfig.getMajor() + "|" + beaconConfig.getMinor());

            NotificationManager.sendNotification(event.getMessage(), event.getTitle(), event.getUrl(), EventSourceType.BEACON, String.valueOf(beaconConfig.getId()), null, String.valueOf(beaconConfig.getLocationId()));
        }


        // Any event that is not ENTER is reported as an exit, for both the server log and Kinesis.
        ServerLogRequest.EventType eventType = (event.getEvent() == BeaconEvent.Event.ENTER) ? ServerLogRequest.EventType.BEACON_ENTER : ServerLogRequest.EventType.BEACON_EXIT;
        KinesisEventLog.ServerLogEventType kinesisEventType = (event.getEvent() == BeaconEvent.Event.ENTER) ? KinesisEventLog.ServerLogEventType.BEACON_ENTER : KinesisEventLog.ServerLogEventType.BEACON_EXIT;

        String eventTitle = null;
        // A suppressed event is still logged, marked by this title; a fired one is logged with a
        // null title.
        if (!fireEvent)
            eventTitle = "SUPRESS";


        LogManager.logEvent(eventType
                , null,
                null,
                EventSourceType.BEACON,
                String.valueOf(beaconConfig.getId()),
                eventTitle,
                String.valueOf(beaconConfig.getLocationId()));


        // push the beacon event to kinesis
        KinesisEventLog kinesisEventLog = new KinesisEventLog();
        kinesisEventLog.addHeaderParam("eventType", kinesisEventType.getValue());
        kinesisEventLog.addHeaderParam("sourceTypeId", new Integer(EventSourceType.BEACON.getValue()));
        kinesisEventLog.addHeaderParam("sourceId", null);
        kinesisEventLog.addBodyParam("locationId", String.valueOf(beaconConfig.getLocationId()));
        // The event is saved before it is submitted.
        kinesisEventLog.save();
        kinesisEventLog.submit();


    }

    /**
     * Resets the shared library manager: sets the iBeacon layout, drops all monitor and range
     * notifiers, stops monitoring every region left from earlier runs, then registers the stored
     * regions again.
     */
    public void init() {

        this.beaconManager = BeaconManager.getInstanceForApplication(App.instance());

        // Detect iBeacons
        beaconManager.getBeaconParsers().clear();
        // The three i: fields become id1, id2 and id3, which the rest of the class reads as uuid,
        // major and minor.
        beaconManager.getBeaconParsers().add(new BeaconParser()
                .setBeaconLayout("m:2-3=0215,i:4-19,i:20-21,i:22-23,p:24-24"));

        // Remove any active beacon notifers
        beaconManager.removeAllMonitorNotifiers();
        beaconManager.removeAllRangeNotifiers();

        //Clear any beacon from background
        Collection<Region> regions = beaconManager.getMonitoredRegions();
        for (Region region : regions) {
            Log.d("MFBeaconManager ---", region.toString());
            try {
                // A RemoteException for one region is printed and the loop moves on to the rest.
                beaconManager.stopMonitoringBeaconsInRegion(region);
            } catch (RemoteException e) {
                e.printStackTrace();
            }

        }

        // Disable debug logs
        BeaconManager.setDebug(false);

        // Assign beacon regions
        this.startMonitoring();
    }


    /**
     * Installs a single range notifier and registers every stored BeaconRegion with the bootstrap,
     * whose enter and exit callbacks come back to this object.
     */
    public void startMonitoring() {

        // Removing old notifiers first means repeated calls leave one notifier, so one ranging
        // result sends one config request.
        for (RangeNotifier r : beaconManager.getRangingNotifiers()) {
            beaconManager.removeRangeNotifier(r);
        }

        beaconManager.addRangeNotifier(new RangeNotifier() {
            @Override
            public void didRangeBeaconsInRegion(Collection<Beacon> beacons, Region region) {
                // Empty ranging results are ignored and ranging keeps running until a beacon is
                // seen.
                if (beacons.size() > 0) {
                    Log.i(TAG, "The first beacon I see is about " + beacons.iterator().next().getDistance() + " meters away.");
                    try {
                        // Ranging stops after the first non-empty result so one region entry leads
                        // to a single config request.
                        beaconManager.stopRangingBeaconsInRegion(region);
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                    getBeaconConfig(beacons);

                }
            }

        });


        RealmResults<BeaconRegion> result = App.getRealmInstance()
                .where(BeaconRegion.class)
                .findAll();
        try {
            for (BeaconRegion beaconRegion : result) {

                Identifier major = null;
                if (beaconRegion.getMajor() != null) {
                    major = Identifier.fromInt(beaconRegion.getMajor());
                }

                Log.d(TAG, "assigning beacons");
                // Each region gets its own id string built from uuid and major. A null major
                // monitors the whole uuid, and minor is always left open.
                Region region = new Region("com.albelix.myfitapp." + beaconRegion.getUuid() + "." + beaconRegion.getMajor(), Identifier.parse(beaconRegion.getUuid()), major, null);
                // The first region creates the bootstrap and later ones are added to it.
                if (regionBootstrap == null) {
                    regionBootstrap = new RegionBootstrap(this, region);
                } else {
                    regionBootstrap.addRegion(region);
                }

            }
        }catch (NullPointerException | IllegalStateException e){

        }

    }


    public void removeAllMonitoring() {
        if (regionBootstrap != null) {
            // Disabling stops bootstrap monitoring; clearing the field lets the next
            // startMonitoring create a new bootstrap.
            regionBootstrap.disable();
            regionBootstrap = null;
        }

    }

    /**
     * Posts uuid, major and minor for every ranged beacon in one request; a beacon without a major
     * or minor throws NullPointerException and is skipped.
     */
    private void getBeaconConfig(Collection<Beacon> beacons) {


        GetBeaconConfig req = new GetBeaconConfig(getBeaconConfigApi);

        JSONArray beaconsObj = new JSONArray();

        for (Beacon beacon : beacons) {
            try {
                JSONObject beaconObject = new JSONObject();

                beaconObject.put("uuid", beacon.getId1());
                beaconObject.put("major", beacon.getId2().toInt());
                beaconObject.put("minor", beacon.getId3().toInt());

                beaconsObj.put(beaconObject);
            } catch (JSONException e) {
                e.printStackTrace();
            }catch (NullPointerException e){

            }
        }

        // Nothing is sent when no beacon could be added to the array.
        if(beaconsObj.length()>0) {
            req.addParam("beacons", beaconsObj);
            req.addParam("sourceType", "checkIn");
            req.fire();
            isWaifingForResponse = true;
        }

    }

    @Override
    public void didEnterRegion(Region region) {
        Log.d(TAG, "didEnterRegion");
        Log.d(TAG, region.toString());


        // Started ranging for this beacon in order to trigger api
        try {
            // Ranging is what leads to the config request; a RemoteException only logs and the
            // entry produces no events.
            beaconManager.startRangingBeaconsInRegion(region);
        } catch (RemoteException e) {
            Log.d(TAG, "Can't start ranging");
        }
    }

    @Override
    public void didExitRegion(Region region) {
        Log.d(TAG, "didExitRegion");
        // Exit is handled without ranging, from the ENTER logs stored earlier.
        processRegionLeave(region);

    }

    @Override
    public void didDetermineStateForRegion(int i, Region region) {

    }

    @Override
    public Context getApplicationContext() {
        // The application object serves as the context the bootstrap needs.
        return App.instance();
    }


    /**
     * Builds a notification with fixed text and id 1, so each call replaces the notification shown
     * by the one before it.
     */
    private void sendNotification(String title) {
        NotificationCompat.Builder builder =
                new NotificationCompat.Builder(App.instance())
                        .setContentTitle(title)
                        .setContentText("An beacon is nearby.")
                        .setSmallIcon(R.drawable.icon);

        TaskStackBuilder stackBuilder = TaskStackBuilder.create(App.instance());

        android.app.NotificationManager notificationManager =
                (android.app.NotificationManager) App.instance().getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(1, builder.build());
    }


}
