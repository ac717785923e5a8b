/*
 * Keeps persistent watch statistics, namely time per content type, per calendar day and per title,
 * plus play counts per category. All of it is loaded once in the constructor from a scoped secure
 * store and rewritten as one JSON document on each recorded sample. Episodes are folded into their
 * series, so they share one entry. The read methods sum, rank or count the in-memory maps, and
 * duration formats milliseconds for display.
 */
package com.gallatia.app;

import android.content.Context;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.json.JSONObject;

final class WatchStats { final static class Entry { String title, type, poster=""; long time, plays; Entry(String title,String type,long time){this.title=title;this.type=type;this.time=time;} }
 /**
  * days is a TreeMap keyed by ISO dates, so its first key is the oldest day, which the trimming in
  * record relies on.
  */
 final Map<String,Long> types=new LinkedHashMap<>(), days=new TreeMap<>(), categories=new LinkedHashMap<>(); final Map<String,Entry> entries=new LinkedHashMap<>(); private final Catalog catalog; private final String key;
 /**
  * A missing or malformed saved document stops loading at the failing point and is otherwise
  * ignored; the storage key carries the catalog scope, so each scope keeps separate stats.
  */
 WatchStats(Context context){catalog=new Catalog(context);key="watch-stats:"+catalog.scope();try{JSONObject root=new JSONObject(catalog.readSecure(key));read(root.optJSONObject("types"),types);read(root.optJSONObject("days"),days);read(root.optJSONObject("categories"),categories);JSONObject saved=root.optJSONObject("entries");if(saved!=null)for(Iterator<String> it=saved.keys();it.hasNext();){String id=it.next();JSONObject row=saved.getJSONObject(id);entries.put(id,new Entry(row.getString("title"),row.getString("type"),row.getLong("time")));entries.get(id).plays=row.optLong("plays");entries.get(id).poster=row.optString("poster");}}catch(Exception ignored){}}
 /**
  * Negative stored values are clamped to zero.
  */
 private static void read(JSONObject object,Map<String,Long> target){if(object!=null)for(Iterator<String> it=object.keys();it.hasNext();){String key=it.next();target.put(key,Math.max(0,object.optLong(key)));}}
 /**
  * Adds time without counting a play; the three-argument form also bumps the entry's plays and its
  * category's count by one, preferring the series category and using a fixed label when both
  * categories are empty.
  */
 void record(Catalog.Item item,long elapsed){record(item,elapsed,false);}
 // Keeps at most 366 days and 2000 entries, dropping the entry with the least watch time first.
 void record(Catalog.Item item,long elapsed,boolean countPlay){if(item==null||elapsed<=0)return;String type=item.type.equals("episode")?"series":item.type;String day=LocalDate.now().toString();types.put(type,types.getOrDefault(type,0L)+elapsed);days.put(day,days.getOrDefault(day,0L)+elapsed);String entryKey=identity(item);Entry entry=entries.get(entryKey);if(entry==null)entry=new Entry(type.equals("series")?HistorySeries.title(item):item.title,type,0);entry.time+=elapsed;entries.put(entryKey,entry);entry.poster=item.poster;if(countPlay){entry.plays++;String category=!item.seriesCategory.isEmpty()?item.seriesCategory:item.category.isEmpty()?"Diğer":item.category;categories.put(category,categories.getOrDefault(category,0L)+1);}while(days.size()>366)days.remove(days.keySet().iterator().next());if(entries.size()>2000){String smallest=null;long min=Long.MAX_VALUE;for(Map.Entry<String,Entry> value:entries.entrySet())if(value.getValue().time<min){min=value.getValue().time;smallest=value.getKey();}entries.remove(smallest);}try{JSONObject saved=new JSONObject();for(Map.Entry<String,Entry> value:entries.entrySet())saved.put(value.getKey(),new JSONObject().put("title",value.getValue().title).put("type",value.getValue().type).put("time",value.getValue().time).put("plays",value.getValue().plays).put("poster",value.getValue().poster));catalog.writeSecure(key,new JSONObject().put("types",new JSONObject(types)).put("days",new JSONObject(days)).put("categories",new JSONObject(categories)).put("entries",saved).toString());}catch(Exception ignored){}}
 long total(){long sum=0;for(long value:types.values())sum+=value;return sum;}
 /**
  * Sums the last count days including today; for example, count 7 adds today plus the six previous
  * dates, with missing days counting as zero.
  */
 long recent(int count){long sum=0;LocalDate date=LocalDate.now();for(int i=0;i<count;i++)sum+=days.getOrDefault(date.minusDays(i).toString(),0L);return sum;}
 /**
  * Orders by play count, then by watch time, and returns at most five rows as a view of the sorted
  * copy.
  */
 List<Entry> top(){List<Entry> rows=new ArrayList<>(entries.values());rows.sort((a,b)->{int byPlays=Long.compare(b.plays,a.plays);return byPlays!=0?byPlays:Long.compare(b.time,a.time);});return rows.subList(0,Math.min(5,rows.size()));}
 boolean reset(){try{catalog.writeSecure(key,"");return true;}catch(Exception error){return false;}}
 /**
  * Series keys prefer the series id, then the item's own id when the item is itself a series, then
  * the derived series title; for example, an episode with seriesId 42 gives series:42.
  */
 static String identity(Catalog.Item item){String type=item.type.equals("episode")?"series":item.type;return type+":"+(type.equals("series")?(!item.seriesId.isEmpty()?item.seriesId:item.type.equals("series")&&!item.id.isEmpty()?item.id:HistorySeries.title(item)):ItemIdentity.key(item));}
 /**
  * Keys from stats and from history go into one set, so a title present in both counts once.
  */
 int countIncludingHistory(String type,List<Catalog.Item> history){Set<String> keys=new HashSet<>();for(Map.Entry<String,Entry> value:entries.entrySet())if(value.getValue().type.equals(type))keys.add(value.getKey());for(Catalog.Item item:history)if(Library.historyType(item,type))keys.add(identity(item));return keys.size();}
 int count(String type){int result=0;for(Entry entry:entries.values())if(entry.type.equals(type))result++;return result;}
 List<Map.Entry<String,Long>> topCategories(){List<Map.Entry<String,Long>> rows=new ArrayList<>(categories.entrySet());rows.sort((a,b)->Long.compare(b.getValue(),a.getValue()));return rows.subList(0,Math.min(5,rows.size()));}
 /**
  * For example, 5400000 ms is 90 minutes and gives 1 sa 30 dk; a positive value under one minute
  * gets a special label, and zero or a negative value gives 0 dk.
  */
 static String duration(long milliseconds){long minutes=Math.max(0,milliseconds/60000);if(milliseconds>0&&minutes==0)return "1 dk’dan az";return (minutes>=60?(minutes/60)+" sa "+(minutes%60):String.valueOf(minutes))+" dk";}}
