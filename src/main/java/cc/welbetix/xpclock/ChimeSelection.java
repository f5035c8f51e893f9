/*
 * Builds on ChimeTiming with occurrence keys, stepping through successive times, and clock labels
 * sized to the interval.
 */
package cc.welbetix.xpclock;

import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.function.LongFunction;
import java.util.function.LongUnaryOperator;

final class ChimeSelection {
    static String key(boolean aligned,long anchor,int seconds,long at){
        // Interval keys are tick indices rounded from the offset: 119,600 ms after the anchor at
        // 60 s gives i:2.
        return aligned?"a:"+at:"i:"+Math.round((at-anchor)/(seconds*1000.0));
    }

    static List<Long> upcoming(long now,int count,LongUnaryOperator next){
        List<Long> values=new ArrayList<>();
        while(values.size()<count){
            long value=next.applyAsLong(now);
            // A time that does not advance, including -1, ends the list early.
            if(value<=now) break;
            values.add(value); now=value;
        }
        return values;
    }

    static long nextAllowed(long now,LongUnaryOperator scheduled,LongFunction<String> keyFor,Set<String> skipped){
        // Each rejected candidate uses up one skipped key, so skipped.size()+1 tries find a free
        // time when candidates have distinct keys; otherwise the result is -1.
        for(int i=0;i<=skipped.size();i++){
            long value=scheduled.applyAsLong(now);
            if(value<=now) return -1;
            if(!skipped.contains(keyFor.apply(value))) return value;
            now=value;
        }
        return -1;
    }

    static String label(int seconds,ZonedDateTime time){
        // 3600 s gives 14, 900 s gives 14:15 and 90 s gives 14:15:30.
        String pattern=seconds%3600==0?"HH":seconds%60==0?"HH:mm":"HH:mm:ss";
        return time.format(DateTimeFormatter.ofPattern(pattern,Locale.US));
    }
    private ChimeSelection(){}
}
