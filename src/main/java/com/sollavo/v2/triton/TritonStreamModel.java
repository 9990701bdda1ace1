package com.sollavo.v2.triton;

import com.sollavo.core.utils.Logger;
import com.sollavo.v2.common.PreferenceSettings;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The reply of a Triton livestream lookup: its mount points, each with its status, servers (an ip
 * and typed ports), transports, metadata and media format. TritonRequestHelper fills it tag by tag
 * while it parses the XML; it is kept in PreferenceSettings as one JSON string.
 */
public class TritonStreamModel {

    /** The only status code Triton gives a mount point it can serve. */
    private static final String STATUS_OK = "200";

    private final PreferenceSettings preferences;
    /**
     * The mount points of the last successful lookup, and those of the reply being read, which
     * replace them only once the lookup ends with setSuccessData(true).
     */
    private List<MountPoint> mountPoints = new ArrayList<>();
    private List<MountPoint> readMountPoints = new ArrayList<>();
    /**
     * Set only by setSuccessData and restoreModel. While false, getStream gives "" and
     * setStreamFailed does nothing.
     */
    private boolean success;
    /**
     * The items being read. Each create starts one, and its push adds it to its parent and clears
     * it, so a setter between a push and the next create does nothing.
     */
    private MountPoint mountPoint;
    private Server server;
    private Port port;
    private Transport transport;

    public TritonStreamModel(PreferenceSettings preferences) {
        this.preferences = preferences;
    }

    public void createMountPoint() {
        mountPoint = new MountPoint();
    }

    /**
     * Synchronized, as setSuccessData swaps readMountPoints. A push without a create, or a second
     * push, adds nothing.
     */
    public synchronized void pushMountPoint() {
        if (mountPoint != null) {
            readMountPoints.add(mountPoint);
        }
        mountPoint = null;
    }

    public void createStatus() {
        if (mountPoint != null) {
            // An empty status counts as usable, like a 200, until a code is set.
            mountPoint.statusCode = "";
            mountPoint.statusMessage = "";
        }
    }

    /**
     * Keeps the code on the mount point being read; returns false for any code but 200, and such a
     * mount point is never used for a stream even if it ends up in the model.
     */
    public boolean setStatusCode(String code) {
        if (mountPoint != null) {
            // Trimmed, so " 200 " counts as 200. The returned check does not depend on a mount
            // point being open.
            mountPoint.statusCode = code.trim();
        }
        return isValidStatus(code.trim());
    }

    public void setStatusMessage(String message) {
        if (mountPoint != null) {
            mountPoint.statusMessage = message;
        }
    }

    public void setTimeout(String timeout) {
        if (mountPoint != null) {
            mountPoint.timeout = timeout;
        }
    }

    public void setSendPageUrl(String sendPageUrl) {
        if (mountPoint != null) {
            mountPoint.sendPageUrl = sendPageUrl;
        }
    }

    public void setBitrate(String bitrate) {
        if (mountPoint != null) {
            mountPoint.bitrate = bitrate;
        }
    }

    public void setFormat(String format) {
        if (mountPoint != null) {
            mountPoint.format = format;
        }
    }

    public void setMount(String mount) {
        if (mountPoint != null) {
            mountPoint.mount = mount;
        }
    }

    public void setAuthentication(String authentication) {
        if (mountPoint != null) {
            mountPoint.authentication = authentication;
        }
    }

    public void createServer() {
        server = new Server();
    }

    public void setServerIP(String ip) {
        if (server != null) {
            server.ip = ip;
        }
    }

    public void pushServer() {
        // A server outside an open mount point is dropped, as is a port outside an open server.
        if (mountPoint != null && server != null) {
            mountPoint.servers.add(server);
        }
        server = null;
    }

    public void createPortWithType(String type) {
        port = new Port();
        port.type = type;
    }

    public void setPortData(String value) {
        if (port != null) {
            port.port = value;
        }
    }

    public void pushPort() {
        if (server != null && port != null) {
            server.ports.add(port);
        }
        port = null;
    }

    public void createTransportWithSuffix(String mountSuffix) {
        transport = new Transport();
        transport.mountSuffix = mountSuffix;
    }

    public void setTransport(String name) {
        if (transport != null) {
            transport.name = name;
        }
    }

    public void pushTransport() {
        if (mountPoint != null && transport != null) {
            mountPoint.transports.add(transport);
        }
        transport = null;
    }

    public void pushMetadataWithName(String name, String mountSuffix, String streamSuffix,
                                     String metadataSuffix, boolean enabled) {
        // Metadata, media format and audio outside an open mount point are dropped.
        if (mountPoint == null) return;
        try {
            mountPoint.metadata.add(new JSONObject().put("name", name).put("mountSuffix", mountSuffix)
                    .put("streamSuffix", streamSuffix).put("metadataSuffix", metadataSuffix)
                    .put("enabled", enabled));
        } catch (JSONException e) {
            // Only logged: the entry is lost and reading goes on.
            Logger.logE("Triton metadata. ", e);
        }
    }

    public void createMediaFormat(String container, String cuepoints, String trackScheme) {
        if (mountPoint == null) return;
        try {
            mountPoint.mediaFormat = new JSONObject().put("container", container)
                    .put("cuepoints", cuepoints).put("trackScheme", trackScheme);
        } catch (JSONException e) {
            Logger.logE("Triton media format. ", e);
        }
    }

    public void createAudio(String index, String samplerate, String codec, String bitrate, String channels) {
        if (mountPoint == null) return;
        try {
            mountPoint.audio.add(new JSONObject().put("index", index).put("samplerate", samplerate)
                    .put("codec", codec).put("bitrate", bitrate).put("channels", channels));
        } catch (JSONException e) {
            Logger.logE("Triton audio. ", e);
        }
    }

    /**
     * Ends a lookup. A successful one makes the reply just read the model, in place of the previous
     * one; a failed one drops it and leaves the model without a stream.
     */
    public synchronized void setSuccessData(boolean succeeded) {
        // A failure keeps the old mountPoints. Only success being false stops getStream from using
        // them.
        success = succeeded;
        if (succeeded) {
            // The read list is taken over as it is, and a fresh one is started, so the two never
            // share a list.
            mountPoints = readMountPoints;
        }
        readMountPoints = new ArrayList<>();
        // Half-read items are dropped, so the next lookup starts clean.
        mountPoint = null;
        server = null;
        port = null;
        transport = null;
    }

    /**
     * The stream of the first port not failed yet, on the first server of the first mount point
     * with a 200 (or no) status: "http://ip:port/mount" plus the mount suffix of the mount point's
     * first transport, if it has one. Empty when the last lookup failed or every port has failed.
     */
    public synchronized String getStream() {
        return success ? currentStream(false) : "";
    }

    /** Marks the port that getStream() gives now as failed, so the next call gives the next one. */
    public synchronized void setStreamFailed() {
        if (success) {
            // Marks the same port getStream would give. When none is left, nothing changes.
            currentStream(true);
        }
    }

    /** Keeps the model as {"success": bool, "mountpoints": [...]}; failed ports are not kept. */
    public synchronized void storeModel() {
        try {
            JSONArray points = new JSONArray();
            for (MountPoint point : mountPoints) {
                points.put(point.toJson());
            }
            // A port's failed flag is not written, so after restoreModel every port is tried
            // again.
            preferences.setTritonModel(new JSONObject().put("success", success).put("mountpoints", points).toString());
        } catch (JSONException e) {
            Logger.logE("Triton store. ", e);
        }
    }

    public synchronized void restoreModel() {
        String stored = preferences.getTritonModel();
        // With nothing stored, the model stays as it is.
        if (stored == null) return;
        try {
            // A stored string that is not JSON is only logged and leaves the model as it was.
            JSONObject json = new JSONObject(stored);
            List<MountPoint> points = new ArrayList<>();
            for (JSONObject point : objects(json, "mountpoints")) {
                points.add(MountPoint.fromJson(point));
            }
            mountPoints = points;
            // A missing success reads as false.
            success = json.optBoolean("success");
        } catch (JSONException e) {
            Logger.logE("Triton restore. ", e);
        }
    }

    /** Empties the model and its stored copy. */
    public synchronized void clear() {
        setSuccessData(false);
        // Needed because setSuccessData(false) alone keeps the old mount points.
        mountPoints = new ArrayList<>();
        preferences.setTritonModel(null);
    }

    /** The stream of the port in use now, or "" when none is left; fail marks that port as failed. */
    private String currentStream(boolean fail) {
        for (MountPoint point : mountPoints) {
            // Mount points without a mount, or with a code other than 200, are skipped.
            if (!point.usable()) continue;
            for (Server candidate : point.servers) {
                for (Port candidatePort : candidate.ports) {
                    // Order is mount point, server, port, as read. A port needs no failed mark, a
                    // port value and a server ip.
                    if (!candidatePort.failed && !isEmpty(candidatePort.port) && !isEmpty(candidate.ip)) {
                        // With fail false the flag stays false, so getStream never changes state.
                        candidatePort.failed = fail;
                        // Only the first transport's suffix counts; no transport or a null suffix
                        // adds nothing.
                        String suffix = point.transports.isEmpty() ? null : point.transports.get(0).mountSuffix;
                        return "http://" + candidate.ip + ":" + candidatePort.port + "/" + point.mount
                                + (suffix == null ? "" : suffix);
                    }
                }
            }
        }
        return "";
    }

    private static boolean isValidStatus(String code) {
        return STATUS_OK.equals(code);
    }

    private static boolean isEmpty(String value) {
        return value == null || value.isEmpty();
    }

    private static List<JSONObject> objects(JSONObject json, String key) {
        List<JSONObject> list = new ArrayList<>();
        JSONArray array = json.optJSONArray(key);
        // A missing array gives an empty list, and entries that are not objects are skipped.
        for (int i = 0; array != null && i < array.length(); i++) {
            JSONObject item = array.optJSONObject(i);
            if (item != null) {
                list.add(item);
            }
        }
        return list;
    }

    /**
     * Values default to "", so an unset one counts as missing to isEmpty.
     */
    private static class Port {
        String type;
        String port = "";
        boolean failed;
    }

    private static class Server {
        String ip = "";
        final List<Port> ports = new ArrayList<>();
    }

    private static class Transport {
        String name = "";
        /**
         * May stay null when read; a restored one is "" instead, which gives the same stream.
         */
        String mountSuffix;
    }

    private static class MountPoint {
        String mount = "";
        String statusCode = "";
        String statusMessage = "";
        String timeout = "";
        String sendPageUrl = "";
        String bitrate = "";
        String format = "";
        String authentication = "";
        final List<Server> servers = new ArrayList<>();
        final List<Transport> transports = new ArrayList<>();
        /** The shoutcast-v1, shoutcast-v2 and sse-sideband entries, as given. */
        List<JSONObject> metadata = new ArrayList<>();
        /**
         * Null when the reply had none; put with null then leaves the key out of toJson.
         */
        JSONObject mediaFormat;
        List<JSONObject> audio = new ArrayList<>();

        /** Needs a mount, and no status code or a 200: a mount point with any other code is not used. */
        boolean usable() {
            return !isEmpty(mount) && (isEmpty(statusCode) || isValidStatus(statusCode));
        }

        JSONObject toJson() throws JSONException {
            JSONArray serverArray = new JSONArray();
            for (Server server : servers) {
                JSONArray portArray = new JSONArray();
                for (Port port : server.ports) {
                    portArray.put(new JSONObject().put("type", port.type).put("port", port.port));
                }
                serverArray.put(new JSONObject().put("ip", server.ip).put("ports", portArray));
            }
            JSONArray transportArray = new JSONArray();
            for (Transport transport : transports) {
                transportArray.put(new JSONObject().put("name", transport.name).put("mountSuffix", transport.mountSuffix));
            }
            return new JSONObject().put("mount", mount).put("statusCode", statusCode)
                    .put("statusMessage", statusMessage).put("timeout", timeout).put("sendPageUrl", sendPageUrl)
                    .put("bitrate", bitrate).put("format", format).put("authentication", authentication)
                    .put("servers", serverArray).put("transports", transportArray)
                    .put("metadata", new JSONArray(metadata)).put("mediaFormat", mediaFormat)
                    .put("audio", new JSONArray(audio));
        }

        static MountPoint fromJson(JSONObject json) {
            MountPoint point = new MountPoint();
            // optString turns missing fields into "", the same as the defaults.
            point.mount = json.optString("mount");
            point.statusCode = json.optString("statusCode");
            point.statusMessage = json.optString("statusMessage");
            point.timeout = json.optString("timeout");
            point.sendPageUrl = json.optString("sendPageUrl");
            point.bitrate = json.optString("bitrate");
            point.format = json.optString("format");
            point.authentication = json.optString("authentication");
            for (JSONObject serverJson : objects(json, "servers")) {
                Server server = new Server();
                server.ip = serverJson.optString("ip");
                for (JSONObject portJson : objects(serverJson, "ports")) {
                    Port port = new Port();
                    port.type = portJson.optString("type");
                    port.port = portJson.optString("port");
                    server.ports.add(port);
                }
                point.servers.add(server);
            }
            for (JSONObject transportJson : objects(json, "transports")) {
                Transport transport = new Transport();
                transport.name = transportJson.optString("name");
                transport.mountSuffix = transportJson.optString("mountSuffix");
                point.transports.add(transport);
            }
            point.metadata = objects(json, "metadata");
            point.mediaFormat = json.optJSONObject("mediaFormat");
            point.audio = objects(json, "audio");
            return point;
        }
    }
}
