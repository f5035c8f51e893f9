/*
 * Plain mutable model of clocks, the markets attached to them and each market's trading sessions,
 * plus factories for built-in presets. Each factory call builds fresh objects with fresh random
 * ids, and defaults assembles three preset clocks from the market factories. findPreset,
 * restorePreset and inferPreset match user clocks against these presets and add deep copies of
 * them. moveToFirst reorders a clock list in place.
 */
package cc.welbetix.xpclock;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

public final class GlobalData {
  /**
   * One named span within a market's day; start and end read as minutes after midnight, as the
   * notes' clock times show, for example the gap from 750 to 810 in set matching its note's lunch
   * from 12:30 to 13:30.
   */
  public static class Session {
    public String name;
    public int start, end;
    /**
     * Seven-bit day mask; sessions default to all seven bits set.
     */
    public int days = 0b1111111;
    public boolean enabled = true;
    public Session(String n, int s, int e) {
      name = n; start = s; end = e;
    }
  }

  public static class Market {
    /**
     * Each instance gets a new random id, so copies made by copyMarket get their own id rather
     * than the source's.
     */
    public String id = UUID.randomUUID().toString();
    public String name;
    public String zone;
    public final List<Session> sessions = new ArrayList<>();
    public String note = "";
    public String source = "";
    /**
     * Markets default to having only the low five bits of the day mask set.
     */
    public int days = 0b0011111;
    public boolean enabled = true;
    public Market(String n, String z) {
      name = n; zone = z;
    }
    /**
     * Returns this so sessions can be chained; the list keeps them in call order.
     */
    public Market session(String n, int s, int e) {
      sessions.add(new Session(n, s, e)); return this;
    }
  }

  public static class Clock {
    public String id = UUID.randomUUID().toString();
    public String presetKey = "";
    public String name, city, country;
    public double latitude, longitude;
    public String zone;
    public final List<Market> markets = new ArrayList<>();
    /**
     * Holds Market objects just like markets; copyPreset copies both lists and the
     * placesInitialized flag.
     */
    public final List<Market> places = new ArrayList<>();
    public boolean placesInitialized = false;
    public Clock(String n, String c, String co, double lat, double lon, String z) {
      name = n; city = c; country = co; latitude = lat; longitude = lon; zone = z;
    }
  }

  /**
   * This preset has a single session; the other presets list sessions in time order with no
   * overlaps, each either ending where the next starts or leaving a gap for a break.
   */
  public static Market nyse() {
    Market m = new Market("NYSE", "America/New_York")
      .session("Regular", 570, 960);
    m.note = "NYSE Tape A • Core trading; pre-opening order entry is not trading.";
    m.source = "https://www.nyse.com/trade/hours-calendars";
    return m;
  }

  public static Market nasdaq() {
    Market m = new Market("NASDAQ", "America/New_York")
      .session("Pre-market", 240, 570)
      .session("Regular", 570, 960)
      .session("After-hours", 960, 1200);
    m.note = "Conventional day-session schedule; overnight extensions not included.";
    m.source = "https://listingcenter.nasdaq.com/rulebook/nasdaq/rules/nasdaq-equity-1";
    return m;
  }

  public static Market shares() {
    Market m = new Market("China A-shares · Shanghai / Shenzhen", "Asia/Shanghai")
      .session("Opening auction", 555, 565).session("Morning session", 570, 690)
      .session("Afternoon session", 780, 897).session("Closing auction", 897, 900);
    m.note = "Shanghai / Shenzhen regular auction sessions; excludes after-hours fixed-price trading.";
    m.source = "https://english.sse.com.cn/access/stockconnect/settlement/";
    return m;
  }

  /**
   * The note's 10:15–10:30 break is the gap between the first session's end at 615 and the
   * second's start at 630.
   */
  public static Market apple() {
    Market m = new Market("Apple Futures · AP", "Asia/Shanghai")
      .session("Morning I", 540, 615).session("Morning II", 630, 690)
      .session("Afternoon session", 810, 900);
    m.note = "Zhengzhou Commodity Exchange · Break 10:15–10:30 · Day sessions";
    m.source = "https://www.czce.com.cn/cn/uploadfile/2024/03/05/20240305170625629.pdf";
    return m;
  }

  /**
   * The order is Bangkok, Xinchang, New York; inferPreset tests presets in this order and returns
   * the first match.
   */
  public static List<Clock> defaults() {
    List<Clock> clocks = new ArrayList<>();
    clocks.add(bangkok());
    Clock xinchang = new Clock("Xinchang", "Xinchang · Zhejiang", "China", 29.4998, 120.9039, "Asia/Shanghai");
    xinchang.presetKey = "xinchang"; xinchang.markets.add(shares()); xinchang.markets.add(apple()); clocks.add(xinchang);
    Clock newYork = new Clock("New York", "New York", "United States", 40.7128, -74.0060, "America/New_York");
    newYork.presetKey = "new_york"; newYork.markets.add(nyse()); newYork.markets.add(nasdaq()); clocks.add(newYork);
    return clocks;
  }

  public static Market set() {
    Market m = new Market("SET", "Asia/Bangkok")
      .session("Pre-open I", 570, 595).session("Opening window I", 595, 600).session("Morning", 600, 750)
      .session("Pre-open II", 810, 835).session("Opening window II", 835, 840).session("Afternoon", 840, 990)
      .session("Closing auction", 990, 995).session("Closing window", 995, 1000)
      .session("Off-hour reports", 1000, 1020);
    m.note = "Domestic equities. Random openings: 09:55–10:00 / 13:55–14:00; random close: 16:35–16:40. Windows indicate uncertain transitions. Off-hour reports begin at the actual random close. Lunch 12:30–13:30. No cross-border night session.";
    m.source = "https://www.set.or.th/en/market/information/trading-procedure/trading-hours";
    return m;
  }

  public static Market s50() {
    Market m = new Market("TFEX · S50", "Asia/Bangkok")
      .session("Pre-open I", 555, 585).session("Morning", 585, 750)
      .session("Pre-open II", 795, 825).session("Afternoon", 825, 1015);
    m.note = "SET50 Index Futures (S50). Pre-open is order entry, not continuous trading. Lunch 12:30–13:15; no night session. Expiring contracts stop at 16:30 on their last trading day; this weekly template does not track expiry.";
    m.source = "https://www.tfex.co.th/en/products/equity/set50-index-futures/contract-specification";
    return m;
  }

  public static Clock bangkok() {
    Clock bangkok = new Clock("Bangkok", "Bangkok", "Thailand", 13.7563, 100.5018, "Asia/Bangkok");
    bangkok.presetKey = "bangkok";
    bangkok.markets.add(set()); bangkok.markets.add(s50());
    return bangkok;
  }

  public static boolean addBangkokIfMissing(List<Clock> clocks) {
    // Matches on name or city ignoring case and without trimming, unlike findPreset; it returns
    // false when a match is found and true after appending a fresh preset at the end.
    for (Clock clock : clocks) if (clock.name.equalsIgnoreCase("Bangkok") || clock.city.equalsIgnoreCase("Bangkok")) return false;
    clocks.add(bangkok());
    return true;
  }

  /** Returns the index of an existing matching clock, or -1, without mutating the list. */
  public static int findPreset(List<Clock> clocks, Clock preset) {
    for (int i = 0; i < clocks.size(); i++) {
      Clock clock = clocks.get(i);
      // A clock matches if any one test passes: the same non-empty presetKey, a trimmed name or
      // city equal to the preset's ignoring case, or the same zone with latitude and longitude
      // each within 0.01 degrees. Example: a clock in America/New_York at 40.715, -74.0 differs by
      // 0.0022 and 0.006 from the New York preset, so it matches. Only the list's side is trimmed.
      if ((!preset.presetKey.isEmpty() && preset.presetKey.equals(clock.presetKey))
        || clock.name.trim().equalsIgnoreCase(preset.name)
        || clock.city.trim().equalsIgnoreCase(preset.city)
        || (clock.zone.equals(preset.zone)
          && Math.abs(clock.latitude - preset.latitude) < .01
          && Math.abs(clock.longitude - preset.longitude) < .01)) return i;
    }
    return -1;
  }

  /** Appends one independent copy of a default preset and returns its index. */
  public static int restorePreset(List<Clock> clocks, Clock preset) {
    // Does not check for an existing match, so callers that want at most one copy must call
    // findPreset first.
    clocks.add(copyPreset(preset)); return clocks.size() - 1;
  }

  private static Clock copyPreset(Clock preset) {
    // The constructor gives the copy a new random id; apart from the constructor fields, only
    // presetKey and placesInitialized are carried over.
    Clock copy = new Clock(preset.name, preset.city, preset.country, preset.latitude, preset.longitude, preset.zone);
    copy.presetKey = preset.presetKey; copy.placesInitialized = preset.placesInitialized;
    for (Market m : preset.markets) copy.markets.add(copyMarket(m));
    for (Market p : preset.places) copy.places.add(copyMarket(p));
    return copy;
  }

  private static Market copyMarket(Market source) {
    Market copy = new Market(source.name, source.zone);
    copy.note = source.note; copy.source = source.source; copy.days = source.days; copy.enabled = source.enabled;
    // Fresh Session objects keep later edits to the copy from reaching the source.
    for (Session session : source.sessions) {
      Session sessionCopy = new Session(session.name, session.start, session.end);
      sessionCopy.days = session.days; sessionCopy.enabled = session.enabled; copy.sessions.add(sessionCopy);
    }
    return copy;
  }

  public static String inferPreset(Clock clock) {
    // Wrapping the clock in a one-element list reuses findPreset's rules; defaults is rebuilt on
    // each call.
    for (Clock preset : defaults()) {
      if (findPreset(Collections.singletonList(clock), preset) >= 0) return preset.presetKey;
    }
    return "";
  }

  public static void moveToFirst(List<Clock> clocks, Clock selected) {
    // indexOf uses reference equality because Clock does not override equals; an index of 0 or -1
    // leaves the list unchanged.
    int index = clocks.indexOf(selected); if (index > 0) { clocks.remove(index); clocks.add(0, selected); }
  }

  /**
   * Private constructor; the class is used only through its static members.
   */
  private GlobalData() {}
}
