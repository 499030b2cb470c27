/*
 * Tests the main screen's map: the back key, locating the user, long-press and start-button
 * searches, the fence and parks, finding and tapping cars, and refreshing car markers.
 * launchWithFix() gives the phone a GPS fix so the map opens on it, and touches are MotionEvents
 * dispatched on the MapView with the clock advanced between them. The map classes draw nothing, so
 * the tests read its overlays, its info window and the app's pop-up views from private fields by
 * reflection. serverCars() and setServerCar() change RentServer's car list under its class lock,
 * and the next refresh or map move shows the change.
 */
package cn.galvomex.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Point;
import android.location.Address;
import android.location.LocationManager;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.TextView;
import android.widget.ViewFlipper;

import cn.galvomex.JobTest;
import cn.galvomex.app.model.Cars;
import cn.galvomex.app.model.User;
import cn.galvomex.map.BaiduMapLoc;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.geocode.GeoCoder;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowToast;

import rentserver.RentServer;

/** The main screen's map, location, find-car and car refresh jobs. */
public class MapJobsTest extends JobTest {

	/**
	 * The phone's GPS fix, north of Tiananmen: cars.json's cars by distance are 1001, 1004 (busy), 1002, 1003,
	 * 1006, 1005; at zoom 15 the map (320x325 px) shows 1001 and 1004, 1002 lies just below it.
	 */
	static final double LAT = 39.919, LON = 116.399;

	@Test
	public void doubleBackToastsThenMovesTaskToBack() {
		// The first back toasts, and a second within the limit moves the task to the back without
		// finishing the activity.
		MainActivity main = launch();
		back(main);
		waitForToast("再按一次退出程序");
		assertFalse(Shadows.shadowOf(main).isTaskMovedToBack());
		back(main);
		assertTrue(Shadows.shadowOf(main).isTaskMovedToBack());
		assertFalse(main.isFinishing());
	}

	@Test
	public void secondBackAfterThreeSecondsOnlyToastsAgain() {
		MainActivity main = launch();
		back(main);
		// After 3 s the first press has lapsed, so the next back counts as a first press again.
		advance(3000);
		ShadowToast.reset();
		back(main);
		waitForToast("再按一次退出程序");
		assertFalse(Shadows.shadowOf(main).isTaskMovedToBack());
	}

	@Test
	public void locateMeShowsAddressAndCentresMapOnTheGpsFix() {
		MainActivity main = launch();
		// The geocoder must hold its answer before the tap, because the locate click looks up the
		// address at once.
		answer(BaiduMapLoc.getInstance().mLocClient.getAndroidGeocoder(), "北京市东城区东长安街", "北京市");
		standAt((int) (LAT * 1e6), (int) (LON * 1e6));
		click(main, R.id.btnLocation);
		assertEquals("北京市东城区东长安街", text(main, R.id.etAddress));
		assertNear(LAT, LON, centre(main));
		assertNear(LAT, LON, popupAt(main));
		assertEquals("[我的位置]北京市东城区东长安街", popupText(main, "mTvMe"));
		assertEquals("北京市", User.getInstance().getCity());
		// the fix is lost; back from the background, the app gets an empty fix it did not ask for
		Shadows.shadowOf((LocationManager) main.getSystemService(Context.LOCATION_SERVICE))
				.setLastKnownLocation(LocationManager.GPS_PROVIDER, null);
		toFront(main);
		assertEquals("正在定位......", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void longPressOnMapShowsSearchAddressMarkerAndPopup() {
		MainActivity main = launchWithFix();
		answer(GeoCoder.getAndroidGeocoder(), "北京市西城区西单北大街", "北京市");
		MapView view = mapView(main);
		// The point under the press is taken before the press, since the map is then centred on
		// it.
		LatLng pressed = view.getMap().getProjection().fromScreenLocation(new Point(view.getWidth() / 4, view.getHeight() / 4));
		longPress(main, view.getWidth() / 4, view.getHeight() / 4);
		assertEquals("北京市西城区西单北大街", text(main, R.id.etAddress));
		assertNear(pressed.latitude, pressed.longitude, centre(main));
		assertNear(pressed.latitude, pressed.longitude, marker(main, null).getPosition());
		assertEquals("[搜索位置]北京市西城区西单北大街", popupText(main, "mTvMe"));
	}

	@Test
	public void startButtonSearchesTheMapCentreAndAsksForTheFence() {
		MainActivity main = launchWithFix();
		answer(GeoCoder.getAndroidGeocoder(), "北京市东城区王府井大街", "北京市");
		MapView view = mapView(main);
		// Drags the map 60 px left and 40 px down so its centre is no longer the fix.
		drag(main, view.getWidth() / 2, view.getHeight() / 2, view.getWidth() / 2 - 60, view.getHeight() / 2 + 40);
		LatLng middle = centre(main);
		// A snapshot list, so it still holds the old shapes after the fence is redrawn.
		List<Object> fenceBefore = shapes(main);
		click(main, R.id.btnStart);
		assertEquals("北京市东城区王府井大街", text(main, R.id.etAddress));
		assertNear(middle.latitude, middle.longitude, marker(main, null).getPosition());
		assertEquals("[搜索位置]北京市东城区王府井大街", popupText(main, "mTvMe"));
		// the fence reply (20) drew the fence and parks anew
		assertEquals(3, shapes(main).size());
		for (Object shape : fenceBefore) {
			assertFalse(shapes(main).contains(shape));
		}
	}

	@Test
	public void fenceReplyDrawsFencePolygonAndParks() {
		MainActivity main = launch();
		// the fence polygon and one circle per park
		assertEquals(3, shapes(main).size());
		List<Marker> parks = markers(main, "park");
		assertEquals(2, parks.size());
		// The parks may come in either order, so each position is matched against both markers.
		assertNear(39.9155, 116.4045, parks.get(0).getPosition(), parks.get(1).getPosition());
		assertNear(39.9015, 116.4205, parks.get(0).getPosition(), parks.get(1).getPosition());
		// Fence points are kept as ints in millionths of a degree.
		assertEquals(39860000, Cars.getInstance().getGpsFenceLat()[0]);
		assertEquals(116480000, Cars.getInstance().getGpsFenceLong()[1]);
	}

	@Test
	public void findCarLocatesTheNearestFreeCarInFindState() {
		MainActivity main = launchWithFix();
		login(main, "13800000001");
		click(main, R.id.btnFindCar);
		waitForToast("找车成功");
		// The car list is ordered by distance from the fix.
		assertEquals(Arrays.asList("1001", "1004", "1002", "1003", "1006", "1005"), Cars.getInstance().getCarList().stream().map(c -> c.carId).collect(Collectors.toList()));
		assertEquals(1, flipper(main).getDisplayedChild());
		assertPopupOn(main, "1001", 39.915, 116.404);
		assertTrue(popupText(main, "mTvCar").contains("[车牌号]京A·E1001"));
		assertNear(39.915, 116.404, centre(main));
	}

	@Test
	public void findCarNeedsLoginAndAFreeCar() {
		MainActivity main = launchWithFix();
		ShadowToast.reset();
		click(main, R.id.btnFindCar);
		waitForToast("请先登录");
		login(main, "13800000002");
		// A null id sets every server car's work_status to 33, leaving no free car.
		setServerCar(null, "work_status", "33");
		click(main, R.id.btnFindCar);
		waitForToast("没找到可用车辆");
		assertEquals(0, flipper(main).getDisplayedChild());
	}

	@Test
	public void findNextCarGoesToTheNextFreeCarAndRefetchesAtTheEnd() {
		MainActivity main = launchWithFix();
		login(main, "13800000003");
		click(main, R.id.btnFindCar);
		waitForToast("找车成功");
		// From 1001, next skips busy 1004 and steps through 1002, 1003, 1006, 1005; one more
		// fetches the cars again and lands back on 1001.
		for (String id : new String[] { "1002", "1003", "1006", "1005" }) {
			nextCar(main);
			assertEquals(id, Cars.getInstance().getFocus().carId);
		}
		ShadowToast.reset();
		nextCar(main);
		waitForToast("找车成功");
		assertPopupOn(main, "1001", 39.915, 116.404);
	}

	@Test
	public void findNextCarRefetchesAfterFiveCars() {
		MainActivity main = launchWithFix();
		login(main, "13800000004");
		// With every car free, 1004 is included: after five focused cars (1001, 1004, 1002, 1003,
		// 1006) the next press fetches again instead of moving on to 1005.
		setServerCar(null, "work_status", "0");
		click(main, R.id.btnFindCar);
		waitForToast("找车成功");
		for (String id : new String[] { "1004", "1002", "1003", "1006" }) {
			nextCar(main);
			assertEquals(id, Cars.getInstance().getFocus().carId);
		}
		ShadowToast.reset();
		nextCar(main);
		waitForToast("找车成功");
		assertPopupOn(main, "1001", 39.915, 116.404);
	}

	@Test
	public void tappingAFreeCarShowsItsDetailsWithOrderAndDriveEnabled() {
		MainActivity main = launchWithFix();
		login(main, "13800000005");
		tapMarker(main, "1001");
		assertEquals(1, flipper(main).getDisplayedChild());
		assertPopupOn(main, "1001", 39.915, 116.404);
		// Distance from the fix to 1001 is about 0.6 km.
		assertEquals("[车牌号]京A·E1001\n[续航里程]120公里\n[直线距离]0.6公里\n[收费标准]0.5元/分钟\n"
				+ "[最大速度]60公里/小时\n[核载人数]4人\n", popupText(main, "mTvCar"));
		assertTrue(main.findViewById(R.id.btnOrder).isEnabled());
		assertTrue(main.findViewById(R.id.btnDriveDirect).isEnabled());
	}

	@Test
	public void tappingACarNeedsLoginAndABusyCarCannotBeOrdered() {
		MainActivity main = launchWithFix();
		ShadowToast.reset();
		tapMarker(main, "1004");
		waitForToast("请先登录");
		assertEquals(0, flipper(main).getDisplayedChild());
		login(main, "13800000006");
		tapMarker(main, "1004");
		assertEquals(1, flipper(main).getDisplayedChild());
		assertPopupOn(main, "1004", 39.925, 116.390);
		// Busy car 1004 shows its details but disables both order and drive.
		assertFalse(main.findViewById(R.id.btnOrder).isEnabled());
		assertFalse(main.findViewById(R.id.btnDriveDirect).isEnabled());
	}

	@Test
	public void timerAndMapMovesRefreshTheCarsOnTheMap() {
		MainActivity main = launchWithFix();
		assertNear(39.915, 116.404, marker(main, "1001").getPosition());
		// 39917000 millionths is 39.917; the 240 s refresh moves the marker there.
		setServerCar("1001", "latitude", 39917000);
		advance(240000);
		assertNear(39.917, 116.404, marker(main, "1001").getPosition());
		// 1002 lies below the map until it is dragged up
		assertTrue(markers(main, "1002").isEmpty());
		// Dragging up 100 px brings 1002 into view, and the map move makes the app fetch and draw
		// it.
		drag(main, 160, 250, 160, 150);
		assertNear(39.908, 116.3975, marker(main, "1002").getPosition());
	}

	@Test
	public void moreCarsThanAskedAreFetchedPageByPage() throws Exception {
		MainActivity main = launchWithFix();
		// The class lock keeps the car list unchanged while it is being edited.
		synchronized (RentServer.class) {
			List<JSONObject> cars = serverCars();
			// Adds cars 1007 to 1250, each i millionths north of 39.914: car 1250 sits at
			// 39.91425.
			for (int i = 7; i <= 250; i++) {
				cars.add(new JSONObject(cars.get(0).toString()).put("car_id", "" + (1000 + i))
						.put("latitude", 39914000 + i));
			}
		}
		advance(240000);
		waitFor(() -> !markers(main, "1250").isEmpty());
		// All 250 cars arrive, though the app asks for fewer per page, so several pages were
		// fetched.
		assertEquals(250, Cars.getInstance().getNum());
		assertNear(39.91425, 116.404, marker(main, "1250").getPosition());
	}

	// helpers

	/** Launches with a GPS fix at LAT, LON known to the phone, so the map opens on it. */
	private MainActivity launchWithFix() {
		standAt((int) (LAT * 1e6), (int) (LON * 1e6));
		MainActivity main = launch();
		assertNear(LAT, LON, centre(main));
		return main;
	}

	/**
	 * The shadow geocoder answers every fromLocation call with this one address.
	 */
	private static void answer(android.location.Geocoder geocoder, String line, String city) {
		Address address = new Address(Locale.CHINA);
		address.setAddressLine(0, line);
		address.setLocality(city);
		Shadows.shadowOf(geocoder).setFromLocation(new ArrayList<Address>(Arrays.asList(address)));
	}

	private static void back(MainActivity main) {
		// Key down then key up, as a real press delivers it.
		main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		settle();
	}

	private static void nextCar(MainActivity main) {
		advance(400); // the button is held disabled for 300 ms after a press
		click(main, R.id.btnFindNextCar);
	}

	private static ViewFlipper flipper(MainActivity main) {
		return (ViewFlipper) main.findViewById(R.id.main_bottom_viewFlipper);
	}

	private static MapView mapView(MainActivity main) {
		return (MapView) main.findViewById(R.id.bmapsView);
	}

	private static LatLng centre(MainActivity main) {
		MapView view = mapView(main);
		// The map centre is the projected middle pixel of the view.
		return view.getMap().getProjection().fromScreenLocation(new Point(view.getWidth() / 2, view.getHeight() / 2));
	}

	// touches on the map view, as a finger gives them

	private static void touch(MainActivity main, long down, int action, float x, float y) {
		// Every event shares the gesture's down time but carries the current uptime, and is
		// recycled after dispatch.
		MotionEvent event = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, x, y, 0);
		mapView(main).dispatchTouchEvent(event);
		event.recycle();
	}

	private static void longPress(MainActivity main, float x, float y) {
		long down = SystemClock.uptimeMillis();
		touch(main, down, MotionEvent.ACTION_DOWN, x, y);
		// Holding past the long-press timeout makes the gesture a long press, not a tap.
		advance(ViewConfiguration.getLongPressTimeout() + 100);
		touch(main, down, MotionEvent.ACTION_UP, x, y);
		settle();
	}

	private static void drag(MainActivity main, float x0, float y0, float x1, float y1) {
		long down = SystemClock.uptimeMillis();
		touch(main, down, MotionEvent.ACTION_DOWN, x0, y0);
		// Four moves 20 ms apart along the straight line: drag(160, 250, 160, 150) moves to y 225,
		// 200, 175 and 150.
		for (int i = 1; i <= 4; i++) {
			advance(20);
			touch(main, down, MotionEvent.ACTION_MOVE, x0 + (x1 - x0) * i / 4, y0 + (y1 - y0) * i / 4);
		}
		touch(main, down, MotionEvent.ACTION_UP, x1, y1);
		settle();
	}

	/** Taps the car's marker icon (a while after any earlier tap, so it is no double tap). */
	private static void tapMarker(MainActivity main, String carId) {
		// Waits past the double-tap timeout so this tap is not joined to an earlier one.
		advance(ViewConfiguration.getDoubleTapTimeout() + 100);
		Point at = mapView(main).getMap().getProjection().toScreenLocation(marker(main, carId).getPosition());
		long down = SystemClock.uptimeMillis();
		// The touch lands 10 px above the marker's projected point, within its icon.
		touch(main, down, MotionEvent.ACTION_DOWN, at.x, at.y - 10);
		touch(main, down, MotionEvent.ACTION_UP, at.x, at.y - 10);
		settle();
	}

	// what the map stand-in holds (it draws nothing, so its fields are the picture)

	private static Object field(Object owner, Class<?> cls, String name) {
		try {
			Field f = cls.getDeclaredField(name);
			f.setAccessible(true);
			return f.get(owner);
		} catch (Exception e) {
			// Reflection errors fail the test instead of being swallowed.
			throw new AssertionError(e);
		}
	}

	@SuppressWarnings("unchecked")
	private static List<Object> overlays(MainActivity main) {
		// Copies the list, so later map changes do not alter a list a test is holding.
		return new ArrayList<Object>((List<Object>) field(mapView(main).getMap(), BaiduMap.class, "mOverlays"));
	}

	/** Drawn shapes: the fence polygon and the park circles. */
	private static List<Object> shapes(MainActivity main) {
		return overlays(main).stream().filter(o -> !(o instanceof Marker)).collect(Collectors.toList());
	}

	/** The markers with that title (the search marker has none). */
	private static List<Marker> markers(MainActivity main, String title) {
		return overlays(main).stream().filter(o -> o instanceof Marker).map(o -> (Marker) o)
				.filter(m -> java.util.Objects.equals(title, m.getTitle())).collect(Collectors.toList());
	}

	private static Marker marker(MainActivity main, String title) {
		List<Marker> found = markers(main, title);
		// Exactly one marker must carry the title; none or duplicates fail here.
		assertEquals("markers titled " + title, 1, found.size());
		return found.get(0);
	}

	private static LatLng popupAt(MainActivity main) {
		// The info window field is null while no pop-up is shown; its position field is read from
		// the window's runtime class.
		Object window = field(mapView(main).getMap(), BaiduMap.class, "mInfoWindow");
		assertTrue("no pop-up shown", window != null);
		return (LatLng) field(window, window.getClass(), "mPosition");
	}

	/** The text of the pop-up view the app drew its info window from. */
	private static String popupText(MainActivity main, String view) {
		// Reads the named private TextView of MainActivity, such as mTvMe or mTvCar.
		return ((TextView) field(main, MainActivity.class, view)).getText().toString();
	}

	private static void assertPopupOn(MainActivity main, String carId, double lat, double lon) {
		assertEquals(carId, Cars.getInstance().getFocus().carId);
		assertNear(lat, lon, popupAt(main));
	}

	/** The point is one of the given ones, to a few metres (half a pixel at zoom 15). */
	private static void assertNear(double lat, double lon, LatLng... points) {
		for (LatLng p : points) {
			// 5e-5 degrees is about 5.5 m of latitude; the first point within it on both axes
			// passes.
			if (Math.abs(p.latitude - lat) < 5e-5 && Math.abs(p.longitude - lon) < 5e-5) {
				return;
			}
		}
		// On failure only the first given point is reported.
		throw new AssertionError("not near " + lat + "," + lon + ": " + points[0].latitude + "," + points[0].longitude);
	}

	// the stand-in server's cars (a person elsewhere moves or takes them)

	@SuppressWarnings("unchecked")
	private static List<JSONObject> serverCars() {
		// A static field, so there is no owner object.
		return (List<JSONObject>) field(null, RentServer.class, "cars");
	}

	/** Sets a field of the server's car (of every car when carId is null). */
	private static void setServerCar(String carId, String key, Object value) {
		synchronized (RentServer.class) {
			try {
				for (JSONObject car : serverCars()) {
					// A null carId matches every car; a JSON error fails the test.
					if (carId == null || car.getString("car_id").equals(carId)) {
						car.put(key, value);
					}
				}
			} catch (Exception e) {
				throw new AssertionError(e);
			}
		}
	}
}
