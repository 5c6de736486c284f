/*
 * Feeds a list view from an in-memory list of Profile entries, building each row with the profile
 * name, an OS line and an edit button. The edit button carries its Profile as a tag, so one shared
 * click listener can tell which row was tapped. The lookup helpers find an index by id or by
 * address and port, reading an empty port as 5900.
 */
package nine.viewer.pc;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import nine.material.Utils;
import nine.viewer.R;
import nine.viewer.manager.VncFragment;

public class ProfileAdapter extends BaseAdapter {

    Context mContext;
    /**
     * Created empty here; this class only reads it and removes from it.
     */
    List<Profile> pcList;
    View.OnClickListener btnEditListener;

    public ProfileAdapter(Context context, View.OnClickListener listener) {
        mContext = context;
        btnEditListener = listener;

        pcList = new ArrayList<>();
    }

    @Override
    public int getCount() {
        return pcList.size();
    }

    @Override
    public Profile getItem(int i) {
        return pcList.get(i);
    }

    @Override
    public long getItemId(int i) {
        // The id is the row position, not Profile.id, so it must not be passed to remove or to
        // duplicated(long).
        return i;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;

        // Recycled rows are reused and only inflated when the list has none to give.
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = inflater.inflate(R.layout.adapter_item, parent, false);
        }

        Profile pc = pcList.get(position);

        String osName = VncFragment.GetOSName(pc.os);
        // An empty port is read as 5900 before comparing, the same rule duplicated(String, String)
        // applies.
        String port = (pc.port == null || pc.port.isEmpty()) ? "5900" : pc.port;
        if (VncFragment.SamePC(pc.ip, port)) {
            // mark a profile that points at this device
            osName += " \uD83D\uDD0C";
        }

        TextView txtLabel = (TextView) view.findViewById(R.id.txtLabel);
        txtLabel.setText(pc.getName());

        TextView txtInfo = (TextView) view.findViewById(R.id.txtInfo);
        txtInfo.setText(osName);

        ImageView btnEdit = (ImageView) view.findViewById(R.id.btnEdit);
        // The tag must be set on every bind because a recycled row may still carry an earlier
        // profile.
        btnEdit.setTag(pc);
        btnEdit.setOnClickListener(btnEditListener);

        int icon = Utils.Resource.IsDarkTheme(mContext) ? R.color.LightIcon : R.color.DarkIcon;
        btnEdit.setColorFilter(Utils.Resource.GetColor(mContext, icon));

        return view;
    }

    /**
     * Returns the index of the first profile with this id, or -1 when none has it.
     */
    public int duplicated(long id) {
        for (int i = 0; i < pcList.size(); ++i) {
            Profile item = pcList.get(i);
            if (item.id == id)
                return i;
        }
        return -1;
    }

    public int duplicated(String ip, String port) {
        if (port == null || port.isEmpty())
            port = "5900";

        for (int i = 0; i < pcList.size(); ++i) {
            Profile item = pcList.get(i);
            String itemPort = (item.port == null || item.port.isEmpty()) ? "5900" : item.port;
            if (item.ip.equals(ip) && itemPort.equals(port))
                return i;
        }
        return -1;
    }

    public void remove(long id) {
        for (Profile item : pcList) {
            if (item.id == id) {
                pcList.remove(item);
                notifyDataSetChanged();
                // Stopping right after the removal ends the for-each before the changed list can
                // throw a ConcurrentModificationException, and only the first match is removed.
                break;
            }
        }
    }
}
