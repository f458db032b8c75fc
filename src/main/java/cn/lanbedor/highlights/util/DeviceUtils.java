/*
 * Gives a per-install identifier: a random UUID with its dashes removed, 32 hex characters, made
 * on first call and stored through SharedDataUtil so later calls and restarts return the same
 * value.
 */
package cn.lanbedor.highlights.util;

import android.content.Context;
import android.text.TextUtils;

import java.util.UUID;

public class DeviceUtils {
    private final static String DEVICE_UUID = "lanbedor_device_uuid";
    /**
     * Created eagerly; the class holds no state, so the instance is only an access point.
     */
    private static DeviceUtils instance = new DeviceUtils();

    public static DeviceUtils getInstance() {
        return instance;
    }

    /**
     * 设备唯一标识:首次生成 UUID 并保存,以后读取保存的值
     */
    public String runCheckUUID(Context context) {
        String uuid = SharedDataUtil.getString(context, DEVICE_UUID);
        if (TextUtils.isEmpty(uuid)) {
            uuid = UUID.randomUUID().toString().replace("-", "");
            SharedDataUtil.setString(context, DEVICE_UUID, uuid);
        }
        return uuid;
    }
}
