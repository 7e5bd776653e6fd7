/*
 * Describes one input field of a booking form and supplies the lists of fields the form shows. The
 * factory either builds two fixed lists from string resources, keeping each in a static slot after
 * the first load, or turns a server JSON array into fields sorted by display order. Each field
 * keeps its limits and a typeInfo JSON string. The label, placeholder and description getters look
 * up the current default locale in that JSON, cache the result per locale and fall back to the
 * stored text when nothing is found. The two enums map integer and string codes to layout and
 * input kinds, with FULL and TEXT as fallbacks.
 */
package app.booking;

import kotlin.text.StringsKt;
import android.content.Context;
import com.talratia.NCIApp;
import com.talratia.R;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;
import kotlin.collections.CollectionsKt;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class FormField {
    public static final FormFieldFactory companion = new FormFieldFactory(null);
    /**
     * Static caches shared by every caller and filled by the first loadPrimaryFields or
     * loadSecondaryFields call; setting one back to null through its setter makes the next load
     * rebuild it from resources.
     */
    private static List primaryFields = null;
    private static List secondaryFields = null;
    private final DisplayType displayType;
    private final String label;
    /**
     * Length limits are null when the server JSON leaves them out, while the built-in lists pass
     * numbers directly, including -1 for the label field.
     */
    private final Integer maxLength;
    /**
     * Value bounds are kept as strings, for example "1" and "5" for the customer count, and are
     * null when not given.
     */
    private final String maxValue;
    private final Integer minLength;
    private final String minValue;
    private final String name;
    private final String placeholder;
    private final boolean required;
    private final FieldType type;
    /**
     * Raw JSON text holding per-language entries and the extra keys c, o, k and small; it is
     * parsed again on each use and never stored parsed.
     */
    private final String typeInfo;
    // Per-locale cache of the values looked up in typeInfo
    private final Map<String, Map<String, Object>> localizedStrings;

    /**
     * Exposed as FormField.companion; both load methods read string resources through the
     * application context, so that context must be available when they run.
     */
    public static final class FormFieldFactory {
        private FormFieldFactory() {
        }

        public FormFieldFactory(DefaultConstructorMarker marker) {
            this();
        }

        /**
         * Builds the name and phone list only when the slot is empty; later calls return the same
         * list, so the resource strings stay as they were read on the first call.
         */
        public final List<FormField> loadPrimaryFields() {
            if (FormField.primaryFields == null) {
                Context context = NCIApp.Companion.getContext();
                FormField[] fields = new FormField[2];
                DisplayType displayType = DisplayType.FULL;
                String nameLabel = context.getString(R.string.FIRST_AND_LAST_NAME);
                Intrinsics.checkNotNullExpressionValue(nameLabel, "getString(...)");
                // Required name of 1 to 35 characters, with French and Spanish label and hint
                // entries in typeInfo.
                fields[0] = new FormField(displayType, nameLabel, 35, null, 1, null, "name", context.getString(R.string.ENTER_YOUR_NAME), true, FieldType.NAME, "{\"fr\":{\"h\":\"Prénom, Nom de famille\",\"l\":\"Nom\"},\"es\":{\"h\":\"Nombre, Apellido\",\"l\":\"Nombre\"}}");
                String phoneLabel = context.getString(R.string.PHONE);
                Intrinsics.checkNotNullExpressionValue(phoneLabel, "getString(...)");
                // Optional phone of 7 to 10 characters; the placeholder is a fixed mask rather
                // than a resource string.
                fields[1] = new FormField(displayType, phoneLabel, 10, null, 7, null, "phone", "(###) ###-####", false, FieldType.PHONE, "{\"fr\":{\"l\":\"Téléphone\"},\"es\":{\"l\":\"Teléfono\"}}");
                FormField.primaryFields = CollectionsKt.listOf(fields);
            }
            return FormField.primaryFields;
        }

        /**
         * Each element must hold displayOrder, name, displayType and formField, or the getters
         * throw JSONException. The TreeMap sorts by displayOrder, so elements with orders 3 and 1
         * come back as [order 1, order 3]. Two elements with the same order keep only the later
         * one, so the list can be shorter than the array.
         */
        public final List<FormField> parseFields(JSONArray array) throws JSONException {
            Intrinsics.checkNotNullParameter(array, "array");
            // Sorted by display order
            TreeMap treeMap = new TreeMap();
            int length = array.length();
            for (int i = 0; i < length; i++) {
                JSONObject fieldJson = array.getJSONObject(i);
                treeMap.put(fieldJson.getInt("displayOrder"), parseField(fieldJson));
            }
            // A new list on each call; parsed fields never go into the static slots.
            return new ArrayList(treeMap.values());
        }

        /**
         * Same build-once caching as loadPrimaryFields, returning early when the slot is already
         * filled.
         */
        public final List<FormField> loadSecondaryFields() {
            if (FormField.secondaryFields != null) {
                return FormField.secondaryFields;
            }
            Context context = NCIApp.Companion.getContext();
            FormField[] fields = new FormField[5];
            DisplayType displayType = DisplayType.FULL;
            String infoLabel = context.getString(R.string.CHECK_INFO_MESSAGE);
            Intrinsics.checkNotNullExpressionValue(infoLabel, "getString(...)");
            // LABEL type that shows only text; its lengths of -1 are stored as given.
            fields[0] = new FormField(displayType, infoLabel, -1, null, -1, null, "label", null, false, FieldType.LABEL, "{\"fr\":{\"l\":\"Votre nom sera ajouté à la liste d'attente et à l'écran de l'accueil pour le point de service que vous avez sélectionné.\"},\"es\":{\"l\":\"Su nombre se añadirá a la lista de espera y a nuestro monitor de recepción para la clínica que seleccionó.\"}}");
            DisplayType halfDisplayType = DisplayType.HALF;
            String firstNameLabel = context.getString(R.string.FIRST_NAME);
            Intrinsics.checkNotNullExpressionValue(firstNameLabel, "getString(...)");
            fields[1] = new FormField(halfDisplayType, firstNameLabel, 35, null, 1, null, "name", null, true, FieldType.NAME, "{\"fr\":{\"l\":\"Prénom\"},\"es\":{\"l\":\"Nombre\"}}");
            String lastNameLabel = context.getString(R.string.LAST_NAME_INITIAL);
            Intrinsics.checkNotNullExpressionValue(lastNameLabel, "getString(...)");
            // Exactly one character, since minLength and maxLength are both 1.
            fields[2] = new FormField(halfDisplayType, lastNameLabel, 1, null, 1, null, "lastName", null, true, FieldType.NAME, "{\"fr\":{\"l\":\"Initiale du nom de famille\"},\"es\":{\"l\":\"Inicial de Apellido\"}}");
            String customersLabel = context.getString(R.string.NUM_CUSTOMERS);
            Intrinsics.checkNotNullExpressionValue(customersLabel, "getString(...)");
            // A single digit between minValue "1" and maxValue "5"; isNotCustomerCount picks out
            // this field by its name.
            fields[3] = new FormField(halfDisplayType, customersLabel, 1, "5", 1, "1", "numberOfCustomers", null, false, FieldType.NUMBER, "{\"fr\":{\"l\":\"# Clients\"}, \"es\":{\"l\":\"# Invitados\"}}");
            DisplayType breakHalfDisplayType = DisplayType.BREAK_HALF;
            String phoneLabel = context.getString(R.string.PHONE_LAST_FOUR);
            Intrinsics.checkNotNullExpressionValue(phoneLabel, "getString(...)");
            // BREAK_HALF layout with DIGITS type and both lengths set to 4, so exactly four
            // digits.
            fields[4] = new FormField(breakHalfDisplayType, phoneLabel, 4, null, 4, null, "phone", "####", false, FieldType.DIGITS, "{\"fr\":{\"l\":\"Téléphone (derniers 4 chiffres)\"},\"es\":{\"l\":\"Teléfono (últimos 4 dígitos)\"}}");
            FormField.secondaryFields = CollectionsKt.listOf(fields);
            return FormField.secondaryFields;
        }

        /**
         * Limits and texts come from the nested formField object, while displayType and name sit
         * on the outer element. Missing optional keys get defaults: lengths -1, required false,
         * and empty strings for the text values. Inside their objects, only type and name are
         * mandatory.
         */
        private final FormField parseField(JSONObject fieldJson) throws JSONException {
            JSONObject formFieldJson = fieldJson.getJSONObject("formField");
            int maxLength = formFieldJson.optInt("maxLength", -1);
            int minLength = formFieldJson.optInt("minLength", -1);
            String maxValue = formFieldJson.optString("maxValue");
            String minValue = formFieldJson.optString("minValue");
            // An unknown display code falls back to FULL.
            DisplayType displayType = DisplayType.companion.fromCode(fieldJson.getInt("displayType"));
            String label = formFieldJson.optString("label");
            Intrinsics.checkNotNullExpressionValue(label, "optString(...)");
            // -1 means the length was absent and becomes null, so a missing maxLength key gives
            // getMaxLength() null.
            Integer maxLengthValue = maxLength == -1 ? null : Integer.valueOf(maxLength);
            if (maxValue == "null") {
                maxValue = null;
            }
            Integer minLengthValue = minLength == -1 ? null : Integer.valueOf(minLength);
            if (minValue == "null") {
                minValue = null;
            }
            String name = fieldJson.getString("name");
            Intrinsics.checkNotNullExpressionValue(name, "getString(...)");
            String placeholder = formFieldJson.optString("placeholder");
            boolean required = formFieldJson.optBoolean("required");
            FieldType.FieldTypeLookup fieldTypeLookup = FieldType.companion;
            String typeName = formFieldJson.getString("type");
            Intrinsics.checkNotNullExpressionValue(typeName, "getString(...)");
            // An unknown type string becomes TEXT. A missing typeInfo becomes an empty string,
            // which parseJson rejects because it does not start with "{".
            return new FormField(displayType, label, maxLengthValue, maxValue, minLengthValue, minValue, name, placeholder, required, fieldTypeLookup.fromValue(typeName), formFieldJson.optString("typeInfo"));
        }
    }

    /**
     * Layout kinds with the integer codes that appear in the displayType key.
     */
    public enum DisplayType {
        FULL(0),
        HALF(1),
        JOIN_RIGHT(2),
        JOIN_LEFT(3),
        BREAK_HALF(4);

        public static final DisplayTypeLookup companion = new DisplayTypeLookup(null);
        private static final EnumEntries entries = EnumEntriesKt.enumEntries(values());
        private final int code;

        DisplayType(int code) {
            this.code = code;
        }

        public static final int getCode(DisplayType displayType) {
            return displayType.code;
        }

        public static final class DisplayTypeLookup {
            /**
             * Linear search over the constants, so fromCode(4) gives BREAK_HALF and fromCode(9)
             * gives FULL.
             */
            public final DisplayType fromCode(int code) {
                for (DisplayType displayType : DisplayType.values()) {
                    if (DisplayType.getCode(displayType) == code) {
                        return displayType;
                    }
                }
                return DisplayType.FULL;
            }

            private DisplayTypeLookup() {
            }

            public DisplayTypeLookup(DefaultConstructorMarker marker) {
                this();
            }
        }
    }

    /**
     * Input kinds keyed by the lowercase string in formField.type.
     */
    public enum FieldType {
        TEXT("text"),
        NAME("name"),
        PHONE("phone"),
        DATE("date"),
        NUMBER("number"),
        DIGITS("digits"),
        EMAIL("email"),
        CHECKBOX("checkbox"),
        SELECT("select"),
        LABEL("label");

        public static final FieldTypeLookup companion = new FieldTypeLookup(null);
        private static final EnumEntries entries = EnumEntriesKt.enumEntries(values());
        private final String value;

        FieldType(String value) {
            this.value = value;
        }

        public static final String getValue(FieldType fieldType) {
            return fieldType.value;
        }

        public static final class FieldTypeLookup {
            /**
             * The match is exact and case-sensitive: "phone" gives PHONE, while "Phone" or "url"
             * gives TEXT.
             */
            public final FieldType fromValue(String type) {
                Intrinsics.checkNotNullParameter(type, "type");
                for (FieldType fieldType : FieldType.values()) {
                    if (Intrinsics.areEqual(FieldType.getValue(fieldType), type)) {
                        return fieldType;
                    }
                }
                return FieldType.TEXT;
            }

            private FieldTypeLookup() {
            }

            public FieldTypeLookup(DefaultConstructorMarker marker) {
                this();
            }
        }
    }

    /**
     * True for every field except the one named numberOfCustomers, whatever its type.
     */
    public final boolean isNotCustomerCount() {
        return !Intrinsics.areEqual(this.name, "numberOfCustomers");
    }

    /**
     * displayType, label, name and type must be non-null, and the rest may be null; each field
     * starts with its own empty per-locale cache.
     */
    public FormField(DisplayType displayType, String label, Integer maxLength, String maxValue, Integer minLength, String minValue, String name, String placeholder, boolean required, FieldType type, String typeInfo) {
        Intrinsics.checkNotNullParameter(displayType, "displayType");
        Intrinsics.checkNotNullParameter(label, "label");
        Intrinsics.checkNotNullParameter(name, "name");
        Intrinsics.checkNotNullParameter(type, "type");
        this.displayType = displayType;
        this.label = label;
        this.maxLength = maxLength;
        this.maxValue = maxValue;
        this.minLength = minLength;
        this.minValue = minValue;
        this.name = name;
        this.placeholder = placeholder;
        this.required = required;
        this.type = type;
        this.typeInfo = typeInfo;
        this.localizedStrings = new HashMap();
    }

    /**
     * Uses the JVM default locale at call time. It returns JsonValues NONE when typeInfo is not
     * JSON, and getLocalized treats any NONE result as not found.
     */
    private final Object findLocalized(String key) {
        JSONObject json = parseJson();
        if (json == null) {
            return JsonValues.INSTANCE.getNONE();
        }
        JsonValues jsonValues = JsonValues.INSTANCE;
        Locale locale = Locale.getDefault();
        Intrinsics.checkNotNullExpressionValue(locale, "getDefault(...)");
        return jsonValues.getLocalizedValue(locale, json, key);
    }

    /**
     * Keyed by locale.toString(), for example "fr_FR", so fr_FR and fr_CA get separate maps; an
     * empty map is created and stored on first use.
     */
    private final Map<String, Object> translationsFor(Locale locale) {
        Map<String, Object> translations = (Map) this.localizedStrings.get(locale.toString());
        if (translations != null) {
            return translations;
        }
        HashMap map = new HashMap();
        this.localizedStrings.put(locale.toString(), map);
        return map;
    }

    public static final List<FormField> getPrimaryFields() {
        return primaryFields;
    }

    public static final List<FormField> getSecondaryFields() {
        return secondaryFields;
    }

    public static final void setPrimaryFields(List<FormField> list) {
        primaryFields = list;
    }

    public static final void setSecondaryFields(List<FormField> list) {
        secondaryFields = list;
    }

    /**
     * Reads the JSON array under the key as strings and gives an empty list when typeInfo is not
     * JSON or the key is missing. Each call builds a new list, so callers may change it.
     */
    private final List<String> getStringList(String key) {
        JSONArray values;
        JSONObject json = parseJson();
        if (json != null && (values = json.optJSONArray(key)) != null) {
            ArrayList list = new ArrayList(values.length());
            int length = values.length();
            for (int i = 0; i < length; i++) {
                String value = values.optString(i);
                if (value == null) {
                    return new ArrayList();
                }
                list.add(value);
            }
            return list;
        }
        return new ArrayList();
    }

    /**
     * The first call for a locale and key does the JSON lookup and caches the result, including
     * the NONE marker, so a miss is never looked up again. For example, with locale fr_FR and no
     * "l" value found, getLabel stores NONE and returns the constructor label on this call and on
     * later ones.
     */
    private final String getLocalized(String key, String fallback) {
        Locale locale = Locale.getDefault();
        Intrinsics.checkNotNull(locale);
        Map<String, Object> translations = translationsFor(locale);
        Object value = translations.get(key);
        if (value == null) {
            value = findLocalized(key);
            translations.put(key, value);
        }
        return value == JsonValues.INSTANCE.getNONE() ? fallback : (String) value;
    }

    /**
     * Only text that passes the startsWith check on "{" is parsed. Malformed JSON gives null instead of
     * throwing, and it is parsed again on every call.
     */
    private final JSONObject parseJson() {
        if (this.typeInfo != null && StringsKt.startsWith(this.typeInfo, "{", false)) {
            try {
                return new JSONObject(this.typeInfo);
            } catch (JSONException unused) {
            }
        }
        return null;
    }

    /**
     * Entries of the "c" array in typeInfo, or an empty list when there is none.
     */
    public final List<String> getChoices() {
        return getStringList("c");
    }

    public final DisplayType getDisplayType() {
        return this.displayType;
    }

    public final String getLabel() {
        // The localized "l" entry, or else the label given at construction.
        return getLocalized("l", this.label);
    }

    public final Integer getMaxLength() {
        return this.maxLength;
    }

    public final String getMaxValue() {
        return this.maxValue;
    }

    public final String getLocalizedDescription() {
        // The "m" entry for the current locale, or null when none is found.
        return getLocalized("m", null);
    }

    public final Integer getMinLength() {
        return this.minLength;
    }

    public final String getMinValue() {
        return this.minValue;
    }

    public final String getName() {
        return this.name;
    }

    /**
     * Puts an empty string ahead of the "o" entries, so ["A","B"] gives ["", "A", "B"] and a field
     * with no options gives [""]. The insert does not build up across calls because getStringList
     * returns a new list each time.
     */
    public final List<String> getOptions() {
        List<String> options = getStringList("o");
        options.add(0, "");
        return options;
    }

    public final String getPlaceholder() {
        // The localized "h" entry, or else the stored placeholder, which may itself be null.
        return getLocalized("h", this.placeholder);
    }

    public final FieldType getType() {
        return this.type;
    }

    /**
     * The group key: the "k" entry of the typeInfo JSON. Gives an empty string when "k" is missing
     * and null when typeInfo is not JSON.
     */
    public final String getGroupKey() {
        JSONObject json = parseJson();
        if (json != null) {
            return json.optString("k");
        }
        return null;
    }

    public final boolean isRequired() {
        return this.required;
    }

    /**
     * True only when typeInfo is JSON with a true "small" entry.
     */
    public final boolean isSmall() {
        JSONObject json = parseJson();
        return json != null && json.optBoolean("small");
    }
}
