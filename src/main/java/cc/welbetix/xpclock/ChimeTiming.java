/*
 * Computes when chimes may sound from an interval, a daily window in minutes and a weekday mask,
 * in a given zone. Bit 0 of the mask is Monday and bit 6 is Sunday. A window whose end minute is
 * not after its start ends on the next day, so equal minutes give a 24-hour window.
 */
package cc.welbetix.xpclock;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.List;

/**
 * Pure timing rules, independent from AlarmManager.
 */
public final class ChimeTiming {
    public static boolean active(int startMinute,int endMinute,int weekdays,ZonedDateTime local){
        if(startMinute<0||startMinute>=1440||endMinute<0||endMinute>=1440)return false;
        // Yesterday is checked too, because an overnight window that started then may still be
        // open; both ends are inclusive.
        for(int offset=-1;offset<=0;offset++){
            LocalDate date=local.toLocalDate().plusDays(offset);
            // The weekday bit is taken from the day the window starts.
            if((weekdays&(1<<(date.getDayOfWeek().getValue()-1)))==0)continue;
            ZonedDateTime start=date.atTime(startMinute/60,startMinute%60).atZone(local.getZone());
            LocalDate finishDate=endMinute<=startMinute?date.plusDays(1):date;
            ZonedDateTime end=finishDate.atTime(endMinute/60,endMinute%60).atZone(local.getZone());
            if(!local.isBefore(start)&&!local.isAfter(end))return true;
        }
        return false;
    }

    public static long next(int intervalSeconds,int startMinute,int endMinute,int weekdays,boolean aligned,long anchorMillis,ZonedDateTime after){
        // Invalid minutes, an interval of 0 or more than a day, or an empty mask give -1.
        if(intervalSeconds<=0||intervalSeconds>86400||startMinute<0||startMinute>=1440||endMinute<0||endMinute>=1440||(weekdays&0x7F)==0)
            return -1;
        long afterMillis=after.toInstant().toEpochMilli();
        long periodMillis=intervalSeconds*1000L;
        long best=Long.MAX_VALUE;
        ZoneId zone=after.getZone();
        LocalDate today=after.toLocalDate();
        // Covers windows starting from yesterday, since an overnight one may still be open,
        // through eight days ahead, so every enabled weekday is reached.
        for(int offset=-1;offset<=8;offset++){
            LocalDate startDate=today.plusDays(offset);
            if((weekdays&(1<<(startDate.getDayOfWeek().getValue()-1)))==0)continue;
            LocalDate endDate=endMinute<=startMinute?startDate.plusDays(1):startDate;
            long windowStart=startDate.atTime(startMinute/60,startMinute%60).atZone(zone).toInstant().toEpochMilli();
            long windowEnd=endDate.atTime(endMinute/60,endMinute%60).atZone(zone).toInstant().toEpochMilli();
            // A window that is already over, or that starts at or after the best candidate, cannot
            // improve it.
            if(windowEnd<=afterMillis||windowStart>=best)continue;
            if(!aligned){
                long searchFrom=Math.max(afterMillis+1,windowStart);
                // Picks the smallest tick k, at least 1, with anchor + k·period at or after
                // searchFrom. Anchor 0, period 60,000 and searchFrom 60,000 give k=1, so 60,000.
                // Only this first tick is tried in each window.
                long ticks=Math.floorDiv(searchFrom-anchorMillis-1,periodMillis)+1;
                if(ticks<1)ticks=1;
                long candidate=anchorMillis+ticks*periodMillis;
                if(candidate>=windowStart&&candidate<=windowEnd)best=Math.min(best,candidate);
                continue;
            }
            for(LocalDate day=startDate;!day.isAfter(endDate);day=day.plusDays(1)){
                if(day.isBefore(today))continue;
                // The lower bound is the current time of day on today, raised to the window start
                // on the window's first day.
                int secondOfDay=day.equals(today)?after.toLocalTime().toSecondOfDay():0;
                if(day.equals(startDate))secondOfDay=Math.max(secondOfDay,startMinute*60);
                // Start at the clock position at or before the lower bound; candidates that are not yet due are skipped below.
                int seconds=(secondOfDay/intervalSeconds)*intervalSeconds;
                // Steps follow a grid from local midnight. With 900 s and now at 08:07:30, seconds
                // starts at 28,800 (08:00); that is not after now, so 08:15 is taken.
                while(seconds<86400){
                    LocalDateTime wallClock=day.atStartOfDay().plusSeconds(seconds);
                    List<ZoneOffset> offsets=zone.getRules().getValidOffsets(wallClock);
                    // Wall times inside a daylight-saving gap do not exist and are stepped over.
                    if(offsets.isEmpty()){ seconds+=intervalSeconds; continue; }
                    long candidate=wallClock.toInstant(offsets.get(0)).toEpochMilli();
                    // Later candidates on this day only grow, so the scan stops past the window
                    // end or the best found so far.
                    if(candidate>windowEnd||candidate>=best)break;
                    if(candidate>afterMillis&&candidate>=windowStart){ best=candidate; break; }
                    seconds+=intervalSeconds;
                }
            }
        }
        return best==Long.MAX_VALUE?-1:best;
    }
    private ChimeTiming(){}
}
