/*
 * Feeds JsonUtil.toMap one reply that holds every JSON kind and checks the shape the commands get
 * back. Objects become maps, arrays become ArrayLists, and every scalar becomes its text, with
 * booleans and null included.
 */
package cn.galvomex.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;

/** JsonUtil.toMap: how a server reply reaches the commands. */
public class JsonUtilTest {

	@Test
	@SuppressWarnings("unchecked")
	public void serverReplyBecomesMapsListsAndStrings() throws Exception {
		Map<String, Object> map = JsonUtil.toMap(new JSONObject("{\"result\":0,\"total_num\":\"2\",\"in_fence\":false,"
				+ "\"fee\":1.5,\"memo\":null,\"user\":{\"level\":3},\"account\":[\"a@b.cn\",7],\"parks\":[],"
				+ "\"cars\":[{\"car_id\":\"12\",\"latitude\":39915000,\"tags\":[{\"name\":\"新\"}]}]}"));
		// scalars as the JSON writes them, null as "null"
		assertEquals("0", map.get("result"));
		assertEquals("2", map.get("total_num"));
		assertEquals("false", map.get("in_fence"));
		assertEquals("1.5", map.get("fee"));
		// A JSON null arrives as the text null rather than a Java null, so a plain null check on
		// the map value misses it.
		assertEquals("null", map.get("memo"));
		assertEquals("3", ((Map<String, Object>) map.get("user")).get("level"));
		// arrays become ArrayLists: of strings, of maps (nested arrays inside them too), or empty
		assertEquals(new ArrayList<Object>(Arrays.asList("a@b.cn", "7")), map.get("account"));
		assertTrue(((ArrayList<Object>) map.get("parks")).isEmpty());
		Map<String, Object> car = ((ArrayList<Map<String, Object>>) map.get("cars")).get(0);
		assertEquals("12", car.get("car_id"));
		// The integer keeps its digits as text, 39915000, with no scaling or decimal point added.
		assertEquals("39915000", car.get("latitude"));
		assertEquals("新", ((ArrayList<Map<String, Object>>) car.get("tags")).get(0).get("name"));
	}
}
