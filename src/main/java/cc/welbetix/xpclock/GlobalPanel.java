/*
 * Builds and runs the main screen of a world-clock view: one location ("clock") at a time, with
 * live time, solar times, a 24-hour timeline, weekly market sessions and an optional list of
 * places. build() throws away and recreates every child view from the current clock, registering
 * the views that change over time in shared lists and maps. tick() then only updates those
 * registered views, calling build() again when a shown local date rolls over. Edits go through
 * AlertDialog forms that validate input, change the shared clock list in place, then call
 * rebuild() so the list is saved before the screen is redrawn.
 */
package cc.welbetix.xpclock;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.widget.TextViewCompat;

import java.time.Duration;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class GlobalPanel extends LinearLayout {
    /**
     * ARGB colour constants used for text, icons and status states throughout the panel.
     */
    static final int BLUE=0xFF70A6F2,GREEN=0xFF8AC765,GOLD=0xFFE9B84D,PURPLE=0xFFB095D8,WHITE=0xFFEEEEEE,MUTED=0xFF9CA2AD;
    /**
     * clocks is the list loaded from GlobalStore and mutated in place by every editor; index
     * points at the shown clock, and favorite holds the id stored under the "favorite" preference.
     */
    final Activity activity; final List<GlobalData.Clock>clocks; String favorite; int index;
    /**
     * These collections are cleared and refilled by each build() and read by tick(), so they only
     * ever refer to views of the screen currently shown.
     */
    final List<GlobalTimeline.Track>tracks=new ArrayList<>(); final Map<GlobalTimeline.Track,TextView>placeStatuses=new LinkedHashMap<>(); final Map<GlobalData.Market,LocalDate>placeDates=new LinkedHashMap<>(); final List<MarketViews>marketViews=new ArrayList<>();
    /**
     * The TextViews and timeline are reassigned on each build() and refreshed by tick(); downX and
     * downY keep the ACTION_DOWN position for swipe detection.
     */
    TextView time,offset,calendar; GlobalTimeline timeline; LocalDate shownDate; float downX,downY;
    /**
     * Saves the freshly loaded list straight back, then picks the favourite's position; if no
     * clock has the saved id, index stays 0, which is also the default favourite (the first
     * clock's id).
     */
    public GlobalPanel(Activity a){super(a);activity=a;setOrientation(VERTICAL);clocks=GlobalStore.load(a);GlobalStore.save(a,clocks);favorite=a.getSharedPreferences(GlobalStore.PREF,Context.MODE_PRIVATE).getString("favorite",clocks.get(0).id);for(int i=0;i<clocks.size();i++)if(clocks.get(i).id.equals(favorite))index=i;build();}
    /**
     * dp() converts density-independent pixels to pixels with rounding, e.g. 16dp at density 2.75
     * gives 44px.
     */
    GlobalData.Clock cur(){return clocks.get(index);} int dp(float v){return Math.round(v*getResources().getDisplayMetrics().density);}
    /**
     * action() gives a text button a 48dp minimum height so it stays a comfortable touch target;
     * iconAction() tints the icon and uses the description as both content description and
     * tooltip.
     */
    LinearLayout col(){LinearLayout l=new LinearLayout(activity);l.setOrientation(VERTICAL);return l;} LinearLayout row(){LinearLayout r=new LinearLayout(activity);r.setGravity(Gravity.CENTER_VERTICAL);return r;} TextView text(String s,float sp,int c){TextView t=new TextView(activity);t.setText(s);t.setTextSize(sp);t.setTextColor(c);t.setGravity(Gravity.CENTER_VERTICAL);return t;} TextView action(String s,Runnable r){TextView t=text(s,14,BLUE);t.setGravity(Gravity.CENTER);t.setMinHeight(dp(48));t.setPadding(dp(8),0,dp(8),0);t.setOnClickListener(v->r.run());t.setContentDescription(s);return t;} ImageButton iconAction(int icon,String description,Runnable r){ImageButton b=new ImageButton(activity);b.setImageResource(icon);b.setColorFilter(BLUE);b.setBackgroundColor(Color.TRANSPARENT);b.setPadding(dp(10),dp(10),dp(10),dp(10));b.setContentDescription(description);b.setTooltipText(description);b.setOnClickListener(v->r.run());return b;}
    /**
     * weight() makes a zero-width child with weight 1, so siblings built with it share a row's
     * width equally; section() appends a padded column to the parent and returns it for filling.
     */
    LinearLayout.LayoutParams weight(int h){return new LinearLayout.LayoutParams(0,h,1);} void divider(LinearLayout p){View v=new View(activity);v.setBackgroundColor(0xFF303236);p.addView(v,new LayoutParams(MATCH_PARENT,dp(1)));} LinearLayout section(LinearLayout p){LinearLayout l=col();l.setPadding(dp(16),dp(14),dp(16),dp(14));p.addView(l,new LinearLayout.LayoutParams(MATCH_PARENT,WRAP_CONTENT));return l;}
    /**
     * rebuild() always saves before redrawing, so any edit followed by rebuild() is persisted even
     * if the build step later fails.
     */
    void persist(){GlobalStore.save(activity,clocks);} void rebuild(){persist();build();}
    /**
     * Clears every registry first so tick() never updates views from an earlier build; shownDate
     * is today's date in the clock's own zone and is later compared by tick() to detect midnight.
     */
    public void build(){removeAllViews();tracks.clear();placeStatuses.clear();placeDates.clear();marketViews.clear();GlobalData.Clock c=cur();ZoneId z=ZoneId.of(c.zone);shownDate=Instant.now().atZone(z).toLocalDate();addView(pager());LinearLayout card=col();GradientDrawable bg=new GradientDrawable();bg.setColor(0xFF161719);bg.setStroke(dp(1),0xFF35363A);bg.setCornerRadius(dp(20));card.setBackground(bg);addView(card,new LinearLayout.LayoutParams(MATCH_PARENT,WRAP_CONTENT));
        // The star moves the clock to the front of the list, makes it index 0 and stores its id as
        // the favourite before rebuilding; a long press on the name opens the location editor, and
        // the time text auto-sizes between 26 and 42sp so it stays on one line.
        LinearLayout top=section(card);LinearLayout hp=row();TextView name=text(c.name,24,WHITE);name.setTypeface(Typeface.DEFAULT,Typeface.BOLD);hp.addView(name,weight(dp(44)));name.setOnLongClickListener(v->{editClock(c);return true;});GlobalGlyph s=new GlobalGlyph(activity,"star",BLUE,c.id.equals(favorite));s.setPadding(dp(9),dp(9),dp(9),dp(9));s.setContentDescription("Set "+c.name+" as default location");s.setOnClickListener(v->{GlobalData.moveToFirst(clocks,c);index=0;favorite=c.id;activity.getSharedPreferences(GlobalStore.PREF,Context.MODE_PRIVATE).edit().putString("favorite",favorite).apply();rebuild();});hp.addView(s,new LinearLayout.LayoutParams(dp(36),dp(32)));GlobalGlyph more=new GlobalGlyph(activity,"menu",MUTED,false);more.setContentDescription("Location options");more.setOnClickListener(v->locationMenu(more));hp.addView(more,new LinearLayout.LayoutParams(dp(32),dp(28)));top.addView(hp);LinearLayout clock=row();time=text("00:00:00",42,WHITE);time.setTypeface(Typeface.create("sans-serif-light",Typeface.NORMAL));time.setSingleLine();TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(time,26,42,1,android.util.TypedValue.COMPLEX_UNIT_SP);clock.addView(time,weight(dp(65)));offset=text("UTC",17,BLUE);offset.setGravity(Gravity.END|Gravity.CENTER_VERTICAL);clock.addView(offset,new LinearLayout.LayoutParams(dp(99),dp(65)));top.addView(clock);top.addView(text(c.city+", "+c.country,14,WHITE));calendar=text("",11,MUTED);top.addView(calendar);
        // Day length is rounded to whole minutes, e.g. 45300 daylight seconds gives 755 minutes,
        // shown as "12h 35m"; only the "Golden Hour" label is coloured muted through the span, and
        // the line auto-shrinks from 12 to 9sp to fit.
        divider(card);GlobalMath.Sun sun=GlobalMath.sun(shownDate,z,c.latitude,c.longitude);LinearLayout solar=section(card);LinearLayout r1=row();r1.addView(solarCell("Sunrise",fmt(sun.rise,z),GOLD),weight(dp(42)));r1.addView(solarCell("Sunset",fmt(sun.set,z),0xFFD88450),weight(dp(42)));solar.addView(r1);LinearLayout r2=row();r2.addView(solarCell("Civil Dawn",fmt(sun.dawn,z),PURPLE),weight(dp(42)));r2.addView(solarCell("Civil Dusk",fmt(sun.dusk,z),PURPLE),weight(dp(42)));solar.addView(r2);LinearLayout len=row();len.addView(text("Day Length  ",13,MUTED),new LinearLayout.LayoutParams(WRAP_CONTENT,dp(32)));long mins=Math.round(sun.daylightSeconds/60.0);len.addView(text(String.format(Locale.US,"%dh %02dm",mins/60,mins%60),15,WHITE));solar.addView(len);TextView golden=text("Golden Hour  "+range(sun.goldenAmStart,sun.goldenAmEnd,z)+" · "+range(sun.goldenPmStart,sun.goldenPmEnd,z),12,WHITE);SpannableString ss=new SpannableString(golden.getText());ss.setSpan(new ForegroundColorSpan(MUTED),0,"Golden Hour".length(),android.text.Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);golden.setText(ss);golden.setSingleLine(true);TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(golden,9,12,1,android.util.TypedValue.COMPLEX_UNIT_SP);solar.addView(golden,new LinearLayout.LayoutParams(MATCH_PARENT,dp(36)));TextView estimate=text("Solar estimates · golden hour −4° to +6° elevation",9,MUTED);solar.addView(estimate);
        // The timeline gets 49dp plus 48dp per market, with at least two rows, so 3 markets give
        // 193dp and 0 or 1 markets give 145dp; the count includes hidden markets.
        divider(card);LinearLayout skyPanel=section(card);TextView skyHeader=text("24-HOUR TIMELINE",14,BLUE);skyHeader.setTypeface(Typeface.DEFAULT,Typeface.BOLD);skyPanel.addView(skyHeader);timeline=new GlobalTimeline(activity,c,shownDate);skyPanel.addView(timeline,new LinearLayout.LayoutParams(MATCH_PARENT,dp(49+48*Math.max(2,c.markets.size()))));
        // The drag callback receives positions in the visible-only list, so it maps the drop
        // target back to the full market list: with markets [A,B,C] all visible, dragging 0 to 2
        // removes A and inserts it at C's index 2, giving [B,C,A]. The local visible list is
        // updated too, so later drags in the same build use matching positions.
        divider(card);LinearLayout markets=col();if(c.markets.stream().noneMatch(m->m.enabled)){LinearLayout placeholder=section(markets);placeholder.addView(text("No visible markets. Use Edit to add one.",14,MUTED));}List<GlobalData.Market>visible=new ArrayList<>();for(GlobalData.Market m:c.markets)if(m.enabled)visible.add(m);GlobalAccordion marketList=new GlobalAccordion(activity,c.id+"/markets",(from,to)->{GlobalData.Market moved=visible.get(from);GlobalData.Market before=visible.get(to);int dest=c.markets.indexOf(before);c.markets.remove(moved);c.markets.add(dest,moved);visible.remove((int)from);visible.add(to,moved);persist();});markets.addView(marketList);for(GlobalData.Market m:visible)addMarket(marketList,m,z);LinearLayout marketNotice=section(markets);marketNotice.addView(text("* Weekly schedules, not live market status.\nHolidays, special hours and trading halts are not included.",10,MUTED));marketNotice.addView(text("All market bars and session times use "+c.zone+" · 00:00–24:00\nMarket source time zones are shown for reference.",10,MUTED));
        // Section order comes from GlobalSectionOrder.resolve using the saved accordion order and
        // whether places apply to this clock; any id other than "markets" builds the places
        // section. A second pager goes at the bottom, and tick() runs at once so the new views
        // show live values immediately.
        GlobalAccordion sections=new GlobalAccordion(activity,c.id+"/sections",(from,to)->{});card.addView(sections);for(String id:GlobalSectionOrder.resolve(GlobalAccordion.savedOrder(activity,c.id+"/sections"),GlobalPlaces.belongsTo(c))){if(id.equals("markets"))sections.addSection("markets","Markets",markets,iconAction(R.drawable.ic_more_horiz,"Edit markets",this::manageMarkets));else{LinearLayout places=col();addPlaces(places);sections.addSection("places","Place",places,iconAction(R.drawable.ic_more_horiz,"Edit places",this::managePlaces));}}addView(pager());tick();}
    /**
     * Builds one solar entry: a sun glyph in the given colour beside a small label and a larger
     * value.
     */
    View solarCell(String label,String value,int color){LinearLayout r=row();r.addView(new GlobalGlyph(activity,"sun",color,true),new LinearLayout.LayoutParams(dp(21),dp(23)));LinearLayout t=col();t.setPadding(dp(6),0,dp(5),0);t.addView(text(label,11,MUTED));t.addView(text(value,17,WHITE));r.addView(t,weight(WRAP_CONTENT));return r;}
    /**
     * A null instant, as the sun math may return when an event does not happen, shows as an em
     * dash instead of a time.
     */
    String fmt(Instant instant,ZoneId z){return instant==null?"—":instant.atZone(z).format(DateTimeFormatter.ofPattern("HH:mm"));}
    /**
     * Returns at once unless GlobalPlaces.belongsTo accepts the current clock. Places are ordered
     * by their saved accordion order, unknown ids going last in their stored order because
     * List.sort is stable. Each enabled place records its own local date in placeDates so tick()
     * can rebuild when it rolls over. Its status TextView is mapped to its track so tick() can set
     * open or closed from the track's spans. The hours line uses the place's own date, while
     * header and track use Bangkok time.
     */
    void addPlaces(LinearLayout p){if(!GlobalPlaces.belongsTo(cur()))return;ZoneId z=ZoneId.of("Asia/Bangkok");LocalDate today=Instant.now().atZone(z).toLocalDate();LinearLayout open=section(p);open.addView(text(today.format(DateTimeFormatter.ofPattern("EEEE, dd MMM yyyy",Locale.US))+" · Bangkok",12,MUTED));open.addView(text("Your weekly opening hours · special closures not included.",10,MUTED));List<GlobalData.Market>items=new ArrayList<>(cur().places);String key=cur().id+"/places";List<String>ids=GlobalAccordion.savedOrder(activity,key);items.sort(Comparator.comparingInt(m->ids.contains(m.id)?ids.indexOf(m.id):Integer.MAX_VALUE));GlobalAccordion placeList=new GlobalAccordion(activity,key,(from,to)->{});p.addView(placeList);if(items.stream().noneMatch(m->m.enabled)){LinearLayout placeholder=section(p);placeholder.addView(text("No visible places. Use Edit to add or show a place.",14,MUTED));}for(GlobalData.Market m:items){if(!m.enabled)continue;ZoneId mz=ZoneId.of(m.zone);LocalDate local=Instant.now().atZone(mz).toLocalDate();placeDates.put(m,local);LinearLayout body=col();body.setPadding(dp(16),0,dp(16),dp(14));body.addView(text(m.zone+" · "+GlobalPlaces.hours(m,Instant.now().atZone(mz).toLocalDate()),13,WHITE));TextView status=text("",11,MUTED);body.addView(status);body.addView(new GlobalTimeline.Axis(activity),new LinearLayout.LayoutParams(MATCH_PARENT,dp(24)));GlobalTimeline.Track t=new GlobalTimeline.Track(activity,m,today,z);tracks.add(t);placeStatuses.put(t,status);body.addView(t,new LinearLayout.LayoutParams(MATCH_PARENT,dp(28)));placeList.addItem(m.id,m.name,body);}}
    /**
     * Shows a dash if either end is missing, otherwise "HH:mm–HH:mm" in zone z.
     */
    String range(Instant a,Instant b,ZoneId z){return a==null||b==null?"—":fmt(a,z)+"–"+fmt(b,z);}
    /**
     * Choosing a template marks the clock's places as initialized and appends that template object
     * to the list before rebuilding.
     */
    void addPlace(){List<GlobalData.Market>presets=GlobalPlaces.templates();String[]names=presets.stream().map(m->m.name).toArray(String[]::new);new AlertDialog.Builder(activity).setTitle("Add Place").setItems(names,(d,w)->{cur().placesInitialized=true;cur().places.add(presets.get(w));rebuild();}).setNegativeButton("Cancel",null).show();}
    /**
     * Lists markets or places in saved accordion order, items with no saved position last. The
     * dialog is stored in a one-slot array because the row lambdas are created before the dialog
     * exists. Toggling a switch saves and rebuilds at once while the dialog stays open. Edit and
     * Delete close it, and Delete reopens it afterward so the list shows the removal.
     */
    void managePlaces(){manageItems(true);} void manageItems(boolean places){GlobalData.Clock c=cur();List<GlobalData.Market>list=places?c.places:c.markets;List<GlobalData.Market>items=new ArrayList<>(list);List<String>order=GlobalAccordion.savedOrder(activity,cur().id+(places?"/places":"/markets"));items.sort(Comparator.comparingInt(m->order.contains(m.id)?order.indexOf(m.id):Integer.MAX_VALUE));LinearLayout f=form();final AlertDialog[]ref=new AlertDialog[1];for(GlobalData.Market m:items){LinearLayout head=row();Switch show=new Switch(activity);show.setChecked(m.enabled);show.setContentDescription("Show "+m.name);show.setOnCheckedChangeListener((b,on)->{m.enabled=on;rebuild();});head.addView(show);TextView name=text(m.name,16,WHITE);name.setPadding(dp(12),dp(8),0,dp(8));head.addView(name,weight(WRAP_CONTENT));f.addView(head);LinearLayout actions=row();actions.addView(action("Edit",()->{ref[0].dismiss();editItem(m,places);}),weight(dp(48)));actions.addView(action("Delete",()->confirm("Delete "+m.name+"? The preset template will be kept.",()->{list.remove(m);rebuild();ref[0].dismiss();manageItems(places);})),weight(dp(48)));f.addView(actions);divider(f);}ref[0]=new AlertDialog.Builder(activity).setTitle(places?"Place":"Markets").setView(wrap(f)).setPositiveButton(places?"Add Place":"Add Market",(d,w)->{if(places)addPlace();else addMarket();}).setNegativeButton("Close",null).create();ref[0].show();}
    /**
     * Bit d of the mask is weekday d with Monday as bit 0, so 31 means Monday to Friday; the boxes
     * are laid out three per row, so Sunday sits alone on the third row.
     */
    CheckBox[] dayFields(LinearLayout parent,int value){CheckBox[]boxes=new CheckBox[7];String[]names={"Mon","Tue","Wed","Thu","Fri","Sat","Sun"};LinearLayout line=null;for(int d=0;d<7;d++){if(d%3==0){line=row();parent.addView(line);}boxes[d]=new CheckBox(activity);boxes[d].setText(names[d]);boxes[d].setTextColor(WHITE);boxes[d].setChecked((value&(1<<d))!=0);line.addView(boxes[d],weight(dp(48)));}return boxes;}
    /**
     * Inverse of dayFields: each checked box sets its bit, so checking only Saturday and Sunday
     * yields 96.
     */
    int dayMask(CheckBox[]boxes){int value=0;for(int d=0;d<7;d++)if(boxes[d].isChecked())value|=1<<d;return value;}
    /**
     * One editable session block; its Delete action removes it from both the field list and the
     * layout, so read() is never called for it. read() returns null and shows the message on the
     * end field whenever the name is blank, parsing throws an IllegalArgumentException, start
     * equals end, or no weekday is checked. "24:00" maps to 1440, one past the last minute of the
     * day.
     */
    class SessionFields{LinearLayout box=col();EditText name,start,end;CheckBox enabled;CheckBox[]days;SessionFields(LinearLayout list,List<SessionFields>rows,GlobalData.Session s){list.addView(box);divider(box);name=field(box,"Session name",s.name);start=field(box,"Start (HH:mm)",GlobalMath.time(s.start));end=field(box,"End (HH:mm; 24:00 allowed; earlier = next day)",GlobalMath.time(s.end));enabled=new CheckBox(activity);enabled.setText("Enable session");enabled.setTextColor(WHITE);enabled.setChecked(s.enabled);box.addView(enabled);box.addView(text("Session weekdays (within the days selected above)",12,MUTED));days=dayFields(box,s.days);box.addView(action("Delete session",()->{rows.remove(this);list.removeView(box);}));}GlobalData.Session read(){if(!validName(name))return null;try{int st=GlobalMath.parseTime(start.getText().toString().trim());String ends=end.getText().toString().trim();int en=ends.equals("24:00")?1440:GlobalMath.parseTime(ends);if(st==en)throw new IllegalArgumentException("Start and end must differ");int daysMask=dayMask(days);if(daysMask==0)throw new IllegalArgumentException("Select at least one session weekday");GlobalData.Session value=new GlobalData.Session(name.getText().toString().trim(),st,en);value.days=daysMask;value.enabled=enabled.isChecked();return value;}catch(IllegalArgumentException e){end.setError(e.getMessage());return null;}}}
    /**
     * The Save listener is attached in onShowListener, replacing the null one, so failed checks
     * return without closing the dialog. Name, zone, operating days and every session are
     * validated before anything is written, so a rejected save leaves the market untouched. A
     * successful save replaces the sessions, rebuilds, then reopens the manage dialog.
     */
    void editItem(GlobalData.Market m,boolean place){LinearLayout f=form();EditText name=field(f,place?"Place name":"Market name",m.name);AutoCompleteTextView zone=zoneField(f,m.zone);f.addView(text("Operating days (session START date)",12,MUTED));CheckBox[]dayBoxes=dayFields(f,m.days);f.addView(text("Time settings · separate sessions for breaks or different weekdays",14,BLUE));LinearLayout list=col();f.addView(list);List<SessionFields>fields=new ArrayList<>();for(GlobalData.Session s:m.sessions)fields.add(new SessionFields(list,fields,s));f.addView(action("Add session",()->fields.add(new SessionFields(list,fields,new GlobalData.Session("Open",540,1020)))));AlertDialog ref=new AlertDialog.Builder(activity).setTitle(place?"Edit Place":"Edit Market").setView(wrap(f)).setNegativeButton("Cancel",null).setPositiveButton("Save",null).create();ref.setOnShowListener(d->ref.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v->{if(!validName(name))return;String z=zone.getText().toString().trim();try{ZoneId.of(z);}catch(Exception e){zone.setError("Invalid IANA zone");return;}int days=dayMask(dayBoxes);if(days==0){toast("Select at least one operating day");return;}List<GlobalData.Session>out=new ArrayList<>();for(SessionFields p:fields){GlobalData.Session s=p.read();if(s==null)return;out.add(s);}m.name=name.getText().toString().trim();m.zone=z;m.days=days;m.sessions.clear();m.sessions.addAll(out);m.note="User-edited weekly schedule";rebuild();ref.dismiss();manageItems(place);}));ref.show();}
    /**
     * Registers the status, offset and next-session views with tick() through a MarketViews entry;
     * the market note is shown only for Asia/Bangkok markets. Each enabled session adds a row with
     * its displayed range and its own timeline track.
     */
    void addMarket(GlobalAccordion p,GlobalData.Market m,ZoneId z){LinearLayout body=col();body.setPadding(dp(16),0,dp(16),dp(14));TextView status=text("",11,GREEN);body.addView(status);TextView offset=text("",10,MUTED);body.addView(offset);TextView next=text("",11,MUTED);body.addView(next);MarketViews mv=new MarketViews(m,status,next,offset);marketViews.add(mv);if(m.zone.equals("Asia/Bangkok"))body.addView(text(m.note,10,MUTED));body.addView(new GlobalTimeline.Axis(activity),new LinearLayout.LayoutParams(MATCH_PARENT,dp(24)));for(GlobalData.Session s:m.sessions){if(!s.enabled)continue;LinearLayout r=row();r.addView(text(s.name,13,WHITE),weight(dp(28)));TextView times=text(GlobalMath.displayRange(m,s,shownDate,z),12,WHITE);times.setTypeface(Typeface.MONOSPACE);r.addView(times);body.addView(r);GlobalTimeline.Track t=new GlobalTimeline.Track(activity,m,s,shownDate,z);tracks.add(t);body.addView(t,new LinearLayout.LayoutParams(MATCH_PARENT,dp(25)));}p.addItem(m.id,m.name,body);}
    /**
     * Groups a market with the three TextViews that updateMarket() rewrites every tick.
     */
    static class MarketViews{GlobalData.Market m;TextView status,next,offset;MarketViews(GlobalData.Market m,TextView status,TextView next,TextView offset){this.m=m;this.status=status;this.next=next;this.offset=offset;}}
    /**
     * Rebuilds and returns if any place's local date, or the shown clock's date, no longer matches
     * what build() recorded, so date-based layouts never go stale. A place counts as open when any
     * span of its track contains the current instant.
     */
    public void tick(){Instant now=Instant.now();for(Map.Entry<GlobalData.Market,LocalDate>entry:placeDates.entrySet())if(!now.atZone(ZoneId.of(entry.getKey().zone)).toLocalDate().equals(entry.getValue())){build();return;}ZoneId z=ZoneId.of(cur().zone);ZonedDateTime l=now.atZone(z);if(!l.toLocalDate().equals(shownDate)){build();return;}time.setText(l.format(DateTimeFormatter.ofPattern("HH:mm:ss")));offset.setText(GlobalMath.offset(z,now));calendar.setText(l.format(DateTimeFormatter.ofPattern("EEE, dd MMM yyyy",Locale.US))+" · "+(z.getRules().isDaylightSavings(now)?"DST":"Standard time"));timeline.update(now);for(GlobalTimeline.Track t:tracks)t.update(now);for(Map.Entry<GlobalTimeline.Track,TextView>entry:placeStatuses.entrySet()){boolean open=false;for(GlobalMath.Span s:entry.getKey().spans)if(s.contains(now))open=true;entry.getValue().setText(open?"Scheduled open":"Scheduled closed");entry.getValue().setTextColor(open?GREEN:MUTED);}for(MarketViews mv:marketViews)updateMarket(mv,now);}
    /**
     * Scans occurrences starting the day before the market's local date, so a session that began
     * yesterday and runs past midnight is still found. If spans overlap, the one ending first
     * counts as current, and the next is the earliest start after now. The remaining time rounds
     * up with a 1-minute floor: 61 seconds gives 2m, 3725 seconds gives 63 minutes, shown as "1h
     * 3m". Status wording is chosen from the session name's prefix or content.
     */
    void updateMarket(MarketViews mv,Instant now){GlobalData.Market m=mv.m;ZoneId z=ZoneId.of(m.zone);LocalDate date=now.atZone(z).toLocalDate();GlobalData.Session current=null,next=null;Instant currentEnd=null,nextStart=null;for(GlobalData.Session s:m.sessions)for(GlobalMath.Span span:GlobalMath.occurrences(m,s,date.minusDays(1),10)){if(span.contains(now)&&(currentEnd==null||span.end.isBefore(currentEnd))){current=s;currentEnd=span.end;}if(span.start.isAfter(now)&&(nextStart==null||span.start.isBefore(nextStart))){nextStart=span.start;next=s;}}ZoneId display=ZoneId.of(cur().zone);mv.offset.setText("Market: "+GlobalMath.offset(z,now)+" · "+m.zone+" · Shown in "+display);mv.status.setText(current==null?"Scheduled closed*":current.name.startsWith("Pre-open")?"Pre-open*":current.name.contains("window")?"Auction window*":current.name.equals("Off-hour reports")?"Reports only*":"Scheduled open*");mv.status.setTextColor(current!=null?GREEN:MUTED);if(current!=null){long min=Math.max(1,(Duration.between(now,currentEnd).getSeconds()+59)/60);mv.next.setText(current.name+" · ends in "+(min/60>0?(min/60)+"h ":"")+(min%60)+"m");}else mv.next.setText(nextStart!=null?"Next: "+next.name+" · "+nextStart.atZone(display).format(DateTimeFormatter.ofPattern("EEE HH:mm",Locale.US)):"No enabled sessions");}
    /**
     * change() wraps around both ends: with 3 clocks, stepping back from index 0 gives (0-1+3)%3 =
     * 2; the centre indicator shows a 1-based position and opens the location list.
     */
    View pager(){LinearLayout l=row();l.setGravity(Gravity.CENTER);l.addView(arrow("‹",-1),new LinearLayout.LayoutParams(dp(64),dp(56)));TextView indicator=text((index+1)+" / "+clocks.size(),14,MUTED);indicator.setGravity(Gravity.CENTER);indicator.setContentDescription("Choose city");indicator.setOnClickListener(v->locations());l.addView(indicator,weight(dp(56)));l.addView(arrow("›",1),new LinearLayout.LayoutParams(dp(64),dp(56)));return l;}View arrow(String label,int dir){TextView t=action(label,()->change(dir));t.setTextSize(38);t.setContentDescription(dir<0?"Previous city":"Next city");return t;}void change(int dir){index=(index+dir+clocks.size())%clocks.size();build();}
    /**
     * Takes over the gesture only once the finger has moved more than 24dp sideways and at least
     * 1.5 times as far sideways as vertically, so vertical scrolling by a parent still works; it
     * then stops the parent from intercepting.
     */
    @Override public boolean onInterceptTouchEvent(MotionEvent e){if(e.getActionMasked()==MotionEvent.ACTION_DOWN){downX=e.getX();downY=e.getY();}if(e.getActionMasked()==MotionEvent.ACTION_MOVE&&Math.abs(e.getX()-downX)>dp(24)&&Math.abs(e.getX()-downX)>Math.abs(e.getY()-downY)*1.5){getParent().requestDisallowInterceptTouchEvent(true);return true;}return false;}
    /**
     * Only a horizontal travel over 45dp switches clocks: moving left goes to the next clock,
     * right to the previous. Every event is consumed, the parent may intercept again on release,
     * and performClick() keeps accessibility click handling.
     */
    @Override public boolean onTouchEvent(MotionEvent e){if(e.getActionMasked()==MotionEvent.ACTION_UP){if(Math.abs(e.getX()-downX)>dp(45))change(e.getX()<downX?1:-1);getParent().requestDisallowInterceptTouchEvent(false);performClick();}return true;}
    /**
     * Consumes the click after the base handling so the custom touch handling is treated as
     * handled.
     */
    @Override public boolean performClick(){super.performClick();return true;}
    /**
     * Menu entries are matched by their title text. Duplicate appends a copy and selects it; Move
     * earlier swaps with the previous clock and keeps it selected. Delete is refused for the last
     * clock, and afterward index is clamped, e.g. deleting index 2 of 3 leaves index 1.
     */
    void locationMenu(View anchor){PopupMenu p=new PopupMenu(activity,anchor);for(String s:new String[]{"Locations / Add","Edit location","Duplicate","Move earlier","Delete"})p.getMenu().add(s);p.setOnMenuItemClickListener(item->{switch(item.getTitle().toString()){case"Locations / Add":locations();break;case"Edit location":editClock(cur());break;case"Duplicate":GlobalData.Clock c=GlobalStore.copy(cur());c.name+=" Copy";clocks.add(c);index=clocks.size()-1;rebuild();break;case"Move earlier":if(index>0){Collections.swap(clocks,index,index-1);index--;rebuild();}break;case"Delete":if(clocks.size()==1)toast("Keep at least one location");else confirm("Delete "+cur().name+"?",()->{clocks.remove(index);index=Math.min(index,clocks.size()-1);rebuild();});break;}return true;});p.show();}
    /**
     * The scroll area is sized for 52dp per entry plus 22dp, capped at 240dp, so 3 clocks get
     * 178dp while 5 would need 282dp and get 240dp; choosing an entry switches without saving,
     * since the clock list itself is unchanged.
     */
    void locations(){LinearLayout l=col();LinearLayout list=form();AlertDialog ref=new AlertDialog.Builder(activity).setTitle("Locations").setView(l).create();for(int i=0;i<clocks.size();i++){int target=i;TextView city=action(clocks.get(i).name,()->{ref.dismiss();index=target;build();});city.setGravity(Gravity.START|Gravity.CENTER_VERTICAL);city.setTextColor(WHITE);city.setTextSize(18);list.addView(city,new LinearLayout.LayoutParams(MATCH_PARENT,dp(52)));}l.addView(wrap(list),new LinearLayout.LayoutParams(MATCH_PARENT,Math.min(dp(240),dp(clocks.size()*52+22))));divider(l);l.addView(action("Add New",()->{ref.dismiss();editClock(null);}),new LinearLayout.LayoutParams(MATCH_PARENT,dp(52)));l.addView(action("Add Presets",()->{ref.dismiss();presetLocations();}),new LinearLayout.LayoutParams(MATCH_PARENT,dp(52)));l.addView(action("Close",ref::dismiss),new LinearLayout.LayoutParams(MATCH_PARENT,dp(52)));ref.show();}
    /**
     * restorePreset returns the position to show, which becomes the current index before the list
     * is saved and redrawn.
     */
    void presetLocations(){List<GlobalData.Clock>presets=GlobalData.defaults();String[]names=presets.stream().map(c->c.name).toArray(String[]::new);new AlertDialog.Builder(activity).setTitle("ADD Presets").setItems(names,(d,w)->{index=GlobalData.restorePreset(clocks,presets.get(w));rebuild();toast("Preset added");}).setNegativeButton("CLOSE",null).show();}
    /**
     * Adds a muted label above a single-line input prefilled with value and returns the input for
     * later reading.
     */
    EditText field(LinearLayout p,String label,String value){p.addView(text(label,12,MUTED));EditText e=new EditText(activity);e.setText(value);e.setTextColor(WHITE);e.setTextSize(16);e.setSingleLine(true);p.addView(e,new LinearLayout.LayoutParams(MATCH_PARENT,dp(50)));return e;}
    /**
     * Suggests every zone id the Java runtime knows, sorted, from the first typed character; the
     * text can still be anything, so callers check it with ZoneId.of before use.
     */
    AutoCompleteTextView zoneField(LinearLayout p,String value){p.addView(text("IANA time zone (independent of coordinates)",12,MUTED));AutoCompleteTextView a=new AutoCompleteTextView(activity);List<String>zones=new ArrayList<>(ZoneId.getAvailableZoneIds());Collections.sort(zones);a.setAdapter(new ArrayAdapter<>(activity,android.R.layout.simple_dropdown_item_1line,zones));a.setThreshold(1);a.setText(value);a.setTextColor(WHITE);a.setTextSize(14);a.setSingleLine(true);p.addView(a,new LinearLayout.LayoutParams(MATCH_PARENT,dp(52)));return a;}
    /**
     * Wraps a form so long dialogs can scroll on small screens.
     */
    ScrollView wrap(View v){ScrollView s=new ScrollView(activity);s.setVerticalScrollBarEnabled(false);s.addView(v);return s;}
    /**
     * validName() accepts any text that is non-empty after trimming and otherwise marks the field
     * "Required".
     */
    LinearLayout form(){LinearLayout f=col();f.setPadding(dp(20),dp(6),dp(20),dp(16));return f;} boolean validName(EditText e){if(!e.getText().toString().trim().isEmpty())return true;e.setError("Required");return false;}
    /**
     * A null old means adding a new location, with Asia/Shanghai prefilled as its zone.
     * Coordinates must parse as finite numbers within ±90 latitude and ±180 longitude; any failure
     * marks the latitude field. The zone must be accepted by ZoneId.of. The same Clock object is
     * edited in place, and a new clock is appended and selected before rebuild() saves the list.
     */
    void editClock(GlobalData.Clock old){LinearLayout f=form();EditText name=field(f,"Display name",old==null?"":old.name),city=field(f,"City / county",old==null?"":old.city),country=field(f,"Country",old==null?"":old.country),lat=field(f,"Latitude (−90…90)",old==null?"":String.valueOf(old.latitude)),lon=field(f,"Longitude (−180…180)",old==null?"":String.valueOf(old.longitude));lat.setInputType(android.text.InputType.TYPE_CLASS_NUMBER|android.text.InputType.TYPE_NUMBER_FLAG_DECIMAL|android.text.InputType.TYPE_NUMBER_FLAG_SIGNED);lon.setInputType(android.text.InputType.TYPE_CLASS_NUMBER|android.text.InputType.TYPE_NUMBER_FLAG_DECIMAL|android.text.InputType.TYPE_NUMBER_FLAG_SIGNED);AutoCompleteTextView zone=zoneField(f,old==null?"Asia/Shanghai":old.zone);f.addView(text("Coordinates approximate the town centre. Solar times are estimates, not terrain-adjusted observations.",11,MUTED));AlertDialog ref=new AlertDialog.Builder(activity).setTitle(old==null?"Add location":"Edit location").setView(wrap(f)).setNegativeButton("Cancel",null).setPositiveButton("Save",null).create();ref.setOnShowListener(d->ref.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v->{if(!validName(name)||!validName(city)||!validName(country))return;double la,lo;try{la=Double.parseDouble(lat.getText().toString());lo=Double.parseDouble(lon.getText().toString());if(!Double.isFinite(la)||!Double.isFinite(lo)||Math.abs(la)>90||Math.abs(lo)>180)throw new Exception();}catch(Exception e){lat.setError("Enter valid latitude and longitude");return;}String z=zone.getText().toString().trim();try{ZoneId.of(z);}catch(Exception e){zone.setError("Choose a valid IANA zone");return;}GlobalData.Clock c=old==null?new GlobalData.Clock("","","",la,lo,z):old;c.name=name.getText().toString().trim();c.city=city.getText().toString().trim();c.country=country.getText().toString().trim();c.latitude=la;c.longitude=lo;c.zone=z;if(old==null){clocks.add(c);index=clocks.size()-1;}rebuild();ref.dismiss();}));ref.show();}
    /**
     * The picked position selects a preset builder; the last choice makes a custom market in the
     * current clock's zone with one session from 540 to 1020 minutes (09:00–17:00), then opens its
     * editor right away.
     */
    void manageMarkets(){manageItems(false);}void addMarket(){String[]names={"NYSE","NASDAQ","China A-shares · Shanghai / Shenzhen","Apple Futures · AP","SET","TFEX · S50","Custom market"};new AlertDialog.Builder(activity).setTitle("Add market").setItems(names,(d,w)->{GlobalData.Market m=w==0?GlobalData.nyse():w==1?GlobalData.nasdaq():w==2?GlobalData.shares():w==3?GlobalData.apple():w==4?GlobalData.set():w==5?GlobalData.s50():new GlobalData.Market("Custom",cur().zone).session("Regular",540,1020);cur().markets.add(m);rebuild();if(w==6)editItem(m,false);}).show();}
    /**
     * The confirmation runs its action only from the positive "Delete" button; Cancel does
     * nothing.
     */
    void confirm(String msg,Runnable r){new AlertDialog.Builder(activity).setMessage(msg).setNegativeButton("Cancel",null).setPositiveButton("Delete",(d,w)->r.run()).show();}void toast(String s){Toast.makeText(activity,s,Toast.LENGTH_SHORT).show();}
}
