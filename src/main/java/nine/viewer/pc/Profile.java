package nine.viewer.pc;

import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A saved PC. os is 0 Windows, 1 Mac, 2 Linux, -1 Nearby (a scan result not yet saved); id 0 means
 * not stored yet.
 */
public class Profile {
    public long id;
    public int os;
    public String label = "", ip = "", port = "", pass = "", username = "";

    public String getName() {
        if (!label.isEmpty())
            return label;
        return ip + ":" + (port.isEmpty() ? "5900" : port);
    }

    /**
     * The connect bundle, with every key Session, VncFragment and PcPref.SaveLastSession read. An
     * empty password falls back to the default one.
     */
    public Bundle toBundle() {
        Bundle bundle = new Bundle();
        bundle.putString("ip", ip);
        bundle.putString("port", port);
        bundle.putString("pass", pass.isEmpty() ? PcPref.DefaultPassword : pass);
        bundle.putString("label", label);
        bundle.putString("username", username);
        bundle.putInt("os", os);
        return bundle;
    }

    String toJson() throws JSONException {
        return new JSONObject().put("id", id).put("os", os).put("label", label).put("ip", ip)
                .put("port", port).put("pass", pass).put("username", username).toString();
    }

    static Profile FromJson(String json) throws JSONException {
        JSONObject o = new JSONObject(json);
        Profile pc = new Profile();
        pc.id = o.getLong("id");
        pc.os = o.getInt("os");
        pc.label = o.optString("label");
        pc.ip = o.optString("ip");
        pc.port = o.optString("port");
        pc.pass = o.optString("pass");
        pc.username = o.optString("username");
        return pc;
    }
}
