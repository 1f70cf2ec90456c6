/*
 * Turns a carrier reply into numbers by running a template regex. For each ParseField of that
 * template it reads a value group and a unit, taken either from a group or fixed in the field.
 * Values are scaled to bytes by the unit's first letter and stored by field type, and absent
 * figures become Float.MAX_VALUE. parseVolume works out the month's used volume from total plus
 * exceeded, or total minus remaining, when the reply does not state it. Fields are found through
 * the SmsTemplateManager instance, so nothing parses until that instance exists.
 */
package com.valvalio.android.sjbtj.nettraffic;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import unnamed.DataItem;
import unnamed.DebugLog;

/**
 * Applies a template regex (SmsTemplateManager.getRegex) to a carrier reply. The fields the regex
 * captures come from the same template. Volumes are returned in bytes.
 */
public class SmsParser {
    /**
     * One type-0 item with amount, used, remain and exceeded (Float.MAX_VALUE where the reply does
     * not say), followed by a CheckListener.SUMMARY_TYPE item with the month's figures when the
     * reply gives the total and one of the others. Null when the text does not match.
     */
    public static List<DataItem> parseVolume(String regex, String sms) {
        Map<String, Float> values = match(regex, sms);
        if (null == values) {
            return null;
        }
        float total = valueOf(values, "total");
        float used = valueOf(values, "used");
        float remain = valueOf(values, "remain");
        float exceeded = valueOf(values, "exceed");

        List<DataItem> items = new ArrayList<DataItem>();
        items.add(newItem(0, total, used, remain, exceeded));

        if (Float.MAX_VALUE != total) {
            float monthUsed = used;
            // Exceeded volume is used first: a total of 100 MB with 20 MB exceeded gives 120 MB
            // used. Otherwise a total of 100 MB with 30 MB remaining gives 70 MB used.
            if (Float.MAX_VALUE == monthUsed && Float.MAX_VALUE != exceeded) {
                monthUsed = total + exceeded;
            } else if (Float.MAX_VALUE == monthUsed && Float.MAX_VALUE != remain) {
                monthUsed = total - remain;
            }
            if (Float.MAX_VALUE != monthUsed) {
                // Without a remain figure, it is total minus used, floored at 0, so total 100 and
                // used 120 give remain 0; a missing exceeded figure counts as 0.
                items.add(newItem(TrafficChecker.CheckListener.SUMMARY_TYPE, total, monthUsed,
                        Float.MAX_VALUE != remain ? remain : Math.max(0, total - monthUsed),
                        Float.MAX_VALUE != exceeded ? exceeded : 0));
            }
        }
        return items;
    }

    /**
     * getPoint() is null when the text does not match.
     */
    public static ParseResult parsePoint(String regex, String sms) {
        ParseResult result = new ParseResult();
        Map<String, Float> values = match(regex, sms);
        if (null != values && values.containsKey("point")) {
            // The float is truncated toward zero, so a captured 12.9 becomes 12 points.
            result.setPoint(Integer.valueOf(values.get("point").intValue()));
        }
        return result;
    }

    private static DataItem newItem(int type, float amount, float used, float remain, float exceeded) {
        DataItem item = new DataItem();
        item.setType(type);
        item.setDataAmount(amount);
        item.setDataUsed(used);
        item.setDataRemain(remain);
        item.setDataExceeded(exceeded);
        return item;
    }

    private static float valueOf(Map<String, Float> values, String type) {
        Float value = values.get(type);
        return null != value ? value.floatValue() : Float.MAX_VALUE;
    }

    /**
     * Field type to value (volumes in bytes), or null when nothing was captured.
     */
    private static Map<String, Float> match(String regex, String sms) {
        // Fields are found by comparing the regex text against every loaded template, so the regex
        // must be one that getRegex returned.
        List<ParseField> fields = SmsTemplateManager.getFields(regex);
        if (null == regex || null == sms || null == fields) {
            return null;
        }
        try {
            // DOTALL lets .* cross the line breaks of multi-line replies.
            Matcher matcher = Pattern.compile(regex, Pattern.DOTALL).matcher(sms);
            if (!matcher.find()) {
                return null;
            }
            Map<String, Float> values = new HashMap<String, Float>();
            for (ParseField field : fields) {
                // A group that took no part in the match gives null, so an optional part of a
                // template just leaves that field absent.
                String text = matcher.group(field.getValueindex());
                if (null == text) {
                    continue;
                }
                // A positive measure index reads the unit from the reply itself; zero or less uses
                // the field's fixed measure.
                String measure = 0 < field.getMeasureindex()
                        ? matcher.group(field.getMeasureindex()) : field.getMeasure();
                // Thousands separators are removed before parsing, so "1,536" with a KB unit gives
                // 1536 × 1024 = 1572864 bytes.
                float value = Float.parseFloat(text.replace(",", "")) * bytesOf(measure);
                values.put(field.getType(), Float.valueOf(value));
            }
            return values.isEmpty() ? null : values;
        } catch (Exception e) {
            // A bad group index or an unparsable number discards the whole reply rather than
            // returning the fields read so far.
            DebugLog.printThrowable(e);
            return null;
        }
    }

    private static float bytesOf(String measure) {
        if (null == measure || 0 == measure.length()) {
            return 1;
        }
        // Only the first letter counts, in either case: "mb", "M" and "MByte" all give 1048576.
        // Any other unit, such as "B", leaves the value unscaled.
        switch (Character.toUpperCase(measure.charAt(0))) {
            case 'K':
                return 1024f;
            case 'M':
                return 1024f * 1024f;
            case 'G':
                return 1024f * 1024f * 1024f;
            default:
                return 1;
        }
    }
}
