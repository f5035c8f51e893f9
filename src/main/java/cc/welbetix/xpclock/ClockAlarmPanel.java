/*
 * Shows the stored clock alarms as cards, or an inline editor for one alarm, by swapping the
 * panel's child views. Every change (a card's switch, Delete, Save) loads a fresh list from
 * ClockAlarmStore, changes the alarm with the matching id, lets ClockAlarmScheduler.schedule arm
 * or disarm it, and passes the list to commit. commit saves, broadcasts CHANGED and closes the
 * editor, which rebuilds the list. While editor is set, refresh does nothing. statuses links each
 * card's status line to its alarm so tick can rewrite it, and it is cleared whenever the content
 * is rebuilt.
 */
package cc.welbetix.xpclock;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.provider.Settings;
import android.text.InputType;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.google.android.material.card.MaterialCardView;

import java.time.DayOfWeek;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.format.TextStyle;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

/**
 * The Alarm tab: a card per stored alarm, or the editor for one alarm. The editor is built inside
 * the panel instead of a dialog, so Back closes it (MainActivity asks editing() first).
 */
final class ClockAlarmPanel extends LinearLayout {
    /**
     * The editor card while the editor is shown, otherwise null. refresh() returns early while it
     * is set, so closeEditor() must clear it before rebuilding.
     */
    final MainActivity activity; View editor;
    /** The next-ring line of each card, rewritten by tick(). */
    final Map<TextView,ClockAlarm> statuses=new LinkedHashMap<>();
    /**
     * editor is still null here, so refresh() draws the list straight away.
     */
    ClockAlarmPanel(MainActivity activity){super(activity);this.activity=activity;setOrientation(VERTICAL);refresh();}
    boolean editing(){return editor!=null;}
    /**
     * The preview is stopped first, so a chime started with the editor's Preview button stops on
     * Cancel, Save or Back. editor is cleared before refresh(), which would otherwise return
     * without rebuilding.
     */
    void closeEditor(){stopPreview();editor=null;refresh();}
    void stopPreview(){activity.stopChimePreview();}
    /**
     * Each status is recomputed from the ClockAlarm captured when its card was built. The store is
     * not reloaded, so only the countdown moves between ticks, and new nextAt or status values
     * appear after the next refresh().
     */
    void tick(){for(Map.Entry<TextView,ClockAlarm> entry:statuses.entrySet())entry.getKey().setText(status(entry.getValue()));}
    /**
     * Rebuilds the list from the store. An open editor is left alone, so a broadcast or a resume
     * does not throw away what is being typed; closing the editor refreshes.
     */
    void refresh(){if(editor!=null)return;removeAllViews();statuses.clear();if(!ClockAlarmScheduler.ready(activity))addView(activity.primary("Allow alarms & reminders",v->activity.startActivity(new Intent(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM,Uri.parse("package:"+activity.getPackageName())))));LinearLayout top=new LinearLayout(activity);top.setGravity(Gravity.END);Button add=activity.iconButton(R.drawable.ic_action_add,"Add alarm",MainActivity.AMBER);add.setOnClickListener(v->edit(null));top.addView(add,activity.squareButtonParams());addView(top);ArrayList<ClockAlarm> alarms=ClockAlarmStore.load(activity);for(ClockAlarm alarm:alarms)addView(card(alarm),activity.lp(MATCH_PARENT,WRAP_CONTENT,0,8));if(alarms.isEmpty())addView(activity.empty("No alarms yet\n\nAdd one to get started."));tick();}
    /**
     * The switch works on a fresh load found by id, like the timer cards. Either way the snooze and
     * the last status are cleared, and the scheduler arms or disarms the alarm.
     */
    MaterialCardView card(ClockAlarm alarm){MaterialCardView c=activity.card();LinearLayout box=activity.box();LinearLayout head=new LinearLayout(activity);head.setGravity(Gravity.CENTER_VERTICAL);head.addView(activity.t(time(alarm),40,alarm.enabled?MainActivity.TEXT:MainActivity.MUTED,true),new LinearLayout.LayoutParams(0,WRAP_CONTENT,1));if(!alarm.audible&&!alarm.vibrate){SpannableStringBuilder mute=new SpannableStringBuilder();appendMuteBadge(mute);TextView badge=activity.t("",13,MainActivity.MUTED,true);badge.setText(mute);head.addView(badge);}Switch on=new Switch(activity);on.setChecked(alarm.enabled);on.setContentDescription(alarm.name+" alarm");on.setOnCheckedChangeListener((v,checked)->{ArrayList<ClockAlarm>alarms=ClockAlarmStore.load(activity);ClockAlarm target=ClockAlarmStore.find(alarms,alarm.id);if(target!=null){target.enabled=checked;target.snoozeAt=0;target.snoozeElapsed=0;target.status="";ClockAlarmScheduler.schedule(activity,target);}commit(alarms);});head.addView(on);box.addView(head);box.addView(activity.t(alarm.name,20,MainActivity.ACCENT,true));box.addView(activity.t(days(alarm)+" · "+zoneLabel(alarm),13,MainActivity.MUTED,false));TextView status=activity.t("",14,alarm.enabled?MainActivity.AMBER:MainActivity.MUTED,false);statuses.put(status,alarm);box.addView(status);String soundName=AlarmSounds.name(alarm.sound);SpannableStringBuilder soundLabel=new SpannableStringBuilder(soundName);if(alarm.audible)appendAlertBadge(soundLabel,"S",Color.rgb(21,101,192));if(alarm.vibrate)appendAlertBadge(soundLabel,"V",Color.rgb(198,40,40));TextView soundText=activity.t("",13,MainActivity.MUTED,false);soundText.setText(soundLabel);soundText.setContentDescription(soundName+(alarm.audible?" · Sound":"")+(alarm.vibrate?" · Vibration":""));LinearLayout details=new LinearLayout(activity);details.setOrientation(VERTICAL);details.addView(soundText);details.addView(activity.t("Alert duration: "+AlertDuration.label(alarm.alertMinutes),14,MainActivity.MUTED,false));LinearLayout actions=new LinearLayout(activity);actions.setGravity(Gravity.END);actions.addView(activity.disclosure(details,activity.expandedAlarms,alarm.id),activity.squareButtonParams());Button edit=activity.iconButton(R.drawable.ic_action_edit,"Edit",MainActivity.ACCENT),delete=activity.iconButton(R.drawable.ic_action_delete,"Delete",MainActivity.RED);edit.setOnClickListener(v->edit(alarm));delete.setOnClickListener(v->delete(alarm));actions.addView(edit,activity.squareButtonParams());actions.addView(delete,activity.squareButtonParams());box.addView(actions);box.addView(details);c.addView(box);return c;}
    /**
     * Ringing first, then a pending snooze, then the next ring with a countdown, in the alarm's
     * zone. Otherwise the stored status, such as "Dismissed" or "Not ready: …".
     */
    String status(ClockAlarm alarm){long now=System.currentTimeMillis();ZoneId zone=ClockAlarmScheduler.zone(alarm);DateTimeFormatter format=DateTimeFormatter.ofPattern("EEE d MMM HH:mm",Locale.US);if(alarm.active)return "Ringing";if(alarm.snoozeAt>now)return "Snoozed until "+Instant.ofEpochMilli(alarm.snoozeAt).atZone(zone).format(format);if(alarm.enabled&&alarm.nextAt>now)return "Next: "+Instant.ofEpochMilli(alarm.nextAt).atZone(zone).format(format)+" · in "+TimerService.format(alarm.nextAt-now);return !alarm.status.isEmpty()?alarm.status:alarm.enabled?"Not scheduled":"Off";}
    /**
     * Bit 0 is Monday. No days means a one-time alarm on its date.
     */
    String days(ClockAlarm alarm){if(alarm.days==0)return "Once · "+alarm.date;if(alarm.days==127)return "Every day";StringBuilder out=new StringBuilder();for(int i=0;i<7;i++)if((alarm.days&1<<i)!=0)out.append(out.length()==0?"":" ").append(DayOfWeek.of(i+1).getDisplayName(TextStyle.SHORT,Locale.US));return out.toString();}
    /**
     * Before removal the alarm is switched off and its snooze cleared, so schedule() cancels any
     * PendingIntent armed for this id and arms nothing. If the id is no longer in the fresh load,
     * the list is still saved unchanged and the panel closes back to the list.
     */
    void delete(ClockAlarm alarm){new AlertDialog.Builder(activity).setTitle("Delete alarm?").setMessage(alarm.name).setNegativeButton("Cancel",null).setPositiveButton("Delete",(d,w)->{ArrayList<ClockAlarm>alarms=ClockAlarmStore.load(activity);ClockAlarm target=ClockAlarmStore.find(alarms,alarm.id);if(target!=null){target.enabled=false;target.snoozeAt=0;target.snoozeElapsed=0;ClockAlarmScheduler.schedule(activity,target);alarms.remove(target);}commit(alarms);}).show();}
    /**
     * The save comes before the CHANGED broadcast, so receivers that reload the store, such as the
     * ringing screen, see the new list. A card's switch also ends here, and closeEditor() then
     * rebuilds the cards from the store even though no editor was open.
     */
    void commit(ArrayList<ClockAlarm> alarms){ClockAlarmStore.save(activity,alarms);ClockAlarmScheduler.changed(activity);closeEditor();}
    void label(LinearLayout box,String text){box.addView(activity.t(text,13,MainActivity.MUTED,true),activity.lp(MATCH_PARENT,activity.dp(28),0,8));}
    /**
     * A new alarm starts at 07:00 on weekdays. With no active day selected it rings once, on the
     * chosen date (tomorrow by default). In device mode the current device zone is stored, since
     * the store needs a valid zone. Saving switches the alarm on and clears any snooze and status.
     * If the edited alarm was deleted meanwhile, the editor just closes.
     */
    void edit(ClockAlarm old){ClockAlarm alarm=old==null?new ClockAlarm():old;if(old==null){alarm.name="Alarm";alarm.hour=7;alarm.days=31;}removeAllViews();statuses.clear();MaterialCardView c=activity.card();LinearLayout box=activity.box();box.addView(activity.t(old==null?"New alarm":"Edit alarm",22,MainActivity.ACCENT,true));label(box,"Name");EditText name=new EditText(activity);name.setHint("Alarm name");name.setText(alarm.name);name.setTextColor(MainActivity.TEXT);name.setHintTextColor(MainActivity.MUTED);name.setSingleLine(true);box.addView(name);
        // The pickers are built with maxima 23 and 59 and start at the alarm's time. Save reads
        // getValue() back into hour and minute.
        LinearLayout clock=new LinearLayout(activity);NumberPicker hour=activity.timerPicker(23),minute=activity.timerPicker(59);hour.setValue(alarm.hour);minute.setValue(alarm.minute);clock.addView(activity.timerLabeled("HOUR",hour),new LinearLayout.LayoutParams(0,WRAP_CONTENT,1));clock.addView(activity.timerLabeled("MIN",minute),new LinearLayout.LayoutParams(0,WRAP_CONTENT,1));box.addView(clock);
        // The buttons run Sunday first, but values maps each one to its bit: Sunday is bit 6,
        // Monday bit 0. mask is a one-element array so the listeners can change it, and Save
        // stores mask[0]. A new alarm has days 31 (bits 0–4), so M through F start checked.
        // Turning Sunday on gives 31|64 = 95.
        label(box,"Active days");LinearLayout week=new LinearLayout(activity);String[] labels={"S","M","T","W","T","F","S"};int[] values={6,0,1,2,3,4,5};int[] mask={alarm.days};for(int i=0;i<7;i++){int bit=1<<values[i];ToggleButton day=new ToggleButton(activity);day.setTextOn(labels[i]);day.setTextOff(labels[i]);day.setText(labels[i]);day.setTextSize(13);day.setContentDescription(DayOfWeek.of(values[i]+1).getDisplayName(TextStyle.FULL,Locale.US));day.setChecked((mask[0]&bit)!=0);activity.styleDayButton(day,day.isChecked());day.setOnCheckedChangeListener((button,checked)->{mask[0]=checked?mask[0]|bit:mask[0]&~bit;activity.styleDayButton(day,checked);});week.addView(day,new LinearLayout.LayoutParams(0,activity.dp(48),1));}box.addView(week);
        // date is a one-element array for the same reason. An empty date becomes tomorrow in the
        // device zone. DatePickerDialog months count from 0, so the month goes in as
        // getMonthValue()-1 and comes back as month+1. The date is kept while days are selected,
        // but Save stores it only when mask[0] is 0.
        box.addView(activity.t("With no day selected, the alarm rings once on this date.",13,MainActivity.MUTED,false));String[] date={alarm.date.isEmpty()?LocalDate.now().plusDays(1).toString():alarm.date};Button dateButton=activity.small("Date  "+date[0]);dateButton.setOnClickListener(v->{LocalDate shown=LocalDate.parse(date[0]);new DatePickerDialog(activity,(picker,year,month,dayOfMonth)->{date[0]=LocalDate.of(year,month+1,dayOfMonth).toString();dateButton.setText("Date  "+date[0]);},shown.getYear(),shown.getMonthValue()-1,shown.getDayOfMonth()).show();});box.addView(dateButton,new LinearLayout.LayoutParams(MATCH_PARENT,activity.dp(56)));
        // The field shows the stored zone only for a fixed alarm. Otherwise it is pre-filled with
        // the device zone, so turning Fixed on starts from it. Suggestions are the sorted IANA ids
        // and appear after one typed character. Hiding the field does not clear it; Save ignores
        // its text while the switch is off.
        label(box,"Time zone");Switch fixed=new Switch(activity);fixed.setText("Fixed time zone");fixed.setTextColor(MainActivity.TEXT);fixed.setChecked(alarm.fixed);box.addView(fixed,new LinearLayout.LayoutParams(MATCH_PARENT,activity.dp(52)));AutoCompleteTextView zone=new AutoCompleteTextView(activity);List<String> zones=new ArrayList<>(ZoneId.getAvailableZoneIds());Collections.sort(zones);zone.setAdapter(new ArrayAdapter<>(activity,android.R.layout.simple_dropdown_item_1line,zones));zone.setThreshold(1);zone.setHint("IANA time zone");zone.setText(alarm.fixed?alarm.zone:ZoneId.systemDefault().getId());zone.setTextColor(MainActivity.TEXT);zone.setSingleLine(true);zone.setVisibility(alarm.fixed?View.VISIBLE:View.GONE);fixed.setOnCheckedChangeListener((button,checked)->zone.setVisibility(checked?View.VISIBLE:View.GONE));box.addView(zone);
        // The spinner lists NAMES, and Save stores KEYS at the same position. If no key matches
        // the stored sound, the spinner keeps its first item. Preview plays the sound currently
        // selected, not the saved one.
        label(box,"Alert");AlertOptions alert=new AlertOptions(activity,alarm.audible,alarm.vibrate);box.addView(alert);Spinner sound=new Spinner(activity);sound.setAdapter(new ArrayAdapter<>(activity,android.R.layout.simple_spinner_dropdown_item,AlarmSounds.NAMES));for(int i=0;i<AlarmSounds.KEYS.length;i++)if(AlarmSounds.KEYS[i].equals(alarm.sound))sound.setSelection(i);LinearLayout soundRow=new LinearLayout(activity);soundRow.setGravity(Gravity.CENTER_VERTICAL);soundRow.addView(sound,new LinearLayout.LayoutParams(0,activity.dp(52),1));Button preview=activity.small("Preview");preview.setOnClickListener(v->activity.togglePreview(preview,AlarmSounds.uri(activity,AlarmSounds.KEYS[sound.getSelectedItemPosition()]).toString()));soundRow.addView(preview,new LinearLayout.LayoutParams(activity.dp(100),activity.dp(52)));box.addView(soundRow);
        // A spinner position indexes AlertDuration.MINUTES on Save. AlertDuration.index turns the
        // stored minutes back into a position.
        label(box,"Alert duration");Spinner ringing=new Spinner(activity);ringing.setAdapter(new ArrayAdapter<>(activity,android.R.layout.simple_spinner_dropdown_item,AlertDuration.LABELS));ringing.setSelection(AlertDuration.index(alarm.alertMinutes));box.addView(ringing);alert.bindDuration(ringing);
        // Only digits can be typed. A value of 0 keeps the ringing screen from offering Snooze for
        // this alarm.
        label(box,"Snooze minutes (0 is off)");EditText snooze=new EditText(activity);snooze.setInputType(InputType.TYPE_CLASS_NUMBER);snooze.setText(String.valueOf(alarm.snoozeMinutes));snooze.setTextColor(MainActivity.TEXT);box.addView(snooze);
        // Save checks the trimmed name first, then the zone: a fixed zone must parse with
        // ZoneId.of, so text such as "Mars/Base" is rejected. The device zone always parses. A new
        // alarm gets a random UUID and is appended. An edited one is found by id in a fresh load,
        // so changes made to other alarms meanwhile are kept. date is cleared when any day is set,
        // so next() uses the weekday search. schedule() fills nextAt before commit saves. editor
        // is set before the card is added, so refresh() leaves it alone.
        LinearLayout buttons=new LinearLayout(activity);Button cancel=activity.small("Cancel");cancel.setOnClickListener(v->closeEditor());buttons.addView(cancel,new LinearLayout.LayoutParams(0,activity.dp(56),1));buttons.addView(activity.primary("Save alarm",v->{String title=name.getText().toString().trim();if(title.isEmpty()){name.setError("Enter a name");return;}String zoneId=fixed.isChecked()?zone.getText().toString().trim():ZoneId.systemDefault().getId();try{ZoneId.of(zoneId);}catch(Exception e){zone.setError("Choose a valid IANA zone");return;}ArrayList<ClockAlarm>alarms=ClockAlarmStore.load(activity);ClockAlarm target=old==null?alarm:ClockAlarmStore.find(alarms,old.id);if(target==null){closeEditor();return;}if(old==null){target.id=UUID.randomUUID().toString();alarms.add(target);}target.name=title;target.zone=zoneId;target.fixed=fixed.isChecked();target.hour=hour.getValue();target.minute=minute.getValue();target.days=mask[0];target.date=mask[0]==0?date[0]:"";target.sound=AlarmSounds.KEYS[sound.getSelectedItemPosition()];target.audible=alert.sound();target.vibrate=alert.vibrate();target.alertMinutes=AlertDuration.MINUTES[ringing.getSelectedItemPosition()];target.snoozeMinutes=activity.number(snooze);target.enabled=true;target.snoozeAt=0;target.snoozeElapsed=0;target.status="";ClockAlarmScheduler.schedule(activity,target);commit(alarms);}),new LinearLayout.LayoutParams(0,activity.dp(56),1));box.addView(buttons,activity.lp(MATCH_PARENT,WRAP_CONTENT,0,12));c.addView(box);editor=c;addView(c);activity.contentScroll.scrollTo(0,0);}
    /**
     * Zero-padded 24-hour time: hour 7, minute 5 gives "07:05". Locale.US keeps the digits ASCII.
     */
    static String time(ClockAlarm alarm){return String.format(Locale.US,"%02d:%02d",alarm.hour,alarm.minute);}
    /**
     * A device-time alarm shows the zone at call time rather than its stored zone, matching
     * ClockAlarmScheduler.zone, which rings it in the device's current zone.
     */
    static String zoneLabel(ClockAlarm alarm){return alarm.fixed?alarm.zone:"Device time ("+ZoneId.systemDefault().getId()+")";}
    /** Shown when an alarm, timer or preset has neither sound nor vibration. */
    static void appendMuteBadge(SpannableStringBuilder text){badge(text,"Muted",Color.rgb(48,53,61),MainActivity.MUTED);}
    /** "S" (sound) and "V" (vibration), in the colours AlertOptions uses for them. */
    static void appendAlertBadge(SpannableStringBuilder text,String label,int color){badge(text,label,color,Color.WHITE);}
    /**
     * A space separates the badge from any text before it; the label is padded with a space on
     * each side inside the coloured background.
     */
    static void badge(SpannableStringBuilder text,String label,int background,int color){if(text.length()>0)text.append(' ');int start=text.length();text.append(' ').append(label).append(' ');text.setSpan(new BackgroundColorSpan(background),start,text.length(),Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);text.setSpan(new ForegroundColorSpan(color),start,text.length(),Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);}
}
