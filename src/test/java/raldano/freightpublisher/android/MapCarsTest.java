/*
 * Robolectric tests of the main screen's map and list of cars near a city, of picking the city,
 * and of the app's gps2km distance. Location fixes reach the app through the shadow
 * LocationManager, built by fix with the current wall time and elapsed realtime. markers moves the
 * map camera to a point at zoom 11 and collects the markers then on screen by title, so a car is
 * found only when it lies in that view. tapInfoButton presses the button in the info window that
 * the FNavigation fragment builds for a marker. pickCity goes through CitySelectActivity and hands
 * its result back to the main screen between pause and resume, as a return from a launched screen
 * would.
 */
package raldano.freightpublisher.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.support.v4.widget.SwipeRefreshLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.amap.api.location.AMapLocation;
import com.amap.api.maps2d.AMap;
import com.amap.api.maps2d.CameraUpdateFactory;
import com.amap.api.maps2d.MapView;
import com.amap.api.maps2d.model.LatLng;
import com.amap.api.maps2d.model.Marker;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSystemClock;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

import raldano.freightpublisher.android.sortlistview.CitySelectActivity;

/** The map, the city, the car list, and the distances they rest on. */
public class MapCarsTest extends AppTestBase {

    static Location fix(double lat, double lng) {
        Location l = new Location(LocationManager.NETWORK_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lng);
        // Stamping both clocks at call time makes each fix the newest one at the moment it is
        // simulated.
        l.setTime(System.currentTimeMillis());
        l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        return l;
    }

    /** The car markers the user sees after moving the map to the place at zoom 11, by title. */
    static Map<String, Marker> markers(FAMain main, double lat, double lng) {
        AMap map = ((MapView) main.findViewById(R.id._map)).getMap();
        // Zoom 11 around the point bounds what counts as on screen; a car elsewhere in the city
        // can be left out of the map.
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(lat, lng), 11));
        Map<String, Marker> m = new HashMap<String, Marker>();
        for (Marker k : map.getMapScreenMarkers()) {
            // Markers that share a title overwrite one another, so the last one listed wins.
            m.put(k.getTitle(), k);
        }
        return m;
    }

    static void tapInfoButton(FAMain main, Marker m) {
        ((FNavigation) main.fragment).getInfoWindow(m).findViewById(R.id.start_amap_app).performClick();
    }

    @Test
    public void mapShowsLocatedCityAndItsCars() throws Exception {
        LocationManager lm = (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
        // Enables the network provider, the provider that fix stamps on its locations.
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        ActivityController<FAMain> c = Robolectric.buildActivity(FAMain.class).setup();
        final FAMain main = c.get();
        // With no fix yet, the city shown is the default one.
        assertEquals("北京市", main.getCity());
        // Before any fix the default city's cars load; one has no plate.
        waitFor("Beijing cars", () -> markers(main, 39.91, 116.40).containsKey("未认证车辆"));
        Marker uncertified = markers(main, 39.91, 116.40).get("未认证车辆");
        assertEquals("李二牛", uncertified.getSnippet());
        tapInfoButton(main, uncertified);
        assertEquals("该车未认证", VehicleDetailTest.dialogTitle());
        // An uncertified car gets a dialog and starts no activity.
        assertNull(shadowOf(main).getNextStartedActivity());

        shadowOf(lm).simulateLocation(fix(31.20, 121.43));
        waitFor("the fix", () -> "上海市".equals(main.getCity()));
        // The fix is kept in app().myLocation, the position gps2km measures from, as the last test
        // shows.
        assertEquals(31.20, app().myLocation.getLatitude(), 1e-9);
        // Back on the map, the stored fix names the city whose cars load.
        c.pause().resume();
        waitFor("Shanghai cars", () -> markers(main, 31.22, 121.47).containsKey("沪B67890"));
        Marker car = markers(main, 31.22, 121.47).get("沪B67890");
        assertEquals("王海涛", car.getSnippet());
        // Once the Shanghai cars have loaded, the Beijing car is no longer among the markers.
        assertNull(markers(main, 39.91, 116.40).get("未认证车辆"));
        tapInfoButton(main, car);
        Intent detail = shadowOf(main).getNextStartedActivity();
        assertEquals(AVehicleInfoDetail.class.getName(), detail.getComponent().getClassName());
        assertEquals("103", detail.getStringExtra("cyzId"));
        assertEquals("0", detail.getStringExtra("flag"));
    }

    /** Taps the city title, picks the city at index in CitySelectActivity and returns to main. */
    static void pickCity(ActivityController<FAMain> c, int index) {
        FAMain main = c.get();
        main.findViewById(R.id._tv_city).performClick();
        Intent pick = shadowOf(main).getNextStartedActivity();
        assertEquals(CitySelectActivity.class.getName(), pick.getComponent().getClassName());
        Activity city = Robolectric.buildActivity(CitySelectActivity.class, pick).setup().get();
        // In the tests that pass index 2, that row is expected to be Guangzhou.
        shadowOf((ListView) city.findViewById(R.id._lv_city)).performItemClick(index);
        c.pause();
        // Delivering the result between pause and resume follows the order an activity sees when a
        // screen it launched finishes, so onActivityResult runs before onResume.
        shadowOf(main).receiveResult(pick, shadowOf(city).getResultCode(), shadowOf(city).getResultIntent());
        c.resume();
    }

    @Test
    public void pickedCityBecomesTitleMapAndCars() throws Exception {
        ActivityController<FAMain> c = Robolectric.buildActivity(FAMain.class).setup();
        final FAMain main = c.get();
        pickCity(c, 2);
        assertEquals("广州", main.getCity());
        final AMap map = ((MapView) main.findViewById(R.id._map)).getMap();
        // The camera must centre on the picked city within 0.001 degrees on each axis, about a
        // hundred metres.
        waitFor("the map at Guangzhou", () -> Math.abs(map.getCameraPosition().target.latitude - 23.1291) < 1e-3
                && Math.abs(map.getCameraPosition().target.longitude - 113.2644) < 1e-3);
        waitFor("Guangzhou cars", () -> markers(main, 23.13, 113.26).containsKey("粤A13579"));
    }

    static String row(ListView lv, int i, int id) {
        return ((TextView) lv.getAdapter().getView(i, null, lv).findViewById(id)).getText().toString();
    }

    @Test
    public void carListNearestFirst() throws Exception {
        LocationManager lm = (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        ActivityController<FAMain> c = Robolectric.buildActivity(FAMain.class).setup();
        final FAMain main = c.get();
        shadowOf(lm).simulateLocation(fix(31.199, 121.432));
        waitFor("the fix", () -> "上海市".equals(main.getCity()));
        main.findViewById(R.id._iv_more).performClick();
        waitFor("the list", () -> main.fragment.getView() != null);
        final ListView lv = (ListView) main.fragment.getView().findViewById(R.id._lv);
        // A fix while the list shows must not reach the map that left.
        ShadowSystemClock.advanceBy(Duration.ofMinutes(20));
        shadowOf(lm).simulateLocation(fix(31.245, 121.506));
        waitFor("Shanghai cars", () -> lv.getAdapter() != null && lv.getAdapter().getCount() == 2);
        assertEquals("沪C24680", row(lv, 0, R.id._tv_license));
        // The car's position is given as (longitude,latitude), the order gps2km reads, and the
        // label formats the distance to one decimal with the default locale, as String.format does
        // here.
        assertEquals(String.format("距你:%.1f km", app().gps2km("(121.431,31.198)")), row(lv, 0, R.id._tv_distance));
        assertEquals("沪B67890", row(lv, 1, R.id._tv_license));

        // Pull to refresh with the user moved next to the other car.
        app().myLocation = new AMapLocation(fix(31.245, 121.506));
        // SwipeRefreshLayout keeps its listener in the private field mListener; reading it by
        // reflection lets the test call onRefresh directly, as a pull would.
        Field f = SwipeRefreshLayout.class.getDeclaredField("mListener");
        f.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) f.get(main.fragment.getView().findViewById(R.id.swipe_refresh_layout))).onRefresh();
        // With the user placed beside the other car, the refresh must put that car first.
        waitFor("the new order", () -> "沪B67890".equals(row(lv, 0, R.id._tv_license)));
        shadowOf(lv).performItemClick(0);
        Intent detail = shadowOf(main).getNextStartedActivity();
        assertEquals(AVehicleInfoDetail.class.getName(), detail.getComponent().getClassName());
        assertEquals("103", detail.getStringExtra("cyzId"));

        // A picked city reloads the list.
        pickCity(c, 2);
        // The same ListView instance is reused for the new city, so lv shows the reloaded rows.
        waitFor("Guangzhou cars", () -> lv.getAdapter().getCount() == 1 && "粤A13579".equals(row(lv, 0, R.id._tv_license)));

        main.findViewById(R.id._iv_more).performClick();
        // Tapping _iv_more again switches back to the map fragment.
        waitFor("the map", () -> main.fragment instanceof FNavigation && main.fragment.isResumed());
    }

    @Test
    public void gps2kmNeedsFixAndPosition() {
        // With no fix stored, gps2km answers -1.
        assertEquals(-1, app().gps2km("(121.4737,31.2304)"), 0);
        app().myLocation = new AMapLocation(fix(39.9042, 116.4074));
        // The great-circle distance between the two city centres is about 1067 km, checked within
        // 5 km.
        assertEquals(1067, app().gps2km("(121.4737,31.2304)"), 5);
        // Spaces around and inside the string are tolerated, and the order is longitude then
        // latitude, so the user's own point gives 0.
        assertEquals(0, app().gps2km(" (116.4074, 39.9042) "), 1e-6);
        // Empty or non-numeric input gives -1 rather than an exception.
        assertEquals(-1, app().gps2km(""), 0);
        assertEquals(-1, app().gps2km("(东经,北纬)"), 0);
    }
}
