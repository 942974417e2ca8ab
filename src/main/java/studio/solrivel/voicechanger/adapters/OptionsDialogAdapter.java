/*
 * Supplies the icon-and-text rows of an options dialog, with the rows chosen by the type passed to
 * the constructor. Type 0 ends up as import audio, text to speech, use current sound and delete
 * current sound, while type 1 holds just the first two. Type 2 lists save, share and the three
 * ringtone options. Type 3 lists share, the ringtones, rename and delete recording, and any other
 * type leaves the list empty.
 */
package studio.solrivel.voicechanger.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import studio.solrivel.voicechanger.R;

public class OptionsDialogAdapter extends BaseAdapter {

    private final LayoutInflater mInflater;
    private final List<Item> mItems = new ArrayList<>();
    private Context context;

    public OptionsDialogAdapter(Context context, int type) {
        mInflater = LayoutInflater.from(context);
        this.context = context;
        addItems(type);
    }

    private void addItems(int type) {
        switch (type) {
            case 0:
                mItems.add(new Item(R.drawable.ic_history_white_24dp, R.string.use_current_sound));
                mItems.add(new Item(R.drawable.ic_delete_white_24dp, R.string.delete_current_sound));
                // falls through to prepend the import options
            case 1:
                // Inserting at index 0 twice reverses the order, so import audio ends up first and
                // text to speech second, ahead of any rows added by case 0.
                mItems.add(0, new Item(R.drawable.ic_text_fields_white_24dp, R.string.text_to_speech));
                mItems.add(0, new Item(R.drawable.ic_library_music_white_24dp, R.string.import_audio));
                break;
            case 2:
                mItems.add(new Item(R.drawable.ic_save_white_24dp, R.string.save));
                mItems.add(new Item(R.drawable.ic_share_white_24dp, R.string.share));
                mItems.add(new Item(R.drawable.ic_phone_in_talk_white_24dp, R.string.set_as_phone_ringtone));
                mItems.add(new Item(R.drawable.ic_notifications_active_white_24dp, R.string.set_as_notification_ringtone));
                mItems.add(new Item(R.drawable.ic_alarm_white_24dp, R.string.set_as_alarm_ringtone));
                break;
            case 3:
                mItems.add(new Item(R.drawable.ic_share_white_24dp, R.string.share));
                mItems.add(new Item(R.drawable.ic_phone_in_talk_white_24dp, R.string.set_as_phone_ringtone));
                mItems.add(new Item(R.drawable.ic_notifications_active_white_24dp, R.string.set_as_notification_ringtone));
                mItems.add(new Item(R.drawable.ic_alarm_white_24dp, R.string.set_as_alarm_ringtone));
                mItems.add(new Item(R.drawable.ic_edit_white_24dp, R.string.rename));
                mItems.add(new Item(R.drawable.ic_delete_white_24dp, R.string.delete_recording));
                break;
        }
    }

    @Override
    public int getCount() {
        return mItems.size();
    }

    @Override
    public Item getItem(int i) {
        return mItems.get(i);
    }

    @Override
    public long getItemId(int i) {
        // The icon resource id serves as the row id; each list built above uses distinct icons, so
        // ids stay unique within one dialog.
        return mItems.get(i).itemIcon;
    }

    @Override
    public View getView(int i, View convertView, ViewGroup parent) {
        // Recycled rows are reused, but both the icon and the text are overwritten, so nothing
        // carries over from the previous row.
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.dialog_options_item, parent, false);
        }
        Item item = getItem(i);
        ImageView itemIcon = convertView.findViewById(R.id.option_icon);
        TextView itemText = convertView.findViewById(R.id.option_text);
        itemIcon.setImageResource(item.itemIcon);
        itemText.setText(item.itemText);
        return convertView;
    }

    /**
     * Pairs a drawable resource id with a string resource id for one row.
     */
    private static class Item {
        int itemIcon;
        int itemText;

        Item(int icon, int text) {
            itemIcon = icon;
            itemText = text;
        }
    }
}
