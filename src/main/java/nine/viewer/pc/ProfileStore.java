package nine.viewer.pc;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Keeps the saved PCs in a SharedPreferences file, one JSON entry per id, and fills
 * ProfileAdapter's list from it.
 */
public class ProfileStore {
    private final SharedPreferences pref;
    private final ProfileAdapter adapter;

    public ProfileStore(Context context, ProfileAdapter adapter) {
        pref = context.getSharedPreferences("profiles", Context.MODE_PRIVATE);
        this.adapter = adapter;
    }

    /**
     * Replaces the list with the stored PCs in the order they were first saved.
     */
    public void load() {
        List<Profile> list = new ArrayList<>();
        for (Object json : pref.getAll().values()) {
            try {
                list.add(Profile.FromJson((String) json));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        Collections.sort(list, new Comparator<Profile>() {
            @Override
            public int compare(Profile a, Profile b) {
                return Long.compare(a.id, b.id);
            }
        });
        adapter.pcList.clear();
        adapter.pcList.addAll(list);
        adapter.notifyDataSetChanged();
    }

    /**
     * Stores a new or edited PC. A PC whose ip and port match another one replaces that one
     * instead of making a twin; a nearby PC becomes a saved one.
     */
    public void save(Profile pc) {
        int index = pc.id != 0 ? adapter.duplicated(pc.id) : -1;
        if (index < 0)
            index = adapter.duplicated(pc.ip, pc.port);
        if (index >= 0) {
            if (pc.id == 0)
                pc.id = adapter.pcList.get(index).id;
            adapter.pcList.set(index, pc);
        } else {
            adapter.pcList.add(pc);
        }
        if (pc.id == 0)
            pc.id = System.currentTimeMillis();
        try {
            pref.edit().putString(String.valueOf(pc.id), pc.toJson()).apply();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        adapter.notifyDataSetChanged();
    }

    public void delete(Profile pc) {
        pref.edit().remove(String.valueOf(pc.id)).apply();
        adapter.remove(pc.id);
    }

    /**
     * Lists a host that answered a scan as a Nearby PC, unless one with its ip and port is listed.
     */
    public void addNearby(String ip, int port) {
        if (adapter.duplicated(ip, String.valueOf(port)) >= 0)
            return;
        Profile pc = new Profile();
        pc.os = -1;
        pc.label = "Nearby " + ip;
        pc.ip = ip;
        pc.port = String.valueOf(port);
        adapter.pcList.add(pc);
        adapter.notifyDataSetChanged();
    }
}
