package stubserver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import javax.net.ssl.HttpsURLConnection;

import org.junit.Test;

/**
 * The server stand-in starts, and the JVM's hosts and trust settings (pom.xml argLine) reach it:
 * the config URL the app fetches first answers over HTTPS with the config, whose URLs answer too.
 */
public class StubServerTest {

    private static JsonObject get(String url) throws Exception {
        HttpsURLConnection c = (HttpsURLConnection) new URL(url).openConnection();
        assertEquals(url, 200, c.getResponseCode());
        try (InputStream in = c.getInputStream()) {
            return JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
        }
    }

    @Test
    public void configIsServedOnTheAppsFixedHostsAndPointsAtTheServer() throws Exception {
        assertEquals("https://www.roomplanner.example", StubServer.start());
        JsonObject plist = get("https://dev-assets.example/ConfigFiles/Ver_1/1.4.3/AndConfiguration_v1.4.3.json")
                .getAsJsonObject("plist");
        assertEquals(plist, get("https://config-assets.example/configfiles/ver_1/1.0/android_config_cn_v1.0.json")
                .getAsJsonObject("plist"));
        String roomTypes = plist.getAsJsonObject("urls").get("get_room_types_url").getAsString();
        assertTrue(roomTypes, roomTypes.startsWith("https://www.roomplanner.example/"));
        JsonObject rooms = get(roomTypes.replace("{{LANGUAGE}}", "en"));
        assertEquals("-1", rooms.get("er").getAsString());
        assertTrue(rooms.getAsJsonArray("lst").size() > 0);
    }
}
