// Stand-in for the app's content server, which can't be had here (see README).
package contentserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Part of the stand-in for the app's content server (see ContentServer): the store data from
 * catalog.json, turned into the JSON the app reads, and each work's content (index.json and page
 * images) in the app's encrypted container.
 */
class Catalog {
    private final Path dataDir;
    private final JsonObject items;

    Catalog(Path dataDir) throws IOException {
        this.dataDir = dataDir;
        this.items = JsonParser.parseString(Files.readString(dataDir.resolve("catalog.json"))).getAsJsonObject();
    }

    JsonObject raw(String id) {
        return items.has(id) ? items.getAsJsonObject(id) : null;
    }

    Set<Map.Entry<String, JsonElement>> entries() {
        return items.entrySet();
    }

    static boolean isFree(JsonObject item) {
        return !item.has("paid") || !item.get("paid").getAsBoolean();
    }

    static List<String> strings(JsonObject item, String key) {
        List<String> list = new ArrayList<>();
        if (item.has(key)) {
            for (JsonElement e : item.getAsJsonArray(key)) {
                list.add(e.getAsString());
            }
        }
        return list;
    }

    /** The item with its references left out, as it appears inside a list. */
    JsonObject summary(String id, String base) {
        JsonObject item = raw(id).deepCopy();
        for (String ref : new String[]{"sections", "objects", "works", "pages", "series", "related"}) {
            item.remove(ref);
        }
        if (item.has("cover")) {
            item.add("cover", cover(item.get("cover").getAsString(), base));
        }
        if (item.has("urls")) {
            JsonArray urls = new JsonArray();
            for (String url : strings(item, "urls")) {
                urls.add(url.startsWith("/") ? base + url.substring(1) : url);
            }
            item.add("urls", urls);
        }
        if ("work".equals(item.get("type").getAsString())) {
            item.add("subscriptions", new JsonArray());
            JsonArray previews = new JsonArray();
            for (String colour : strings(raw(id), "pages")) {
                JsonObject preview = new JsonObject();
                preview.addProperty("480x480", image(colour, "portrait", base));
                preview.addProperty("768x1024", image(colour, "portrait", base));
                previews.add(preview);
            }
            item.add("previewImages", previews);
        }
        return item;
    }

    /** The item with its references filled in, as its own endpoint answers it. */
    JsonObject full(String id, String base) {
        JsonObject data = raw(id);
        JsonObject item = summary(id, base);
        switch (data.get("type").getAsString()) {
            case "collection":
            case "bundle":
                JsonArray sections = new JsonArray();
                for (String section : strings(data, "sections")) {
                    sections.add(full(section, base));
                }
                item.add("sections", sections);
                break;
            case "category":
                JsonArray objects = new JsonArray();
                for (String object : strings(data, "objects")) {
                    objects.add(summary(object, base));
                }
                item.add("objects", objects);
                break;
            case "series":
                JsonArray works = new JsonArray();
                for (String work : strings(data, "works")) {
                    works.add(full(work, base));
                }
                item.add("works", works);
                break;
            case "work":
                if (data.has("series")) {
                    String seriesId = data.get("series").getAsString();
                    item.add("series", summary(seriesId, base));
                    List<String> episodes = strings(raw(seriesId), "works");
                    int next = episodes.indexOf(id) + 1;
                    if (next > 0 && next < episodes.size()) {
                        item.add("nextWork", summary(episodes.get(next), base));
                    }
                }
                if (data.has("related")) {
                    JsonArray related = new JsonArray();
                    for (String other : strings(data, "related")) {
                        related.add(summary(other, base));
                    }
                    item.add("related", related);
                }
                break;
        }
        return item;
    }

    private static JsonObject cover(String colour, String base) {
        JsonObject cover = new JsonObject();
        cover.addProperty("768x1024", image(colour, "portrait", base));
        cover.addProperty("1536x2048", image(colour, "portrait", base));
        cover.addProperty("1280x720", image(colour, "landscape", base));
        cover.addProperty("2048x1152", image(colour, "landscape", base));
        return cover;
    }

    private static String image(String colour, String shape, String base) {
        return base + "images/" + colour + "-" + shape + ".png";
    }

    byte[] imageFile(String name) throws IOException {
        Path file = dataDir.resolve("images").resolve(name).normalize();
        return file.startsWith(dataDir.resolve("images")) && Files.isRegularFile(file) ? Files.readAllBytes(file) : null;
    }

    /**
     * A file of the work's content, encrypted: index.json, page image p<n>.png, page thumbnail
     * t<n>.png or page sound s<n>.wav. Null when the work has no such file.
     */
    byte[] content(String workId, String file) throws IOException, GeneralSecurityException {
        JsonObject work = raw(workId);
        if (work == null || !"work".equals(work.get("type").getAsString())) {
            return null;
        }
        List<String> pages = strings(work, "pages");
        if (file.equals("index.json")) {
            return encrypt(index(workId, work, pages).toString().getBytes(StandardCharsets.UTF_8), (byte) ' ');
        }
        if (file.matches("[pt][0-9]+\\.png")) {
            int n = Integer.parseInt(file.substring(1, file.length() - 4));
            if (n >= 1 && n <= pages.size()) {
                byte[] png = imageFile(pages.get(n - 1) + (file.charAt(0) == 'p' ? "-portrait.png" : "-landscape.png"));
                return png == null ? null : encrypt(png, (byte) 0);
            }
        }
        if (file.matches("s[0-9]+\\.wav") && media(work, Integer.parseInt(file.substring(1, file.length() - 4))).contains("sound")) {
            return encrypt(silence(), (byte) 0);
        }
        return null;
    }

    /** The page's interactive elements from the catalog's "media" map (page number → kinds). */
    private static List<String> media(JsonObject work, int n) {
        return work.has("media") ? strings(work.getAsJsonObject("media"), String.valueOf(n)) : new ArrayList<String>();
    }

    /** A tenth of a second of silence: 8 kHz, 8-bit mono PCM in a WAV file. */
    private static byte[] silence() {
        int samples = 800;
        java.nio.ByteBuffer wav = java.nio.ByteBuffer.allocate(44 + samples).order(java.nio.ByteOrder.LITTLE_ENDIAN);
        wav.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(36 + samples).put("WAVEfmt ".getBytes(StandardCharsets.US_ASCII));
        wav.putInt(16).putShort((short) 1).putShort((short) 1).putInt(8000).putInt(8000).putShort((short) 1).putShort((short) 8);
        wav.put("data".getBytes(StandardCharsets.US_ASCII)).putInt(samples);
        while (wav.hasRemaining()) {
            wav.put((byte) 128);
        }
        return wav.array();
    }

    /**
     * The work's script: one full-page image per page, chained by "next", last one null, plus the
     * catalog's "links" (page number → target page number) and "media" (page number → parallax,
     * pano, sound) elements.
     */
    private static JsonObject index(String workId, JsonObject work, List<String> pages) {
        JsonObject index = new JsonObject();
        index.addProperty("id", workId);
        index.addProperty("version", Integer.parseInt(work.get("latestVersion").getAsString()));
        index.addProperty("schemaVersion", 1);
        index.addProperty("size", "768x1024");
        index.addProperty("firstPage", "p1");
        JsonObject pageMap = new JsonObject();
        for (int n = 1; n <= pages.size(); n++) {
            JsonObject page = new JsonObject();
            page.addProperty("id", "p" + n);
            page.addProperty("name", "Page " + n);
            page.add("next", n < pages.size() ? new JsonPrimitive("p" + (n + 1)) : JsonNull.INSTANCE);
            page.add("previewImages", JsonParser.parseString("{\"256x144\":{\"src\":\"t" + n + ".png\"}}"));
            page.add("view", JsonParser.parseString("{\"x\":0,\"y\":0,\"width\":768,\"height\":1024}"));
            String image = "{\"type\":\"image\",\"src\":\"p" + n
                    + ".png\",\"scale\":{\"x\":1,\"y\":1},\"opacity\":1,\"imageScale\":{\"mode\":\"aspect-fit\",\"value\":1}";
            JsonObject elements = JsonParser.parseString("{\"img" + n + "\":" + image + "}}").getAsJsonObject();
            if (work.has("links") && work.getAsJsonObject("links").has(String.valueOf(n))) {
                // A link over the left half of the page to another page of the work.
                elements.add("link" + n, JsonParser.parseString("{\"type\":\"container\",\"zIndex\":1,\"scale\":{\"x\":1,\"y\":1},"
                        + "\"margin\":{\"top\":0,\"right\":384,\"bottom\":0,\"left\":0},\"background\":{\"color\":\"0xFFFFFF40\"},"
                        + "\"clickColor\":\"0xFFFFFF80\",\"clickUrl\":\"p" + work.getAsJsonObject("links").get(String.valueOf(n)).getAsInt() + "\"}"));
            }
            List<String> media = media(work, n);
            if (media.contains("parallax")) {
                elements.add("parallax" + n, JsonParser.parseString("{\"type\":\"parallax\",\"zIndex\":1,\"scale\":{\"x\":1,\"y\":1},"
                        + "\"range\":{\"x\":20,\"y\":20},\"children\":{\"back\":" + image + ",\"depth\":0.5},\"front\":" + image + ",\"zIndex\":1,\"depth\":1}}}"));
            }
            if (media.contains("pano")) {
                String face = "\"p" + n + ".png\"";
                elements.add("pano" + n, JsonParser.parseString("{\"type\":\"pano-cube\",\"zIndex\":1,\"scale\":{\"x\":1,\"y\":1},\"src\":{\"front\":" + face
                        + ",\"right\":" + face + ",\"back\":" + face + ",\"left\":" + face + ",\"up\":" + face + ",\"down\":" + face + "}}"));
            }
            if (media.contains("sound")) {
                // The page's sound, started by its sequence.
                elements.add("sound" + n, JsonParser.parseString("{\"type\":\"sound\",\"src\":\"s" + n + ".wav\",\"volume\":1,\"loops\":0}"));
                page.addProperty("firstSequence", "play");
                page.add("sequences", JsonParser.parseString("{\"play\":{\"name\":\"play\",\"next\":null,\"firstCommand\":\"c1\","
                        + "\"until\":{\"action\":\"advance\"},\"commands\":{\"c1\":{\"type\":\"start-sound\",\"target\":{\"id\":\"sound" + n + "\"},\"next\":null}}}}"));
            }
            page.add("elements", elements);
            pageMap.add("p" + n, page);
        }
        index.add("pages", pageMap);
        return index;
    }

    /**
     * The app's asset container: '*' (key 1), 8 unused bytes, a 16-byte IV, then AES/CBC/NoPadding
     * of the data padded to 16 bytes. The key comes from the app's own AesKeys class.
     */
    private static byte[] encrypt(byte[] plain, byte pad) throws GeneralSecurityException {
        byte[] padded = new byte[(plain.length + 15) / 16 * 16];
        System.arraycopy(plain, 0, padded, 0, plain.length);
        Arrays.fill(padded, plain.length, padded.length, pad);
        byte[] iv = new byte[16];
        new SecureRandom().nextBytes(iv);
        Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(appKey(), "AES"), new IvParameterSpec(iv));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write('*');
        out.write(new byte[8], 0, 8);
        out.write(iv, 0, 16);
        byte[] encrypted = cipher.doFinal(padded);
        out.write(encrypted, 0, encrypted.length);
        return out.toByteArray();
    }

    private static byte[] appKey() throws GeneralSecurityException {
        try {
            Field key = Class.forName("com.cyrelor.base.asset.AesKeys").getDeclaredField("KEY_1");
            key.setAccessible(true);
            return (byte[]) key.get(null);
        } catch (ReflectiveOperationException e) {
            throw new GeneralSecurityException("app key class not found", e);
        }
    }

    static String lower(String s) {
        return s == null ? "" : s.toLowerCase(Locale.US);
    }
}
