/*
 * Renders each AlarmSettings in a list as a row showing the time, label, seven day markers and an
 * enable switch. Each row is colored bright when the alarm is enabled and dim when it is not. The
 * context must be an AlarmListActivity, because the switch, a tap and a long press on a row pass
 * the alarm's id, kept as a Long tag, to its setAlarmEnabled, openAlarmDetails and confirmDelete.
 * A null list is shown as empty. Toggling the switch also writes the new state into the shared
 * list object and recolors the row in place without a refresh.
 */
package com.mireno.toan.crazyalarm;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.support.v7.widget.SwitchCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.TextView;

import java.util.List;

public class AlarmListAdapter extends BaseAdapter {

    private Context context;
    /**
     * May be null; getCount then reports 0, so getView is never asked for a row.
     */
    private List<AlarmSettings> alarms;
    private void setDimColor (TextView textView) {
        textView.setTextColor(Color.parseColor("#555555"));
    }
    private void setTextColorInt (TextView textView, int color) {
        textView.setTextColor(color);
    }
    /**
     * Picks a day marker's color from two flags. An enabled alarm shows repeat days white and
     * other days gray, and a disabled alarm shows them light and dark gray; for example, dayset
     * true with allset false gives #B7B7B7.
     */
    public void applyDayColor(TextView textView, boolean dayset, boolean allset) {
        int color;
        if (allset) {
            if (dayset)
                color = Color.WHITE;
            else
                color =  Color.GRAY;
        } else {
            if (dayset) //daySet
                color = Color.parseColor("#B7B7B7");
            else
                color = Color.parseColor("#555555");
        }
        textView.setTextColor(color);
    }

    public AlarmListAdapter(Context context, List<AlarmSettings> alarms)
    {
        this.context = context;
        this.alarms = alarms;
    }

    /**
     * Only swaps the reference; the list redraws only after the caller calls notifyDataSetChanged.
     */
    public void setAlarms(List<AlarmSettings> alarms) {
        this.alarms = alarms;
    }

    @Override
    public int getCount() {
        return alarms != null ? alarms.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        return alarms != null ? alarms.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        // The database row id doubles as the adapter's item id.
        return alarms != null ? alarms.get(position).id : 0;
    }


    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(context.LAYOUT_INFLATER_SERVICE);
        // A new row view is inflated on each call, and convertView is not reused.
        final View view = inflater.inflate(R.layout.alarm_list_item, parent, false);

        final AlarmSettings alarm = (AlarmSettings) getItem(position);
        final boolean enabled = alarm.enabled;

        final TextView timeText = (TextView) view.findViewById(R.id.alarm_item_time);
        // %02d pads each value to two digits, so 7:05 shows as "07 : 05".
        timeText.setText(String.format("%02d : %02d", alarm.hour, alarm.minute));

        final TextView nameText = (TextView) view.findViewById(R.id.alarm_item_name);
        nameText.setText(alarm.label);
        if (alarm.enabled) {
            setTextColorInt(timeText, Color.WHITE);
            setTextColorInt(nameText, Color.WHITE);
        } else {
            setDimColor(nameText);
            setDimColor(timeText);
        }
        // Day markers are indexed from 0 for Sunday to 6 for Saturday, the same order as the
        // stored days string.
        applyDayColor((TextView) view.findViewById(R.id.alarm_item_sunday), alarm.isRepeatDay(0), enabled);
        applyDayColor((TextView) view.findViewById(R.id.alarm_item_monday), alarm.isRepeatDay(1), enabled);
        applyDayColor((TextView) view.findViewById(R.id.alarm_item_tuesday), alarm.isRepeatDay(2), enabled);
        applyDayColor((TextView) view.findViewById(R.id.alarm_item_wednesday), alarm.isRepeatDay(3), enabled);
        applyDayColor((TextView) view.findViewById(R.id.alarm_item_thursday), alarm.isRepeatDay(4), enabled);
        applyDayColor((TextView) view.findViewById(R.id.alarm_item_friday), alarm.isRepeatDay(5), enabled);
        applyDayColor((TextView) view.findViewById(R.id.alarm_item_saturday), alarm.isRepeatDay(6), enabled);

        SwitchCompat toggle;

        toggle = (SwitchCompat)view.findViewById(R.id.alarm_item_toggle);
        toggle.setChecked(alarm.enabled);
        // The id is autoboxed to Long, the type the listener casts the tag back to.
        toggle.setTag(alarm.id);

        //change switch color
        int blue = Color.parseColor("#C8E2B1");
        int mycolor = Color.WHITE;
        int gray = Color.GRAY;
        int colorTextState = Color.DKGRAY;
        ColorStateList thumbState = new ColorStateList(new int[][]{new int[]{android.R.attr.state_checked}, new int[] {} }, new int[]{ mycolor, colorTextState });
        ColorStateList trackState = new ColorStateList( new int[][]{new int[]{android.R.attr.state_checked}, new int[] {}, }, new int[]{ blue, gray });
        toggle.setTrackTintList(trackState);
        toggle.setThumbTintList(thumbState);
        // The listener is attached after setChecked, so setting the initial state does not call
        // setAlarmEnabled.
        toggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                ((AlarmListActivity) context).setAlarmEnabled((Long) buttonView.getTag(), isChecked);
                // The list holds this same object, so later getView calls match the switch without
                // a reload from the database.
                alarm.enabled = isChecked;
                alarms.set(position, alarm);
                if (isChecked) {
                    setTextColorInt(timeText, Color.WHITE);
                    setTextColorInt(nameText, Color.WHITE);
                } else {
                    setDimColor(nameText);
                    setDimColor(timeText);
                }
                applyDayColor((TextView) view.findViewById(R.id.alarm_item_sunday), alarm.isRepeatDay(0), isChecked);
                applyDayColor((TextView) view.findViewById(R.id.alarm_item_monday), alarm.isRepeatDay(1), isChecked);
                applyDayColor((TextView) view.findViewById(R.id.alarm_item_tuesday), alarm.isRepeatDay(2), isChecked);
                applyDayColor((TextView) view.findViewById(R.id.alarm_item_wednesday), alarm.isRepeatDay(3), isChecked);
                applyDayColor((TextView) view.findViewById(R.id.alarm_item_thursday), alarm.isRepeatDay(4), isChecked);
                applyDayColor((TextView) view.findViewById(R.id.alarm_item_friday), alarm.isRepeatDay(5), isChecked);
                applyDayColor((TextView) view.findViewById(R.id.alarm_item_saturday), alarm.isRepeatDay(6), isChecked);
            }
        });

        // The click handlers read the id from the view tag rather than capturing the position.
        view.setTag(alarm.id);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((AlarmListActivity) context).openAlarmDetails((Long) view.getTag());
            }
        });

        view.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                ((AlarmListActivity) context).confirmDelete((Long) view.getTag());
                // Returning true consumes the long press, so no normal click follows it.
                return true;
            }
        });

        return view;
    }
}
