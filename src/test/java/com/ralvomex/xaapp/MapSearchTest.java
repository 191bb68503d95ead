/*
 * Robolectric tests of the map screen (StopNavigation), the place search with its content
 * provider, and the coordinate conversion that routes are handed over with. Most tests open the
 * screen through MainActivity's first tab and feed it a simulated GPS fix. They then wait for the
 * expected number of markers and compare marker icons and positions with what ParkServer serves.
 * Some tests first rewrite a copy of the server's data and restart it with serve, which sets lot
 * types, states and places for that test alone. Shared static state in Common is reset in open so
 * that each test starts from the fix.
 */
package com.ralvomex.xaapp;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.SearchManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.model.LatLng;
import com.ralvomex.Operation.Utils;
import com.ralvomex.Service.Common;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import parkserver.ParkServer;

public class MapSearchTest extends AppTest {
    /**
     * The simulated GPS fix; distances, the route start and the nearest-first order all follow
     * from it.
     */
    static final double LAT = 34.2612, LNG = 108.9476;
    /**
     * Base URI of the search dictionary provider; dictionary, dictionary/<id> and the
     * search-suggest paths are appended to it.
     */
    static final String DICT = "content://" + SrhDictionaryProvider.AUTHORITY + "/";

    /** StopNavigation as MainActivity's first tab opens it; the phone's GPS gives its first fix. */
    StopNavigation open(int lots) {
        // Clears the position kept in Common so the simulated fix becomes the first one, rather
        // than a value left by an earlier test.
        Common.setYourlat(null);
        Common.setYourlng(null);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The first tab's content intent, launched the way the tab host would launch it.
        Intent tab = shadowOf(shadowOf(main.getTabHost()).getSpecByTag("停车导航")).getContentAsIntent();
        StopNavigation nav = Robolectric.buildActivity(StopNavigation.class, tab).setup().get();
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(LAT);
        fix.setLongitude(LNG);
        fix.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        // lots is the number of markers expected once the search around the fix has answered;
        // callers pass 0 when the search cannot succeed.
        waitFor(() -> map(nav).getOverlays().size() == lots);
        return nav;
    }

    static BaiduMap map(Activity a) {
        return ((MapView) a.findViewById(R.id.bmapView)).getMap();
    }

    static List<Integer> icons(BaiduMap m) {
        List<Integer> l = new ArrayList<>();
        for (Marker k : m.getOverlays()) l.add(k.getIcon().getResourceId());
        return l;
    }

    static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    /** The text of the last drawn view with that id: the one on top. */
    static String shown(View v, int id) {
        // Depth-first search where a later match replaces an earlier one, so the last view in
        // drawing order wins when several share the id.
        String t = v.getId() == id ? ((TextView) v).getText().toString() : null;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            String c = shown(((ViewGroup) v).getChildAt(i), id);
            if (c != null) t = c;
        }
        return t;
    }

    /** A finger tap on the place of the view: it reaches whatever is on top there. */
    static void tap(Activity a, int id) {
        View v = a.findViewById(id);
        int[] xy = new int[2];
        // Window coordinates of the view's top-left corner; the touch lands at its centre.
        v.getLocationInWindow(xy);
        for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP})
            a.getWindow().getDecorView().dispatchTouchEvent(MotionEvent.obtain(0, 0, action,
                    xy[0] + v.getWidth() / 2f, xy[1] + v.getHeight() / 2f, 0));
        // Runs work posted by the touch before the caller continues.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The fix loads three lots; a long press replaces them with the lots around the pressed point,
     * and the location button returns to the fix.
     */
    @Test
    public void fixLocButtonAndLongPressLoadLotMarkers() {
        StopNavigation nav = open(3);
        BaiduMap map = map(nav);
        // nearest first: 钟楼地下停车场 (free seats), 南门路边停车位 (full), 回民街院内停车场
        assertEquals(List.of(R.drawable.c_blue_icon, R.drawable.s_red_icon_full, R.drawable.c_blue_icon), icons(map));

        // The listener is called directly with a point south of the fix; the marker list is
        // expected to shrink to the pressed point and its single nearby lot.
        map.getOnMapLongClickListener().onMapLongClick(new LatLng(34.2234, 108.9475));
        waitFor(() -> map.getOverlays().size() == 2);
        // the pressed point, then 小寨露天停车场 (not registered)
        assertEquals(List.of(R.drawable.search_icon, R.drawable.c_gray_icon), icons(map));

        tap(nav, R.id.btn_loc);
        waitFor(() -> map.getOverlays().size() == 3); // cleared first: the reply may already have come
        // After clearing, the first marker sits again at the fix's latitude.
        assertEquals(LAT, map.getOverlays().get(0).getPosition().latitude, 0.0001);
    }

    /**
     * A marker's popup shows the lot's details. The navigation button offers two apps: a missing
     * app leads to its store page, and an installed one gets a route.
     */
    @Test
    public void markerPopupAndNavigationApps() throws Exception {
        StopNavigation nav = open(3);
        BaiduMap map = map(nav);
        map.getOnMarkerClickListener().onMarkerClick(map.getOverlays().get(1)); // its m_lat is "34.257000"
        View pop = map.getInfoWindow().getView();
        // The expected distance comes from the server's answer to the same search around the fix,
        // so it is not recomputed here.
        int d = post("searchNearby?sid=1&tstamp=0&lng=" + LNG + "&lat=" + LAT + "&range=1000", "")
                .getJSONArray("park_list").getJSONObject(1).getInt("distance");
        assertEquals(List.of("南门路边停车位", d + "米", "路边停车位", "3", "0", "在线", "西安市碑林区南大街南段"),
                List.of(text(pop, R.id.p_park_name), text(pop, R.id.p_pack_distence), text(pop, R.id.p_pack_type),
                        text(pop, R.id.p_pack_port), text(pop, R.id.p_pack_kong), text(pop, R.id.p_park_state),
                        text(pop, R.id.p_park_address)));

        pop.findViewById(R.id.t_park_navigation).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.send_to_gaodemap).performClick();
        // With the app not installed, the code shows a toast and starts a market intent for its
        // package.
        assertEquals("您尚未安装高德地图", ShadowToast.getTextOfLatestToast());
        assertEquals("market://details?id=com.autonavi.minimap", shadowOf(app).getNextStartedActivity().getDataString());

        // Installing both packages lets the dialog's two entries launch routes instead of store
        // pages.
        for (String p : new String[] {"com.autonavi.minimap", "com.baidu.BaiduMap"}) {
            PackageInfo info = new PackageInfo();
            info.packageName = p;
            shadowOf(app.getPackageManager()).installPackage(info);
        }
        pop.findViewById(R.id.t_park_navigation).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.send_to_gaodemap).performClick();
        Uri route = shadowOf(app).getNextStartedActivity().getData();
        assertEquals("androidamap://route", route.getScheme() + "://" + route.getHost());
        // GCJ-02 lies about 0.006° south-west of the BD-09 start (the fix) and end (the lot)
        assertEquals(LAT - 0.006, Double.parseDouble(route.getQueryParameter("slat")), 0.001);
        // The converted end longitude is kept in Common and sent unchanged as dlon, so both checks
        // read the same value.
        assertEquals(108.9473 - 0.0065, Common.getEndLongitudeTogcj02(), 0.001);
        assertEquals(String.valueOf(Common.getEndLongitudeTogcj02()), route.getQueryParameter("dlon"));
        assertEquals("南门路边停车位", route.getQueryParameter("dname"));

        pop.findViewById(R.id.t_park_navigation).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.send_to_baidumap).performClick();
        Intent baidu = shadowOf(app).getNextStartedActivity();
        assertEquals("com.baidu.BaiduMap", baidu.getPackage());
        // The second app receives the fix as origin without conversion.
        assertTrue(baidu.getDataString(), baidu.getDataString().startsWith(
                "bdapp://map/direction?origin=latlng:" + LAT + "," + LNG));
    }

    /**
     * A place picked in the search activity is handed back to the map, which then loads the lots
     * around it.
     */
    @Test
    public void placeSearchPickLoadsLotsAroundIt() {
        StopNavigation nav = open(3);
        BaiduMap map = map(nav);
        // A touch on the field's position, which reaches whatever view is on top there; it starts
        // the dictionary search for a result.
        tap(nav, R.id.srh_sreach);
        ShadowActivity.IntentForResult req = shadowOf(nav).getNextStartedActivityForResult();
        ActivityController<SrhSearchableDictionary> c = Robolectric.buildActivity(SrhSearchableDictionary.class, req.intent).setup();
        // The search query is delivered to the running activity as a new intent, the way the
        // system delivers a repeated search.
        c.newIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "楼"));
        ListView list = c.get().findViewById(R.id.list);
        waitFor(() -> list.getChildCount() == 2);
        // nearest first from the fix
        View row = list.getChildAt(1);
        assertEquals(List.of("钟楼", "鼓楼", "西安市莲湖区北院门"),
                List.of(text(list.getChildAt(0), R.id.word), text(row, R.id.word), text(row, R.id.definition)));
        // Picking a row sets the result and finishes the search activity.
        list.performItemClick(row, 1, 1);
        assertTrue(c.get().isFinishing());

        // The result is handed back to the map screen by hand, as the system would do it.
        shadowOf(nav).receiveResult(req.intent, Activity.RESULT_OK, shadowOf(c.get()).getResultIntent());
        assertEquals("正在搜索“鼓楼”周边停车场", shown(nav.getWindow().getDecorView(), R.id.srh_text));
        // The search icon at the picked place comes first, then three lots around it.
        waitFor(() -> map.getOverlays().size() == 4);
        assertEquals(List.of(R.drawable.search_icon, R.drawable.c_blue_icon, R.drawable.c_blue_icon, R.drawable.s_red_icon_full), icons(map));
        assertEquals("34.2628,108.9439", map.getOverlays().get(0).getPosition().toString()); // sent as "34.262800"
        map.getOnMarkerClickListener().onMarkerClick(map.getOverlays().get(3));
        assertEquals("南门路边停车位", text(map.getInfoWindow().getView(), R.id.p_park_name));
        // The search marker shows a toast instead of a lot popup.
        map.getOnMarkerClickListener().onMarkerClick(map.getOverlays().get(0));
        assertEquals("您选中的位置", ShadowToast.getTextOfLatestToast());
    }

    /**
     * A suggestion row carries its word's id, and viewing dictionary/<id> opens that word.
     */
    @Test
    public void suggestionOpensTheWord() {
        Cursor s = app.getContentResolver().query(Uri.parse(DICT + SearchManager.SUGGEST_URI_PATH_QUERY),
                null, " ?", new String[] {"楼"}, null);
        // Two words contain the typed character; row 1 is the one whose id is used below.
        assertEquals(2, s.getCount());
        s.moveToPosition(1);
        assertEquals("鼓楼", s.getString(s.getColumnIndex(SearchManager.SUGGEST_COLUMN_TEXT_1)));
        String id = s.getString(s.getColumnIndex(SearchManager.SUGGEST_COLUMN_INTENT_DATA_ID));

        ActivityController<SrhSearchableDictionary> c = Robolectric.buildActivity(SrhSearchableDictionary.class).setup();
        // ACTION_VIEW on dictionary/<id> is what picking a suggestion sends; the search activity
        // passes it on to SrhWordActivity.
        c.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(DICT + "dictionary/" + id)));
        SrhWordActivity w = Robolectric.buildActivity(SrhWordActivity.class, shadowOf(c.get()).getNextStartedActivity()).setup().get();
        assertEquals("鼓楼", text(w.getWindow().getDecorView(), R.id.word));
        assertEquals("西安市莲湖区北院门", text(w.getWindow().getDecorView(), R.id.definition));
    }

    @Test
    public void searchTextWithSpacesAndAmpersandIsSentWhole() throws Exception {
        JSONObject data = data();
        // The place name contains spaces and '&', both of which have a meaning in a URL query.
        data.getJSONArray("places").put(new JSONObject().put("place_name", "钟楼 & 鼓楼 广场")
                .put("address", "西安市莲湖区西大街").put("lat", "34.261500").put("lng", "108.945200"));
        serve(data);
        ActivityController<SrhSearchableDictionary> c = Robolectric.buildActivity(SrhSearchableDictionary.class).setup();
        c.newIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "钟楼 & 鼓楼"));
        ListView list = c.get().findViewById(R.id.list);
        waitFor(() -> list.getChildCount() > 0);
        assertEquals(1, list.getAdapter().getCount()); // not 钟楼 as well
        assertEquals("钟楼 & 鼓楼 广场", text(list.getChildAt(0), R.id.word));
    }

    /**
     * With no lots loaded, a tap on the pressed-point marker still gives a popup.
     */
    @Test
    public void markerTappedBeforeAnyLotsCame_showsThePopup() {
        server.stop(); // no network: the first search for lots fails
        StopNavigation nav = open(0);
        BaiduMap map = map(nav);
        map.getOnMapLongClickListener().onMapLongClick(new LatLng(34.2234, 108.9475));
        // Index 0 is the only marker: the pressed point.
        map.getOnMarkerClickListener().onMarkerClick(map.getOverlays().get(0)); // the pressed point
        assertNotNull(map.getInfoWindow());
    }

    static JSONObject data() throws Exception {
        // The server's default data, parsed so a test can change a copy.
        return new JSONObject(new String(Files.readAllBytes(Paths.get(ParkServer.DEFAULT_DATA)), "UTF-8"));
    }

    /** Restarts the server replacement on a copy of its data file with the given content. */
    static void serve(JSONObject data) throws Exception {
        // The temp copy is removed when the JVM exits.
        File f = File.createTempFile("data", ".json");
        f.deleteOnExit();
        Files.write(f.toPath(), data.toString().getBytes("UTF-8"));
        server.stop();
        // Replaces the shared server field, so later requests in the test reach the instance that
        // reads the changed data.
        server = ParkServer.start(f.getPath());
    }

    /**
     * Lot icons depend on type, state and free seats.
     */
    @Test
    public void lotIconFollowsTypeStateAndFreeSeats() throws Exception {
        JSONObject data = data();
        JSONArray lots = data.getJSONArray("lots");
        // A copy of lot 1 with a new id and no seats used, so the same type also shows its
        // free-seat icon.
        lots.put(new JSONObject(lots.getJSONObject(1).toString()).put("p_id", "P006").put("used", 0));
        lots.getJSONObject(2).put("p_type", "路边停车位");          // u_state 01
        lots.getJSONObject(3).put("p_type", "机械式立体停车库");     // u_state 00
        lots.getJSONObject(4).put("p_type", "地下+露天").put("used", 49);
        // Lots lie on a line north of 34.3, 0.001 degrees apart in index order. From a press at
        // 34.3, distance order is therefore index order 0 to 5.
        for (int i = 0; i < lots.length(); i++)
            lots.getJSONObject(i).put("m_lat", String.valueOf(34.3 + i * 0.001)).put("m_lng", "109.0");
        serve(data);

        StopNavigation nav = open(0);
        BaiduMap map = map(nav);
        map.getOnMapLongClickListener().onMapLongClick(new LatLng(34.3, 109.0));
        waitFor(() -> map.getOverlays().size() == 7);
        // After the search icon, in lot order: lot 0, lot 1 full, lot 2 roadside with state 01,
        // lot 3 mechanical with state 00, lot 4 mixed with 49 used, and the P006 copy with nothing
        // used.
        assertEquals(List.of(R.drawable.search_icon, R.drawable.c_blue_icon, R.drawable.s_red_icon_full,
                R.drawable.s_gray_icon_park_f, R.drawable.c_gray_icon, R.drawable.c_red_icon,
                R.drawable.s_blue_icon_park_f), icons(map));
    }

    /**
     * Applying the GCJ-02 to BD-09 formula to the converted point must give back the input, for
     * both the start and the end.
     */
    @Test
    public void bd09ToGcj02_isTheInverseOfGcj02ToBd09() {
        double[][] bd = {{LAT, LNG}, {34.2571, 108.9473}};
        // Type 1 stores its result in Common as the start point and type 2 as the end point.
        for (int type = 1; type <= 2; type++) {
            double lat = bd[type - 1][0], lng = bd[type - 1][1];
            Utils.Convert_BD09_To_GCJ02(lat, lng, type);
            double gLat = type == 1 ? Common.getStartLatitudeTogcj02() : Common.getEndLatitudeTogcj02();
            double gLng = type == 1 ? Common.getStartLongitudeTogcj02() : Common.getEndLongitudeTogcj02();
            // GCJ-02 to BD-09
            double z = Math.sqrt(gLng * gLng + gLat * gLat) + 0.00002 * Math.sin(gLat * Math.PI * 3000 / 180);
            double t = Math.atan2(gLat, gLng) + 0.000003 * Math.cos(gLng * Math.PI * 3000 / 180);
            // The round trip must return to the input within 0.00001 degrees.
            assertEquals(lat, z * Math.sin(t) + 0.006, 0.00001);
            assertEquals(lng, z * Math.cos(t) + 0.0065, 0.00001);
        }
        // The end conversion did not overwrite the start fields.
        assertNotEquals(Common.getStartLatitudeTogcj02(), Common.getEndLatitudeTogcj02(), 0.001);
    }

    /**
     * The dictionary provider answers its URIs and rejects everything else with
     * IllegalArgumentException.
     */
    @Test
    public void provider_answersItsUrisAndRefusesOthers() {
        ContentResolver cr = app.getContentResolver();
        // a search matches addresses too; the row id is not offered there
        Cursor words = cr.query(Uri.parse(DICT + "dictionary"), null, null, new String[] {"雁塔区"}, null);
        assertEquals(4, words.getCount());
        assertEquals(-1, words.getColumnIndex(SearchManager.SUGGEST_COLUMN_INTENT_DATA_ID));
        // the typed text is a parameter, "%" only itself
        assertEquals(0, cr.query(Uri.parse(DICT + SearchManager.SUGGEST_URI_PATH_QUERY + "/%25"), null, null,
                new String[] {"%"}, null).getCount());
        // A shortcut refresh for row 2 returns that word, with 2 as its shortcut id.
        Cursor sc = cr.query(Uri.parse(DICT + SearchManager.SUGGEST_URI_PATH_SHORTCUT + "/2"), null, null, null, null);
        assertTrue(sc.moveToFirst());
        assertEquals(List.of("鼓楼", "2"), List.of(sc.getString(sc.getColumnIndex(SearchManager.SUGGEST_COLUMN_TEXT_1)),
                sc.getString(sc.getColumnIndex(SearchManager.SUGGEST_COLUMN_SHORTCUT_ID))));
        assertEquals(SrhDictionaryProvider.DEFINITION_MIME_TYPE, cr.getType(Uri.parse(DICT + "dictionary/1")));
        assertEquals(SearchManager.SUGGEST_MIME_TYPE, cr.getType(Uri.parse(DICT + SearchManager.SUGGEST_URI_PATH_QUERY)));
        // A non-numeric id, an unknown path, and the word and suggest paths queried without the
        // typed text are all refused.
        for (String bad : new String[] {"dictionary/x", "words", "dictionary", SearchManager.SUGGEST_URI_PATH_QUERY})
            try {
                cr.query(Uri.parse(DICT + bad), null, null, null, null);
                fail(bad);
            } catch (IllegalArgumentException expected) {
            }
        try {
            cr.getType(Uri.parse(DICT + "words"));
            fail();
        } catch (IllegalArgumentException expected) {
        }
        // a word that is not there: nothing to show
        assertTrue(Robolectric.buildActivity(SrhWordActivity.class, new Intent(Intent.ACTION_VIEW,
                Uri.parse(DICT + "dictionary/99"))).setup().get().isFinishing());
    }
}
