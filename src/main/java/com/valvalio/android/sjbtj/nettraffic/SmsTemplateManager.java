/*
 * Loads the assets template file into a TemplateFile with Gson once per process and answers
 * lookups from it. Commands are grouped by area, band and type. The four public lookups walk the
 * first matching group and each takes one column, so their lists and maps line up by command text.
 * Templates are keyed by id, and getFields searches them by regex text through the static
 * instance. A missing or broken file is logged and replaced by an empty TemplateFile, so every
 * lookup then returns empty results or null instead of throwing.
 */
package com.valvalio.android.sjbtj.nettraffic;

import android.content.Context;

import com.google.gson.Gson;

import java.io.InputStreamReader;
import java.io.Reader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import unnamed.DebugLog;

/**
 * SMS query templates, read once from the shipped assets file. Per area (operator code + province
 * code), band and type (TrafficChecker.TYPE_VOLUME, TYPE_POINT) the file lists the commands, their
 * target numbers, template ids and valid-value keys; per template id, the regex and the fields its
 * groups capture (ParseField: type, valueIndex, measureIndex).
 */
public class SmsTemplateManager {
    private static final String TEMPLATES_FILE = "sms_templates.json";
    private static SmsTemplateManager instance = null;

    private TemplateFile templateFile;

    private SmsTemplateManager(Context context) {
        Reader reader = null;
        try {
            // Naming UTF-8 makes the file decode the same way whatever the device's default
            // charset is.
            reader = new InputStreamReader(context.getAssets().open(TEMPLATES_FILE), "UTF-8");
            templateFile = new Gson().fromJson(reader, TemplateFile.class);
        } catch (Exception e) {
            DebugLog.printThrowable(e);
        } finally {
            try {
                if (null != reader) {
                    reader.close();
                }
            } catch (Exception e) {
                DebugLog.printThrowable(e);
            }
        }
        // fromJson returns null for empty input, so this fallback covers that case as well as any
        // exception.
        if (null == templateFile) {
            templateFile = new TemplateFile();
        }
    }

    public static synchronized SmsTemplateManager getInstance(Context context) {
        if (null == instance) {
            instance = new SmsTemplateManager(context);
        }
        return instance;
    }

    /**
     * Query texts to send. An area with no entry gives empty lists and maps.
     */
    public List<String> getSmsCommand(String areaCode, String band, int type) {
        List<String> result = new ArrayList<String>();
        for (CommandItem item : getItems(areaCode, band, type)) {
            result.add(item.command);
        }
        return result;
    }

    /**
     * Service numbers, parallel to getSmsCommand.
     */
    public List<String> getTargetNumber(String areaCode, String band, int type) {
        List<String> result = new ArrayList<String>();
        for (CommandItem item : getItems(areaCode, band, type)) {
            result.add(item.number);
        }
        return result;
    }

    /**
     * Command text to template id.
     */
    public Map<String, String> getSmsTemplates(String areaCode, String band, int type) {
        Map<String, String> result = new HashMap<String, String>();
        for (CommandItem item : getItems(areaCode, band, type)) {
            // When a group holds duplicate command texts, the last one's template wins.
            result.put(item.command, item.template);
        }
        return result;
    }

    /**
     * Command text to the key of the value its reply carries.
     */
    public Map<String, String> getValidValues(String areaCode, String band, int type) {
        Map<String, String> result = new HashMap<String, String>();
        for (CommandItem item : getItems(areaCode, band, type)) {
            result.put(item.command, item.valid);
        }
        return result;
    }

    public String getRegex(String templateId) {
        // A null id, a file without templates, or an unknown id all give null, which SmsParser
        // treats as no match.
        Template template = null != templateId && null != templateFile.templates
                ? templateFile.templates.get(templateId) : null;
        return null != template ? template.regex : null;
    }

    /**
     * The fields the given template regex captures, or null when no loaded template has it.
     */
    static List<ParseField> getFields(String regex) {
        // Uses the static instance with no context, so it returns null until getInstance has run
        // once.
        SmsTemplateManager manager = instance;
        if (null == manager || null == regex || null == manager.templateFile.templates) {
            return null;
        }
        // Linear search by regex text; if two templates share the same regex, the first one
        // iterated supplies the fields.
        for (Template template : manager.templateFile.templates.values()) {
            if (regex.equals(template.regex)) {
                return template.fields;
            }
        }
        return null;
    }

    private List<CommandItem> getItems(String areaCode, String band, int type) {
        if (null != templateFile.commands) {
            for (AreaCommands area : templateFile.commands) {
                // The first group that matches type, area and band exactly wins, and groups with
                // null fields are skipped instead of failing.
                if (area.type == type && null != area.items
                        && null != area.area && area.area.equals(areaCode)
                        && null != area.band && area.band.equals(band)) {
                    return area.items;
                }
            }
        }
        // An unmatched lookup returns a new empty list, never null, so the public methods can loop
        // over it directly.
        return new ArrayList<CommandItem>();
    }

    /**
     * Gson fills these fields by name from the JSON keys, so renaming a field leaves it null when
     * the file loads.
     */
    private static class TemplateFile {
        List<AreaCommands> commands;
        Map<String, Template> templates;
    }

    private static class AreaCommands {
        String area;
        String band;
        int type;
        List<CommandItem> items;
    }

    private static class CommandItem {
        String command;
        String number;
        String template;
        String valid;
    }

    private static class Template {
        String regex;
        List<ParseField> fields;
    }
}
